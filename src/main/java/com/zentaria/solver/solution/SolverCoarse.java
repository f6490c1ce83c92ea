/*
 * Coarse-level multigrid attribute node. At creation it adds a direct solver child, it allows only
 * direct and preconditioner children, and it reports the prefix "csolver" to its base class.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;

public class SolverCoarse extends SolverMultigridAttribute
{
  public SolverCoarse(final String s) {
    super(s, new AbstractSolverProps[0]);
  }
  
  @Override
  protected void addPostCreateInit(final SolverSequence solverSequence, final PropFeature propFeature) {
    super.addPostCreateInit(solverSequence, propFeature);
    // Only a SolverFeature can hold children, so other feature types get no direct child.
    if (propFeature instanceof SolverFeature) {
      ((SolverFeature)propFeature).feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(), SolverOperationID.ID.DIRECT.getPrimaryName());
    }
  }
  
  @Override
  public String[] getAllowedSubOperations() {
    return SolverOperationID.directPreconditionerNames;
  }
  
  @Override
  protected String getSolverPrefix() {
    return "csolver";
  }
  
  public String getDescription() {
    return "Coarse_solver";
  }
}
