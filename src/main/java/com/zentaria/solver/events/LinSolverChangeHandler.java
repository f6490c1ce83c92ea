package com.zentaria.solver.events;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.PropertyEvent;

/**
 * LinSolverChangeHandler.
 */
public class LinSolverChangeHandler extends SolverEventHandler {

	private static SolverEventHandler instance = new LinSolverChangeHandler();

	public LinSolverChangeHandler() {
		super(SolverEvent.LIN_SOLVER_CHANGE);
	}

	public static SolverEventHandler getInstance() {
		return instance;
	}

	@Override
	public void onPropertyEvent(SolverSequence solverSeq,  PropFeature propFeature, PropertyEvent event) {
		handleLinSolverChange(event);
	}

	/**
	 * Handles changes when the linear solver is changed.
	 * @param event - property event containing the old/new values
	 */
	private void handleLinSolverChange(PropertyEvent event) {
		// Only a solver feature is activated; "lumped" or any other String names none.
		if (event.getNewValue() instanceof SolverFeature) {
			LinearSolverHandler.activateLinearSolver((SolverFeature) event.getNewValue());
		}
	}

}
