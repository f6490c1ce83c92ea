package com.zentaria.model.internal;

/** The functions of a model (model.func()). */
public class FunctionList extends PropFeatureList {

    /** Marks every active function as built, so a solve sees them in their current state. */
    public void updateBeforeSolve() {
        // Only active functions are marked. Inactive ones keep their status.
        for (PropFeature f : getActiveList()) {
            f.setStatus(FEATURE_STATUS.BUILT);
        }
    }
}
