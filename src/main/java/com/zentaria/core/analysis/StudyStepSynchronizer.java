package com.zentaria.core.analysis;

import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;

/** Keeps a solution sequence linked to the study its compile-equations node uses. */
public final class StudyStepSynchronizer {

    private StudyStepSynchronizer() {
    }

    /** Links the sequence of the node to the node's "study" when a step of it is chosen. */
    public static void synchronize(PropFeature node, String stepTag) {
        SolverSequence seq = null;
        // Walks up the containers to the nearest solution sequence. A node outside any sequence is
        // left alone.
        for (PrimitiveModelEntity e = node.getContainer(); e != null && seq == null; e = e.getContainer()) {
            if (e instanceof SolverSequence) {
                seq = (SolverSequence)e;
            }
        }
        if (seq == null || stepTag == null || !node.hasProperty("study")) {
            return;
        }
        String study = node.getString("study");
        // Written only on a change. A null study leaves the sequence's study as it is.
        if (study != null && !study.equals(seq.study())) {
            seq.study(study);
        }
    }
}
