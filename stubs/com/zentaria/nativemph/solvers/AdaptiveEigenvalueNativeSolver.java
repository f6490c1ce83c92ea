// Stand-in for the numerical engine's eigenvalue solver with mesh adaption (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.solvers;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;

public class AdaptiveEigenvalueNativeSolver extends MatrixAssemblerBase {

    public AdaptiveEigenvalueNativeSolver(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }

    /** Solves, then hands back the solution before mesh refinement as "norefinementsol". */
    @Override
    public void run() {
        super.run();
        results.set("norefinementsol", copyOfSolution());
    }
}
