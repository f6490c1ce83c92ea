// Stand-in for the numerical engine's stationary solver (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;

public class DefaultMatrixAssembler extends MatrixAssemblerBase {

    public DefaultMatrixAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }
}
