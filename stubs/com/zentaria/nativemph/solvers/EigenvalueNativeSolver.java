// Stand-in for the numerical engine's eigenvalue solver (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.solvers;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;

public class EigenvalueNativeSolver extends MatrixAssemblerBase {

    public EigenvalueNativeSolver(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }
}
