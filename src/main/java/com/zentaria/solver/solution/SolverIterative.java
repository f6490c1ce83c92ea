/*
 * Iterative linear solver node whose children are preconditioners. On creation it adds a default
 * ILU child, and it raises the change event when "linsolver" is edited. getProps decides whether
 * children act as the solver itself or prefun is sent as "none". It then lets each child
 * preconditioner write into the primary result before copying this node's own properties. The
 * settings groups define the Krylov method choice and error controls whose defaults depend on the
 * parent's type.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.nativemph.util.NativeStruct;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.NonNegativeDouble;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.SolverChangeHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class SolverIterative extends SolverMainSolver {
   public SolverIterative(String name) {
      super(name, new AbstractSolverProps[]{LinearSolverSettings.getInstance(), ErrorSettings.getInstance()});
   }

   @Override
   protected void addPostCreateInit(SolverSequence sequence, PropFeature feat) {
      super.addPostCreateInit(sequence, feat);

      // an iterative solver gets an ILU preconditioner by default
      if (feat instanceof SolverFeature) {
         SolverFeature preSolver = (SolverFeature)feat;
         // The child is created with the ILU operation's default op code and primary name.
         preSolver.feature().create(SolverOperationID.ID.ILU.getDefaultOpCode(), SolverOperationID.ID.ILU.getPrimaryName());
      }

   }

   @Override
   public void addEventHandlers(ModelEventManager handler, SolverSequence sequence, SolverFeature feature) {
      super.addEventHandlers(handler, sequence, feature);

      // Unlike the any-property handler used by field nodes, this one fires only for edits to
      // "linsolver".
      handler.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "linsolver", feature, SolverChangeHandler.getInstance().getEvent().toString(), false);
   }

   @Override
   public String[] getAllowedSubOperations() {
      // Children are limited to preconditioner names, which getProps relies on when it casts every
      // child to SolverPreconditioner.
      return SolverOperationID.preconditionerNames;
   }

   public String getDescription() {
      return "Iterative";
   }

   @Override
   public void getProps(SolverRunState runState) {
      NativeStruct sn = runState.getPrimaryResult();
      // Starts from the base class's names; the branches below append to this list.
      ArrayList<String> props = this.getPropNames();

      boolean linearsolver = false;
      // "precond" means the preconditioner itself acts as the solver: children get
      // linearsolver=true and write "linsolver", which is then not overwritten. For every Krylov
      // choice prefun is sent as "none".
      if (this.feature.getString("linsolver").equals("precond")) {
         linearsolver = true;
         props.add("linsolver");
         props.add("itrestart");
         props.add("prefuntype");
      } else {
         sn.setString("prefun", "none");
         // The preconditioning type is left out for FGMRES, which does not register it; gmres,
         // bicgstab and cg send it.
         if (this.feature.getString("linsolver").equals("fgmres")) {
            // Only the "fgmres" choice appends prefuntype here; gmres, bicgstab and cg leave it
            // out.
            props.add("prefuntype");
         }
      }

      // Children are visited in feature order. Each one must be a SolverFeature whose operation is
      // a SolverPreconditioner, or the casts throw ClassCastException.
      Iterator iterator = this.feature.feature().iterator();

      while(iterator.hasNext()) {
         PropFeature childFeat = (PropFeature)iterator.next();
         SolverFeature swp = (SolverFeature)childFeat;
         SolverPreconditioner ls = (SolverPreconditioner)swp.getOperation();
         // linearsolver is true only for "precond", and the same flag goes to every child.
         ls.getProps(this.sequence, swp, runState, linearsolver);
      }

      // Runs after all children have written, so values in this list are applied last.
      this.propSet.toProp(sn, props);
   }

   /**
    * Error factor defaults to 400 and maxlinit to 10000, with a lower bound of 1.
    */
   private static class ErrorSettings extends AbstractSolverProps {
      private static ErrorSettings instance = new ErrorSettings();

      private ErrorSettings() {
         super("error", "Error");
      }

      public static ErrorSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry registry, PropFeature feat) {
         registry.registerProp(SolverProperties.errorFactorProperty(400.0));
         registry.registerProp(new IntegerProp("maxlinit", "Maximum_number_of_iterations", 10000, new IntRange(1)));

         ChoiceProp2 errorchk = new ChoiceProp2("errorchk", "Validate_error_estimate", "auto", new String[]{"auto", "on", "off"}, new String[]{"Automatic", "Yes", "No"});
         registry.registerProp(errorchk);

         ModelEntity parent = SolverIterative.getParent(feat);
         ChoiceProp2 nlinnormuse;
         // Under a time-based parent, nlinnormuse defaults to "on" with level 1.0. Under either
         // stationary type it defaults to "off" with level 0.1. Any other parent registers no
         // nlinnormuse at all.
         if (SolverOperationID.isEntityOfType(parent, SolverTimeBase.class)) {
            nlinnormuse = new ChoiceProp2("nlinnormuse", "Nonlinear_based_error_norm", "on", new String[]{"on", "off"}, new String[]{"On", "Off"});
            Property nlinnormlevel = new DoubleProp("nlinnormlevel", "Use_below_error_level", 1.0, new NonNegativeDouble(0.0));
            nlinnormuse.registerProp("on", nlinnormlevel);
            registry.registerProp(nlinnormuse);
         } else if (SolverOperationID.isEntityOfType(parent, SolverStationary.class) || SolverOperationID.isEntityOfType(parent, SolverStationaryAttribute.class)) {
            nlinnormuse = new ChoiceProp2("nlinnormuse", "Nonlinear_based_error_norm", "off", new String[]{"on", "off"}, new String[]{"On", "Off"});
            Property nlinnormlevel = new DoubleProp("nlinnormlevel", "Use_below_error_level", 0.1, new NonNegativeDouble(0.0));
            nlinnormuse.registerProp("on", nlinnormlevel);
            registry.registerProp(nlinnormuse);
         }

      }

      @Override
      public void addExtraProps(PropertyRegistry registry, PropFeature feat) {
         // Termination defaults to "tol" here, whereas the preconditioners use "iter".
         registry.registerProp(SolverProperties.terminationProperty("tol"));
         Property iterations = SolverProperties.iterationsProperty();
         registry.registerProp(iterations);
      }
   }

   private static class LinearSolverSettings extends AbstractSolverProps {
      private static LinearSolverSettings instance = new LinearSolverSettings();

      private LinearSolverSettings() {
         super("general", "General");
      }

      public static LinearSolverSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry registry, PropFeature feat) {
         // Defaults to "gmres". The restart property is shared by gmres and fgmres, and the
         // preconditioning type by gmres, bicgstab and cg; "precond" has no sub-properties.
         ChoiceProp2 choice = new ChoiceProp2("linsolver", "Solver", "gmres", new String[]{"gmres", "fgmres", "bicgstab", "cg", "precond"}, new String[]{"GMRES", "FGMRES", "BiCGStab", "Conjugate_gradients", "Use_preconditioner"});
         Property restartproperty = SolverProperties.restartIterationsProperty();
         choice.registerProp("gmres", restartproperty);
         choice.registerProp("fgmres", restartproperty);

         Property preconditioning = SolverProperties.preconditioningTypeProperty();
         choice.registerProp("gmres", preconditioning);
         choice.registerProp("bicgstab", preconditioning);
         choice.registerProp("cg", preconditioning);

         registry.registerProp(choice);
      }
   }
}
