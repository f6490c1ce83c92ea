package com.zentaria.model.internal;

/** The sub-features of a solution sequence or of a solver feature. */
public class SolverFeatureList extends PropFeatureList {

    public SolverFeatureList() {
    }

    @Override
    protected PropFeature newFeature() {
        return new SolverFeature();
    }
}
