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
		SolverFeature activatedFl = null;
		// Stays empty when the new value is not a String.
		String newlinsolver = "";
		try {
			newlinsolver = (String) event.getNewValue();
		} catch (java.lang.ClassCastException ce) {
			;
		}
		// Only a solver feature is activated; "lumped" or any other String names none.
		if (!"lumped".equals(newlinsolver) && event.getNewValue() instanceof SolverFeature) {
			activatedFl = (SolverFeature) event.getNewValue();
		}
		if (activatedFl != null) {
			LinearSolverHandler.activateLinearSolver(activatedFl);
		}
	}

}
