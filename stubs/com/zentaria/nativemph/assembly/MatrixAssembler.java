// Stand-in for the numerical engine's general assembler (time-dependent, modal, optimization, matrix output) (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;


public class MatrixAssembler extends MatrixAssemblerBase {

    public MatrixAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }
}
