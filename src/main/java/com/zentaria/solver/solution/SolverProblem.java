/*
 * Container node for solver errors and warnings. On creation it installs a fresh property
 * registry, marks the feature so it cannot be removed or deactivated, and sets its status to
 * BUILT. Only error and warning operations may be added under it, and execution and clearing are
 * no-ops inherited from SolverProblemOperation.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.util.methods.StringSplitter;

public class SolverProblem extends SolverProblemOperation {

	public SolverProblem(String propName) {
		super(propName, new AbstractSolverProps[0]);
	}

	public String getDescription() {
		return "Problems";
	}

	@Override
	public void addInit(SolverSequence sseq, PropFeature newPropFeature) {
		this.propSet =  new PropertyRegistry("solverproblemprop", "Problem_warning_properties");

		newPropFeature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
		newPropFeature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
		((SolverFeature) newPropFeature).setStatus(FEATURE_STATUS.BUILT);
	}


	@Override
	public String[] getAllowedSubOperations() {
		// Error names come before warning names in the returned array.
		return StringSplitter.concat(SolverOperationID.errorNames, SolverOperationID.warningNames);
	}
}
