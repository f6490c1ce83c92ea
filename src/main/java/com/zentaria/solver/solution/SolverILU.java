/*
 * Incomplete LU preconditioner node; its "prefun" choice also offers a SPOOLES-based variant.
 * addInit picks the view "co" under a coarse solver and "pp" under any parent that is neither
 * coarse nor iterative. ILUSettings builds a property tree in which ILU-only and SPOOLES-only
 * settings hang off prefun, with defaults that depend on the parent. getPropNames lists the
 * property names for this preconditioner, and the list varies with linsolverMode and prefun.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleMin;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;

import java.util.ArrayList;

public class SolverILU extends SolverPreconditioner {
   public SolverILU(String name) {
      super(name, new AbstractSolverProps[]{ILUSettings.getInstance()});
   }

   @Override
   public void addInit(SolverSequence sequence, PropFeature feat) {
      ModelEntity parent = getParent(feat);
      if (SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
         this.setViewID("co");
      } else if (!SolverOperationID.isEntityOfType(parent, SolverIterative.class)) {
         this.setViewID("pp");
      }

   }

   public String getDescription() {
      return "Incomplete_LU";
   }

   @Override
   protected ArrayList<String> getPropNames() {
      ArrayList<String> props = new ArrayList<String>();

      // droptype is listed for both prefun values.
      props.add("droptype");

      // iluiter is listed only when linsolverMode is set.
      if (this.linsolverMode) {
         props.add("iluiter");
      }

      // Termination is not sent for the SPOOLES variant, which registers none.
      if (this.feature.getString("prefun").equals("spooles")) {
         // This line runs only when prefun is "spooles"; with "ilu", iterm is left out of the
         // list.
         props.add("iterm");
      }

      return props;
   }

   /**
    * Private singleton for the "ilu" group, shared by every ILU node.
    */
   private static class ILUSettings extends AbstractSolverProps {
      private static ILUSettings instance = new ILUSettings();

      private ILUSettings() {
         super("ilu", "General");
      }

      public static ILUSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry registry, PropFeature feat) {
         ModelEntity parent = SolverILU.getParent(feat);

         ChoiceProp2 choiceProp = new ChoiceProp2("prefun", "Solver", "ilu", new String[]{"ilu", "spooles"}, new String[]{"Incomplete_LU", "SPOOLES"});

         ChoiceProp2 ilutol = new ChoiceProp2("droptype", "Drop_using", "tol", new String[]{"tol", "fill"}, new String[]{"Tolerance", "Fill_ratio"});
         // Under a PropFeature parent that is not iterative, the defaults are loose: droptol 1.0
         // and fill ratio 1.0. Otherwise, including any parent that is not a PropFeature, droptol
         // is 0.01 and fill ratio 2.0.
         if (parent instanceof PropFeature && !SolverOperationID.isEntityOfType(parent, SolverIterative.class)) {
            DoubleProp droptol = new DoubleProp("droptol", "Drop_tolerance", 1.0, new DoubleRange(0.0, 1.0));
            droptol.annotate().setValueList(new PropAnnotationInfo.ValueList(new double[]{1.0, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 5.0E-4}, true));
            ilutol.registerProp("tol", droptol);
            // The same droptol object is registered under droptype "tol" and under prefun
            // "spooles", so both paths edit one property.
            choiceProp.registerProp("spooles", droptol);
            DoubleProp fillratio = new DoubleProp("fillratio", "Fill_ratio", 1.0, new DoubleMin(0.0));
            fillratio.annotate().setValueList(new PropAnnotationInfo.ValueList(new double[]{1.0, 1.05, 1.1, 1.2, 1.5, 2.0, 5.0, 10.0, 20.0, 50.0}, true));
            ilutol.registerProp("fill", fillratio);
         } else {
            DoubleProp droptol = new DoubleProp("droptol", "Drop_tolerance", 0.01, new DoubleRange(0.0, 1.0));
            droptol.annotate().setValueList(new PropAnnotationInfo.ValueList(new double[]{0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 5.0E-4, 1.0E-4, 1.0E-5}, true));
            ilutol.registerProp("tol", droptol);
            choiceProp.registerProp("spooles", droptol);
            DoubleProp fillratio = new DoubleProp("fillratio", "Fill_ratio", 2.0, new DoubleMin(0.0));
            fillratio.annotate().setValueList(new PropAnnotationInfo.ValueList(new double[]{1.1, 1.2, 1.5, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 500.0}, true));
            ilutol.registerProp("fill", fillratio);
         }

         choiceProp.registerProp("ilu", ilutol);

         choiceProp.registerProp("ilu", new BooleanProp("respectpattern", "Respect_pattern", true));
         // thresh is shared the same way, by the "ilu" and "spooles" branches.
         DoubleProp pvttol = new DoubleProp("thresh", "Pivot_threshold", 1.0, new DoubleRange(0.0, 1.0));

         choiceProp.registerProp("ilu", pvttol);
         choiceProp.registerProp("spooles", pvttol);

         // Under a coarse parent, termination is a choice that defaults to a fixed 2 iterations,
         // with a tolerance and a cap of 10. Elsewhere it is a plain count defaulting to 1.
         if (SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
            ChoiceProp2 iterm = new ChoiceProp2("iterm", "Termination_technique", "iter", new String[]{"tol", "iter"}, new String[]{"Use_tolerance", "Fixed_number_of_iterations"});
            Property fiter = new IntegerProp("iter", "Number_of_iterations", 2, new IntRange(0));
            iterm.registerProp("iter", fiter);
            iterm.registerProp("tol", SolverProperties.toleranceProperty());
            iterm.registerProp("tol", new IntegerProp("maxlinit", "Maximum_number_of_iterations", 10, new IntRange(0)));
            choiceProp.registerProp("ilu", iterm);
         } else {
            choiceProp.registerProp("ilu", new IntegerProp("iter", "Number_of_iterations", 1, new IntRange(0)));
         }

         Property relax = SolverProperties.relaxationFactorProperty(1.0);
         choiceProp.registerProp("ilu", relax);

         // Preordering is offered only for SPOOLES.
         Property reorder = SolverProperties.preorderingProperty();
         choiceProp.registerProp("spooles", reorder);

         registry.registerProp(choiceProp);
      }

      @Override
      public void addExtraProps(PropertyRegistry registry, PropFeature feat) {
         registry.registerProp(SolverProperties.errorFactorProperty(1.0));

         // The extra termination property is registered only outside a coarse parent, where the
         // iterm choice above is absent.
         if (!SolverOperationID.isEntityOfType(SolverILU.getParent(feat), SolverCoarse.class)) {
            registry.registerProp(SolverProperties.terminationProperty("iter"));
         }

      }
   }
}
