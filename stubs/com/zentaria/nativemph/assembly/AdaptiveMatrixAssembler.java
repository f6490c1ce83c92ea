// Stand-in for the numerical engine's stationary solver with mesh adaption (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;


public class AdaptiveMatrixAssembler extends MatrixAssemblerBase {

    public AdaptiveMatrixAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }

    /** Solves, then hands back the solution before mesh refinement as "norefinementsol". */
    @Override
    public void run() {
        super.run();
        results.set("norefinementsol", copyOfSolution());
    }
}
