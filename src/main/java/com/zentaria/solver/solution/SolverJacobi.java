/*
 * Jacobi preconditioner node. Under a coarse parent it uses the view "co" and a termination
 * selector. Elsewhere it uses an iteration count plus a separate termination property. prefun is
 * registered as a choice with "jac" as its only option.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;

import java.util.ArrayList;

public class SolverJacobi extends SolverPreconditioner {
   public SolverJacobi(String name) {
      super(name, new AbstractSolverProps[]{JacobiSettings.getInstance()});
   }

   @Override
   public void addInit(SolverSequence sequence, PropFeature feat) {
      ModelEntity parent = getParent(feat);
      // Parents that are not coarse leave the view ID unchanged.
      if (SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
         this.setViewID("co");
      }

   }

   public String getDescription() {
      return "Jacobi";
   }

   @Override
   protected ArrayList<String> getPropNames() {
      ArrayList<String> props = new ArrayList<String>();

      // The list is empty unless linsolverMode is set, in which case it holds only "iter".
      if (this.linsolverMode) {
         props.add("iter");
      }

      return props;
   }

   private static class JacobiSettings extends AbstractSolverProps {
      private static JacobiSettings instance = new JacobiSettings();

      private JacobiSettings() {
         super("jacobi", "General");
      }

      public static JacobiSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry registry, PropFeature feat) {
         // Coarse parents get a termination selector defaulting to "iter" in place of the plain
         // iteration count.
         if (SolverOperationID.isEntityOfType(SolverJacobi.getParent(feat), SolverCoarse.class)) {
            registry.registerProp(SolverProperties.terminationSelector("iter"));
         } else {
            registry.registerProp(SolverProperties.iterationsProperty());
         }

         registry.registerProp(SolverProperties.relaxationFactorProperty(1.0));
      }

      @Override
      public void addExtraProps(PropertyRegistry registry, PropFeature feat) {
         // A choice with the single option "jac", so prefun can take no other value.
         registry.registerProp(new ChoiceProp("prefun", "Solver", "jac", new ChoiceOptions(new String[]{"jac"}, new String[]{"Jacobi"})));
         registry.registerProp(SolverProperties.errorFactorProperty(1.0));

         // As in ILU, the extra termination property is skipped under a coarse parent, which
         // already has its selector.
         if (!SolverOperationID.isEntityOfType(SolverJacobi.getParent(feat), SolverCoarse.class)) {
            registry.registerProp(SolverProperties.terminationProperty("iter"));
         }

      }
   }
}
