/*
 * Base for linear-solver nodes that collect the settings of one solver feature per call: the
 * public getProps binds the sequence and feature to this operation, runs the subclass getProps
 * only when the feature is active, and unbinds them afterwards. Creation activates the linear
 * solver before the subclass hook runs. Event handling registers a handler for activation events
 * on the feature.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.LinearSolverHandler;
import com.zentaria.util.exceptions.FlException;

public abstract class SolverLinear
    extends SolverAttributeNode
{
    public SolverLinear(String tag, AbstractSolverProps[] propertys)
    {
        super(tag, propertys);
    }

    // set while props are collected, to detect a solver that refers to itself
    private boolean resolvingProps = false;
    @Override
    public boolean contributeProps()
    {
    return false;
    }

    public void getProps(SolverSequence ss, SolverFeature sf, SolverRunState rs) {
    // Entering again before the outer call has finished means the settings lead back to this
    // operation, so the call fails instead of recursing, with the feature tag in the cause.
    if (this.resolvingProps) {
        FlException cause = new FlException(sf.tag() + "_points_to_itself");

        throw new FlException("Recursive_solver_settings_detected", cause);
    }
    try {
        this.resolvingProps = true;
        this.sequence = ss;
        this.feature = sf;
        if (this.feature.isActive())
            getProps(rs);
    } finally {
        // These are cleared even when getProps throws, so the guard and the bound feature never
        // carry over into the next call.
        this.sequence = null;
        this.feature = null;
        this.resolvingProps = false;
    }
    }

    @Override
    public void addEventHandlers(ModelEventManager modelEventManager, SolverSequence seq, SolverFeature feat) {
    modelEventManager.addEntityEventHandler(feat, ENTITY_EVENT_TYPES.ACTIVE, feat, LinearSolverHandler.getInstance().getEvent().toString(), false);
    }

    @Override
    public final void postCreateInit(SolverSequence seq, SolverFeature feat) {
    LinearSolverHandler.activateLinearSolver(feat);
    addPostCreateInit(seq, feat);
    }

    @Override
    protected void addPostCreateInit(SolverSequence seq, PropFeature feat)
    {
    }
}
