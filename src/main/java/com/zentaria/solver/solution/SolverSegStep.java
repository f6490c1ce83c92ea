/*
 * Implements one segregated step using the general segregated group and the damping and
 * termination group. It listens for changes to its "linsolver" property. When solver properties
 * are built, it delegates to the linear solver feature that "linsolver" references.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.LinSolverChangeHandler;

public class SolverSegStep extends SolverSegStepBase
{
  public SolverSegStep(String id)
  {
    super(id, new AbstractSolverProps[] { SolverPropertyGroups.SegregatedGeneral.getInstance(), SolverPropertyGroups.SubsolverDampingAndTermination.getInstance() });
  }

  public String getDescription()
  {
    return "Segregated_step";
  }

  @Override
  protected void addSubEventHandlers(ModelEventManager eventManager, SolverSequence s, SolverFeature f) {
    // Each change to "linsolver" fires the linear-solver change handler's event for this feature.
    eventManager.addPropertyEventHandler(f, PROPERTY_EVENT_TYPES.PROPERTY, "linsolver", f, LinSolverChangeHandler.getInstance().getEvent().toString(), false);
  }

  @Override
  protected void addSolverProps(SolverSequence sequence, SolverFeature feat, SolverRunState rs)
  {
    // "linsolver" must reference a SolverFeature whose operation is a SolverLinear. Any other type
    // raises ClassCastException, and a null reference fails at getOperation.
    SolverFeature mainSol = (SolverFeature)feat.getReference("linsolver");
    SolverLinear sl = (SolverLinear)mainSol.getOperation();
    sl.getProps(sequence, mainSol, rs);
  }
}
