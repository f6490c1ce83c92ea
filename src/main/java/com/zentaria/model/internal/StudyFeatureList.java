package com.zentaria.model.internal;

import com.zentaria.model.operations.OperationType;

/** The steps of a study; their operations come from the model's STUDY provider. */
public class StudyFeatureList extends PropFeatureList {

    @Override
    protected OperationType getOperationType() {
        // The STUDY type selects which provider supplies the allowed step operations.
        return OperationType.STUDY;
    }

    @Override
    protected PropFeature newFeature() {
        return new StudyFeature();
    }
}
