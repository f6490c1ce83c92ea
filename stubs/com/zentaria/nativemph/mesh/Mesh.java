// Stand-in for the numerical engine's mesh: only its size (space dimension, vertices, elements)
// and whether its elements are simplices.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.util.exceptions.FlException;

public class Mesh {

    private final int sdim;
    private final int vertices;
    private final int elements;
    private final boolean simplex;

    public Mesh(int sdim, int vertices, int elements, boolean simplex) {
        if (sdim < 0 || sdim > 3 || vertices < 0 || elements < 0) {
            throw new FlException("Invalid mesh size");
        }
        this.sdim = sdim;
        this.vertices = vertices;
        this.elements = elements;
        this.simplex = simplex;
    }

    public int getSdim() {
        return sdim;
    }

    public int getNumVertices() {
        return vertices;
    }

    public int getNumElements() {
        return elements;
    }

    public boolean isSimplex() {
        return simplex;
    }

    /**
     * The mesh with every element split into simplices (a quadrilateral into 2 triangles, a
     * hexahedron into 6 tetrahedra); a simplex mesh comes back as an equal copy. The geometry is
     * the one the mesh belongs to.
     */
    public Mesh convertToSimplex(NativeArgs args, NativePropBuilder props, Object geom) {
        if (simplex || sdim < 2) {
            return new Mesh(sdim, vertices, elements, true);
        }
        return new Mesh(sdim, vertices, elements * (sdim == 2 ? 2 : 6), true);
    }
}
