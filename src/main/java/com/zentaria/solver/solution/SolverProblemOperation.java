package com.zentaria.solver.solution;

import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverRunState;
import com.zentaria.util.exceptions.FlException;

public abstract class SolverProblemOperation extends SolverOperation {
	
	public SolverProblemOperation(String solverName, AbstractSolverProps[] tabs) {
		super(solverName, tabs);
	}
	
	@Override
	public final void doExecute(SolverRunState runState) throws FlException {
	}

	/**
	 * Marks this operation as an attribute operation.
	 */
	public boolean isAttributeOperation() {
		// Always true for problem operations.
		return true;
	}

	/**
	 * Problem nodes never hold a solution.
	 */
	public final Solution getSolution() {
		return null;
	}

	/**
	 * Problem nodes never hold a solution.
	 */
	public final boolean hasSolution() {
		return false;
	}

	/**
	 * Problem nodes never hold an Xmesh object.
	 */
	public final Xmesh getXmesh() {
		return null;
	}

	public final boolean hasXmesh() {
		// Problem nodes never hold an Xmesh object.
		return false;
	}

	@Override
	protected final void doClear(SolverRunState runState)
	{
		// Nothing to clear
	}

	@Override
	public final boolean hasSolverLog() {
		// Problem nodes never keep a solver log.
		return false;
	}
}
