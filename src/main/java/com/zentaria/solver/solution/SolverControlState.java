/*
 * Field node configured with the shared state settings group and described as a control state.
 */
package com.zentaria.solver.solution;

import com.zentaria.solver.AbstractSolverProps;

public class SolverControlState extends SolverFieldNode
{
  public SolverControlState(final String s) {
    super(s, new AbstractSolverProps[] { SolverFieldNode.StateSettings.getInstance() });
  }
  
  public String getDescription() {
    return "Control_state[noun]";
  }
}
