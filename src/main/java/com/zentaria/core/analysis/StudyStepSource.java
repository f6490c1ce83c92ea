package com.zentaria.core.analysis;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

/** Check for a reference to a step of a study; the step list follows the chosen study (changeEntityList). */
public class StudyStepSource extends ReferencePropCheck {
    /**
     * steps is the step list of the chosen study. The list follows the study when it changes.
     */
    public StudyStepSource(PropFeature owner, ModelEntityList<?> steps) {
        super(owner, steps);
    }
}
