// Stand-in for the numerical engine's eigenvalue solver with mesh adaption: the adaptive stationary
// assembler's work (solve, "norefinementsol", refinement), on the eigenvalue settings it is handed.
package com.zentaria.nativemph.solvers;

import com.zentaria.nativemph.assembly.AdaptiveMatrixAssembler;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;

public class AdaptiveEigenvalueNativeSolver extends AdaptiveMatrixAssembler {

    public AdaptiveEigenvalueNativeSolver(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }
}
