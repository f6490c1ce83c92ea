// Stand-in for the numerical engine's stationary solver with mesh adaption (the work is done by MatrixAssemblerBase):
// after the solve it refines the mesh of geometry "geomnum" "ngen" times, the elements that the element selection marks.
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.mesh.AdaptedMeshBuilder;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;


public class AdaptiveMatrixAssembler extends MatrixAssemblerBase {

    public AdaptiveMatrixAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }

    /** Solves, then hands back the solution before mesh refinement as "norefinementsol" and refines. */
    @Override
    public void run() {
        super.run();
        results.set("norefinementsol", copyOfSolution());
        Solution sol = getSolution();
        int geom = props.getInt("geomnum");
        for (int g = 0; g < props.getInt("ngen") && sol.getNumSolutions() > 0 && xmesh.getMesh(geom, 0) != null; g++) {
            NativeArgs marks = new NativeArgs();
            marks.set("tri", refinementMarks(xmesh.getMesh(geom, 0), sol.getVector(sol.getNumSolutions() - 1)));
            AdaptedMeshBuilder builder = new AdaptedMeshBuilder(xmesh.getMesh(geom, 0), null, marks, new NativeArgs());
            builder.build();
            xmesh.setMesh(geom, builder.getResult());
        }
    }
}
