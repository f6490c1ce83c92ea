// Stand-in for the numerical engine's time-stepping assembler for time-interval adaption (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;


public class StepAssembler extends MatrixAssemblerBase {

    public StepAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }
}
