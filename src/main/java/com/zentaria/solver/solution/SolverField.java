/*
 * Defines a field solver node with the field and scaling property groups shared from
 * SolverFieldNode.
 */
package com.zentaria.solver.solution;

import com.zentaria.solver.AbstractSolverProps;

public class SolverField extends SolverFieldNode {

   public SolverField(final String NAME) {
      super(NAME, new AbstractSolverProps[] {  
            SolverFieldNode.FieldSettings.getInstance(),
            SolverFieldNode.ScalingSettings.getInstance()
      });
   }

   public String getDescription() {
      return "Field";
   }
}
