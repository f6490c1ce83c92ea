/*
 * Multigrid presmoother attribute with no property groups of its own. It uses the "presmooth"
 * prefix, accepts iterative preconditioners as children, and on creation adds a default SOR child
 * after the superclass initialization.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;

public class SolverPreSmoother extends SolverMultigridAttribute {

	public SolverPreSmoother(String propName) {
		super(propName, new AbstractSolverProps[0]);
	}

	@Override
	public void addPostCreateInit(SolverSequence sseq, PropFeature newSolverFeature) {
		super.addPostCreateInit(sseq, newSolverFeature);

		// Add child SOR
		if (newSolverFeature instanceof SolverFeature) {
			SolverFeature sfeat = (SolverFeature) newSolverFeature;
			// Only SolverFeature instances get the child, created with SOR's default op code and
			// primary name.
			sfeat.feature().create(SolverOperationID.ID.SOR.getDefaultOpCode(), SolverOperationID.ID.SOR.getPrimaryName());
		}
	}

	@Override
	public String[] getAllowedSubOperations() {
		return SolverOperationID.iterativePreconditionerNames;
	}

	public String getDescription() {
		return "Presmoother";
	}
	
	@Override
	protected String getSolverPrefix() {
		return "presmooth";
	}

}
