package com.zentaria.model.internal;

import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.ISolverOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.exceptions.FlException;

/**
 * A list of features. create(tag, opName) makes the feature with one new operation from the
 * model's provider for {@link #getOperationType()} and puts it in the list; then the operation is
 * initialized and a solver operation adds its event handlers (its reference checks find the study
 * steps) and runs postCreateInit (default children and values) before the list ADD event.
 */
public class PropFeatureList extends ModelEntityList<PropFeature> {

    /** The kind of operations the features of this list have. */
    protected OperationType getOperationType() {
        return OperationType.SOLUTION;
    }

    /** The feature object for a new member. */
    protected PropFeature newFeature() {
        return new PropFeature();
    }

    /** The solution sequence this list is in, or null. */
    public SolverSequence getSequence() {
        PrimitiveModelEntity e = getContainer();
        // Climbs the container chain to the nearest SolverSequence; when none is found, e ends as
        // null and the cast returns null.
        while (e != null && !(e instanceof SolverSequence)) {
            e = e.getContainer();
        }
        return (SolverSequence)e;
    }

    /** The entity that owns the list (a feature, a sequence or a study), or null. */
    public ModelEntity getFeature() {
        return getContainer() instanceof ModelEntity ? (ModelEntity)getContainer() : null;
    }

    @Override
    protected PropFeature newEntity(final String tag, final String opName) {
        Model model = getModel();
        // Without a model, the default provider for the operation type is used.
        IOperationProvider provider = model != null ? model.getOperationProvider(getOperationType())
                                                    : Model.defaultOperationProvider(getOperationType());
        if (provider == null) {
            throw new FlException("No_operations_for_X#" + getOperationType());
        }
        // A null array lets any name through. An empty array rejects every name.
        String[] allowed = getAllowedOperations(provider);
        if (allowed != null) {
            boolean ok = false;
            // Stops at the first matching name.
            for (int i = 0; i < allowed.length && !ok; i++) {
                ok = allowed[i].equals(opName);
            }
            if (!ok) {
                throw new FlException("Operation_X_is_not_allowed_here#" + opName);
            }
        }
        // The name is checked before the provider is asked, so a name that is not allowed never
        // creates an operation.
        IOperation op = provider.create(getOperationType(), opName);
        if (op == null) {
            throw new FlException("Unknown_operation_X#" + opName);
        }
        PropFeature f = newFeature();
        f.setTag(tag);
        f.setOperation(op, opName);
        nameAfterTag(f, tag);
        return f;
    }

    /** The operation names a new member may have, or null when the list takes any. */
    protected String[] getAllowedOperations(final IOperationProvider provider) {
        SolverSequence seq = getSequence();
        // Only a list held directly by a sequence is restricted. Lists nested under its features
        // take any operation.
        if (seq == null || getContainer() != seq) {
            return null;
        }
        String[] allowed = provider.getAllowedSequenceOperations(getOperationType(), this);
        // When the provider gives no list, an empty array is returned, so no operation is allowed.
        return allowed != null ? allowed : new String[0];
    }

    @Override
    protected void initEntity(final PropFeature f) {
        if (f.getOperation() instanceof ISolverOperation) {
            ISolverOperation<?> op = (ISolverOperation<?>)f.getOperation();
            SolverSequence seq = getSequence();
            // Initialization comes first. It runs even when seq is null and before the parameter
            // database and handlers are set.
            op.initialize(seq, f);
            Model model = getModel();
            // Without a model there is no parameter database and there are no event handlers.
            // postCreateInit still runs below.
            if (model != null) {
                op.getPropSet().setParamDatabase(model.param());
                if (f instanceof SolverFeature) {
                    op.addEventHandlers(model.getModelEventManager(), seq, (SolverFeature)f);
                }
            }
            if (f instanceof SolverFeature) {
                // Runs last, after the event handlers are in place.
                op.postCreateInit(seq, (SolverFeature)f);
            }
        }
    }
}
