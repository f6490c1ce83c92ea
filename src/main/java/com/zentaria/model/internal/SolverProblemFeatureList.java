package com.zentaria.model.internal;

/** The error and warning nodes of a solver feature. */
public class SolverProblemFeatureList extends PropFeatureList {

    public SolverProblemFeatureList() {
    }

    @Override
    protected PropFeature newFeature() {
        return new SolverProblemFeature();
    }
}
