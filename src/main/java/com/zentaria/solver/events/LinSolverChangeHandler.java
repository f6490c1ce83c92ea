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
	 * @param evnt - property event containing the old/new values
	 */
	private void handleLinSolverChange(PropertyEvent evnt) {
		SolverFeature activatedFl = null;
		// Stays empty when the new value is not a String, which lets the check below go on to the
		// entity cast.
		String newlinsolver = "";
		try {
			newlinsolver = (String) evnt.getNewValue();
		} catch (java.lang.ClassCastException ce) {
			;
		}
		// Any value other than "lumped", including a String, reaches this cast, so a String other
		// than "lumped" throws ClassCastException here.
		if (!"lumped".equals(newlinsolver)) {
			activatedFl = (SolverFeature) evnt.getNewValue();
		}
		if (activatedFl != null) {
			LinearSolverHandler.activateLinearSolver(activatedFl);
		}
	}

}
