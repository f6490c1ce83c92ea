package com.zentaria.model.internal;

/** A feature of a solution sequence (a solver operation node) with its problem nodes. */
public class SolverFeature extends PropFeature {

    private SolverProblemFeatureList problems;

    @Override
    protected PropFeatureList newFeatureList() {
        return new SolverFeatureList();
    }

    @Override
    public SolverFeatureList feature() {
        // The cast holds because newFeatureList above makes a SolverFeatureList.
        return (SolverFeatureList)super.feature();
    }

    @Override
    public SolverFeatureList getFeature() {
        return feature();
    }

    @Override
    public SolverFeature feature(final String tag) {
        return (SolverFeature)super.feature(tag);
    }

    /** The error and warning nodes (made on first use). */
    public SolverProblemFeatureList problem() {
        // Made once, added as a child and tagged "problem". Later calls return the same list.
        if (problems == null) {
            problems = addChild(new SolverProblemFeatureList());
            problems.setTag("problem");
        }
        return problems;
    }

    /** Removes all problem nodes. */
    public void resetProblems() {
        // Without a list there is nothing to remove, and none is created here.
        if (problems != null) {
            problems.clear();
        }
    }
}
