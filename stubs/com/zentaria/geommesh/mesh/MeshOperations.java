// Stand-in for the mesher's operations on an existing mesh: scaling the element size and
// refining; the result has the sizes such an operation gives.
package com.zentaria.geommesh.mesh;

import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.util.exceptions.FlException;

public final class MeshOperations {

    private MeshOperations() {
    }

    /** The mesh with element size times scale: element and vertex counts divide by scale^sdim. */
    public static Mesh scale(Mesh m, double scale) {
        if (!(scale > 0)) {
            throw new FlException("Scale_factor_must_be_positive");
        }
        double f = Math.pow(scale, Math.max(m.getSdim(), 1));
        int elements = Math.max(1, (int)Math.round(m.getNumElements() / f));
        int vertices = Math.max(m.getSdim() + 1, (int)Math.round(m.getNumVertices() / f));
        return new Mesh(m.getSdim(), vertices, elements, m.isSimplex());
    }

    /**
     * The refined mesh: "regular" splits each element into 2^sdim, "longest" splits each element
     * in two along its longest side.
     */
    public static Mesh refine(Mesh m, String method) {
        int sdim = Math.max(m.getSdim(), 1);
        if ("longest".equals(method)) {
            return new Mesh(m.getSdim(), m.getNumVertices() + m.getNumElements(), 2 * m.getNumElements(), m.isSimplex());
        }
        int split = 1 << sdim;
        return new Mesh(m.getSdim(), m.getNumVertices() * split, m.getNumElements() * split, m.isSimplex());
    }
}
