// Stand-in for the numerical engine's frequency-sweep (AWE) assembler (the work is done by MatrixAssemblerBase).
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;


public class StudyMatrixAssembler extends MatrixAssemblerBase {

    public StudyMatrixAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }

    /** The parameter of the sweep is a frequency. */
    @Override
    protected boolean isFrequencySweep() {
        return true;
    }
}
