/*
 * Segregated step that uses the general segregated property group and fixes its linear solver to
 * the lumped one.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;

public class SolverLumpedStep extends SolverSegStepBase
{
  public String getDescription()
  {
    return "Lumped_step";
  }

  public SolverLumpedStep(String tag) {
    super(tag, new AbstractSolverProps[] { SolverPropertyGroups.SegregatedGeneral.getInstance() });
  }

  @Override
  protected void addSolverProps(SolverSequence ss, SolverFeature sf, SolverRunState rs) {
    // The solver choice is a literal written into the primary result, not read from a property.
    rs.getPrimaryResult().setString("linsolver", "lumped");
  }
}
