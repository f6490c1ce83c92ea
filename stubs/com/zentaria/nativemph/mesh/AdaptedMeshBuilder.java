// Stand-in for the numerical engine's mesh refinement: refines the elements that the solver
// marked in "tri" (one refinement level per element), or every element once when none are marked.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.util.exceptions.FlException;

public class AdaptedMeshBuilder {

    private final Mesh mesh;
    private final NativeArgs in;
    private final NativeArgs out;
    private Mesh result;

    public AdaptedMeshBuilder(Mesh mesh, Object geom, NativeArgs in, NativeArgs out) {
        this.mesh = mesh;
        this.in = in;
        this.out = out;
    }

    /**
     * Splitting an element once gives 2^sdim children. Writes the new element count ("nelem")
     * and the number of refined elements ("nrefined") to the output arguments.
     */
    public void build() {
        int children = 1 << Math.max(mesh.getSdim(), 1);
        int[] levels;
        if (in.has("tri")) {
            levels = in.getInts("tri");
            if (levels.length != mesh.getNumElements()) {
                throw new FlException("Refinement marks for " + levels.length + " of " + mesh.getNumElements() + " elements");
            }
        } else {
            levels = new int[mesh.getNumElements()];
            java.util.Arrays.fill(levels, 1);
        }
        long elements = 0;
        int refined = 0;
        for (int level : levels) {
            elements += Math.round(Math.pow(children, Math.max(level, 0)));
            refined += level > 0 ? 1 : 0;
        }
        // each split adds vertices in proportion to the new elements
        long vertices = mesh.getNumVertices() + (elements - mesh.getNumElements()) / 2;
        result = new Mesh(mesh.getSdim(), (int) vertices, (int) elements, mesh.isSimplex());
        out.setInt("nelem", (int) elements);
        out.setInt("nrefined", refined);
    }

    public Mesh getResult() {
        if (result == null) {
            throw new FlException("Mesh refinement has not been run");
        }
        return result;
    }
}
