/*
 * Field node configured with the shared field settings group and described as a control field.
 */
package com.zentaria.solver.solution;

import com.zentaria.solver.AbstractSolverProps;

public class SolverControlField extends SolverFieldNode
{
  public SolverControlField(final String s) {
    super(s, new AbstractSolverProps[] { SolverFieldNode.FieldSettings.getInstance() });
  }
  
  public String getDescription() {
    return "Control_field[noun]";
  }
}
