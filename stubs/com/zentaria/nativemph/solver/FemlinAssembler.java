// Stand-in for the numerical engine's assembler of the constraint-eliminated linear system (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.solver;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;

public class FemlinAssembler extends MatrixAssemblerBase {

    public FemlinAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }
}
