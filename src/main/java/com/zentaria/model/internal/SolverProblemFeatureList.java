/*
 * Limits the problem nodes of a solver feature to the error and warning operations and creates
 * each new node as a SolverProblemFeature.
 */
package com.zentaria.model.internal;

import com.zentaria.model.automodeling.SolverOperationNames.Names;
import com.zentaria.model.operations.IOperationProvider;

/** The error and warning nodes of a solver feature. */
public class SolverProblemFeatureList extends PropFeatureList {

    @Override
    protected String[] getAllowedOperations(final IOperationProvider provider) {
        // The list is fixed, so the provider passed in is not consulted.
        return new String[] { Names.ERROR.getPrimaryName(), Names.WARNING.getPrimaryName() };
    }

    @Override
    protected PropFeature newFeature() {
        return new SolverProblemFeature();
    }
}
