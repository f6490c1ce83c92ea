// Stand-in for the numerical engine's time-stepping assembler for time-interval adaption (the work is done by MatrixAssemblerBase):
// it also marks the elements of geometry "geomnum" that the element selection asks to refine ("tri"), from the last vector of "init".
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;


public class StepAssembler extends MatrixAssemblerBase {

    public StepAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        super(xmesh, props, results, tag, genConv);
    }

    @Override
    public void run() {
        super.run();
        Solution init = props.getSolution("init");
        if (init != null && init.getNumSolutions() > 0) {
            results.set("tri", refinementMarks(xmesh.getMesh(props.getInt("geomnum"), 0), init.getVector(init.getNumSolutions() - 1)));
        }
    }
}
