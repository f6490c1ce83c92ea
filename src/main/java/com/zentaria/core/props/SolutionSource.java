package com.zentaria.core.props;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolutionNative;

/**
 * Finds the stored solution that a property of a feature selects, and tells how many solutions
 * (parameter values, output times) it holds.
 */
public abstract class SolutionSource {
    protected PropFeature feature;
    protected String propName;

    protected SolutionSource(PropFeature feature, String propName) {
        this.feature = feature;
        this.propName = propName;
    }

    /** The selected solution, or null when none is selected. */
    protected abstract SolutionNative getSolutionNative();

    /** The selected solution; null also while the feature has no such property yet. */
    public SolutionNative findSolution() {
        // Guards against a missing feature, an operation not yet set, or an absent propName, so
        // getSolutionNative can rely on all three.
        if (this.feature == null || this.feature.getOperation() == null || !this.feature.hasProperty(this.propName))
            return null;
        return getSolutionNative();
    }

    /** The parameter values (output times ...) of the selected solutions, one per solution number. */
    public double[] getParameterValues() {
        SolutionNative sn = findSolution();
        // With nothing selected, the result is an empty array.
        return sn == null ? new double[0] : sn.getTListReal();
    }

    /** The number of selectable solutions: one per parameter value, else 1 for a single one. */
    public int getSolutionCount() {
        SolutionNative sn = findSolution();
        // 0 means no solution. A solution with no parameter values counts as 1, and one with 5
        // parameter values counts as 5.
        if (sn == null || sn.getSolution() == null)
            return 0;
        int n = sn.getTListReal().length;
        return n > 0 ? n : 1;
    }
}
