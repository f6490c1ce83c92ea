/*
 * Handles a change of the iterative solver type on an options node. If any child of the node is
 * already active, the linear solver is re-activated for the first active child. Otherwise, when
 * the new type is "precond", the last child is activated. If the node has no children, "linsolver"
 * is reset to "gmres" and an FlException is thrown.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.util.exceptions.FlException;

import java.util.Iterator;

/**
 * SolverChangeHandler for iterative solver.
 */
public class SolverChangeHandler extends SolverEventHandler {

	private static SolverEventHandler instance = new SolverChangeHandler();

	public SolverChangeHandler() {
		super(SolverEvent.ITERATIVE_SOLVER_CHANGE);
	}

	@Override
	public void onPropertyEvent(SolverSequence solverSeq,  PropFeature propFeature, PropertyEvent event) {
		handleSolverChange((SolverFeature) propFeature, event);
	}

	public static SolverEventHandler getInstance() {
		return instance;
	}

	public static void handleSolverChange(SolverFeature optionsOwnerNode,  PropertyEvent event) {
		// The new value must be a String. A null value only fails with NullPointerException when
		// no child is active and equals is reached.
		String solverType = (String) event.getNewValue();
		SolverFeature activatedFl = null;
		Iterator it = optionsOwnerNode.feature().iterator();
		while (it.hasNext()) {
			SolverFeature sfObj = (SolverFeature) it.next();
			if (sfObj.isActive()) {
				activatedFl = sfObj;
				break;
			}
		}
		if (activatedFl != null) {
			LinearSolverHandler.activateLinearSolver(activatedFl);
		} else if (solverType.equals("precond")) // Iterative solver changed to preconditioner
		{
			// The loop leaves activatedFl holding the last child, or null when the list is empty.
			it = optionsOwnerNode.feature().iterator();
			activatedFl = null;
			while (it.hasNext()) {
				activatedFl = (SolverFeature) it.next();
			}
			if (activatedFl != null) {
				activatedFl.active(true);
			} else { // This status is not allowed!, change it to GMRES
				// The property is reset before the exception is thrown, so the node is left at
				// "gmres" even though the caller sees the error.
				optionsOwnerNode.set("linsolver", "gmres");

				throw new FlException("Using_preconditioner_as_solver_is_not_allowed_with_empty_list");
			}
		}
	}

}
