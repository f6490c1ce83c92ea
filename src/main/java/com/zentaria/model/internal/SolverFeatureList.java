package com.zentaria.model.internal;

import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.ISolverOperation;

/** The sub-features of a solution sequence or of a solver feature. */
public class SolverFeatureList extends PropFeatureList {

    /** Below a solver feature: the sub-operations its operation allows. */
    @Override
    protected String[] getAllowedOperations(final IOperationProvider provider) {
        // Under a solver feature the parent's operation decides the sub-operations. That operation
        // must be an ISolverOperation, or the cast throws. Elsewhere the provider's list applies.
        return getContainer() instanceof SolverFeature
            ? ((ISolverOperation<?>)((SolverFeature)getContainer()).getOperation()).getAllowedSubOperations()
            : super.getAllowedOperations(provider);
    }

    @Override
    protected PropFeature newFeature() {
        return new SolverFeature();
    }
}
