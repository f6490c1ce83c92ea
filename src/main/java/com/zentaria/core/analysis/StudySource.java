package com.zentaria.core.analysis;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

/** Check for a reference to a study of the model. */
public class StudySource extends ReferencePropCheck {
    /**
     * The referenced tag is taken from studies.
     */
    public StudySource(PropFeature owner, ModelEntityList<?> studies) {
        super(owner, studies);
    }
}
