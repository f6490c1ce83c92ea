/*
 * Describes one group of dependent variables rather than running a computation: the node reports
 * no solution, mesh or solver log, and clearing it does nothing. Executing it appends one struct
 * to the "variables" array of the run state's primary result. That struct holds the feature name,
 * the component lists, the output flag and a solve mode chosen from getDescription. It then copies
 * a list of feature properties into the same result. The nested settings groups register comp,
 * compint, compintuse, solvefor and out under the same names that applyVariables reads back.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.nativemph.util.NativeStruct;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.SolverControlSync;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclasses supply getDescription, and applyVariables compares it to exact strings. A description
 * that matches neither branch produces a variable struct with no solvefor or scaling entries.
 */
public abstract class SolverFieldNode extends SolverOperation {
   public SolverFieldNode(String name, AbstractSolverProps[] propGroups) {
      super(name, propGroups);
   }

   /**
    * Always true, and final, so no subclass can report itself as anything other than an attribute
    * operation.
    */
   public final boolean isAttributeOperation() {
      return true;
   }

   /**
    * Fixed to null; hasSolution below returns false to match. Callers must check it before using
    * the result.
    */
   public final Solution getSolution() {
      return null;
   }

   public final boolean hasSolution() {
      return false;
   }

   /**
    * Fixed to null; hasXmesh returns false to match, in the same way as the solution accessors.
    */
   public final Xmesh getXmesh() {
      return null;
   }

   public final boolean hasXmesh() {
      return false;
   }

   /**
    * Left empty because execution keeps nothing on this object; everything goes into the run
    * state's primary result.
    */
   @Override
   protected final void doClear(SolverRunState runState) {
   }

   @Override
   public void addEventHandlers(ModelEventManager manager, SolverSequence sequence, SolverFeature feature) {
      // ANYPROPERTY means every property edit on this feature raises the SolverControlSync event,
      // not only edits to one named property.
      manager.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.ANYPROPERTY, feature, SolverControlSync.getInstance().getEvent().toString(), false);
   }

   @Override
   public final void postCreateInit(SolverSequence sequence, SolverFeature feature) {
      // Three entity flags are added each time the node is created: activation, no removal and no
      // renaming.
      feature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
      feature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
      feature.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
   }

   @Override
   public final void doExecute(SolverRunState runState) {
      this.applyVariables(runState);
   }

   /**
    * Everything it builds goes into runState's primary result, so it must run after that result
    * exists.
    */
   private final void applyVariables(SolverRunState runState) {
      // Names collected here are handed to propSet.toProp at the end. scalemethod and scaleval are
      // collected only on the Field/State branch.
      ArrayList<String> props = new ArrayList<String>();

      NativeStruct var = new NativeStruct();
      var.setString("name", this.feature.name());
      var.setStringArray("comp", this.feature.getStringArray("comp"));
      var.setStringArray("compint", this.feature.getStringArray("compint"));
      var.setString("out", this.feature.getString("out"));

      // Field and State nodes pass solvefor and the scaling settings through unchanged.
      if (this.getDescription().equals("Field") || this.getDescription().equals("State")) {
         var.setString("solvefor", this.feature.getString("solvefor"));
         var.setString("scalemethod", this.feature.getString("scalemethod"));
         var.setDouble("scaleval", this.feature.getDouble("scaleval"));
         props.add("scalemethod");
         props.add("scaleval");
      } else if (this.getDescription().equals("Control_field[noun]") || this.getDescription().equals("Control_state[noun]")) {
         // control variables are solved for in sensitivity mode only
         if (this.feature.getString("solvefor").equals("on")) {
            // For example, solvefor "on" becomes "sens". Any other stored value, including "off",
            // becomes "off" on the next branch.
            var.setString("solvefor", "sens");
         } else {
            var.setString("solvefor", "off");
         }
      }

      // append this node's variable info to the existing "variables" array
      NativeStruct sn = runState.getPrimaryResult();
      // Creates the array when it is absent, so the first field node of a run reads an empty array
      // on the next line instead of needing a null check.
      sn.ensureStructArray("variables", false);
      // Arrays.asList returns a fixed-size list. Copying it into an ArrayList is what allows add()
      // on the next line without an UnsupportedOperationException.
      ArrayList<NativePropBuilder> vinfos = new ArrayList<NativePropBuilder>(Arrays.asList(sn.getStructArray("variables")));
      vinfos.add(var);
      // With two entries already present, the array is rewritten with three, and this node's
      // struct is last. Array order therefore follows the order in which field nodes execute.
      sn.setStructArray("variables", vinfos.toArray(new NativePropBuilder[0]));
      // The primary result must really be a NativeArgs at runtime, or this cast throws
      // ClassCastException.
      runState.setPrimaryResult((com.zentaria.nativemph.util.NativeArgs) sn);

      props.add("solvefor");
      props.add("out");
      props.add("variables");
      props.add("comp");
      props.add("compint");
      props.add("compintuse");

      // Runs after the variables array is rewritten, so "variables" in the list refers to the
      // updated array.
      this.propSet.toProp(runState.getPrimaryResult(), props);
   }

   @Override
   public final boolean hasSolverLog() {
      return false;
   }

   @Override
   public final String getDefaultName(SolverFeature feature) {
      // The feature tag doubles as the default name.
      return feature.tag();
   }

   /**
    * Shared singleton for the "general" group of field nodes. Both the component lists start
    * empty.
    */
   public static class FieldSettings extends AbstractSolverProps {
      private static FieldSettings instance = new FieldSettings();

      private FieldSettings() {
         super("general", "General");
      }

      public static FieldSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry registry, PropFeature feat) {
         // The condition returned here is used only as the visibility rule for solvefor.
         PropAnnotationInfo.Condition check = this.createControlCheck(feat);
         String[] compList = new String[0];

         Property p = new StringArrayProp("comp", "Field_variables", compList);
         p.annotate().setWidgetType(IAnnotation.WidgetType.LIST).setWidgetSize(IAnnotation.WidgetSize.MEDIUM, IAnnotation.WidgetSize.MEDIUM, true, false);
         registry.registerProp(p);

         // compintuse defaults to "off", and compint is registered under its "on" value. The
         // internal-variable list therefore belongs to that choice.
         ChoiceProp2 choiceprop = new ChoiceProp2("compintuse", "Uses_internal_variables", "off", new String[]{"on", "off"}, new String[]{"On", "Off"});
         choiceprop.annotate().setWidgetType(IAnnotation.WidgetType.CHECKBOX);

         p = new StringArrayProp("compint", "Internal_variables", compList);
         p.annotate().setWidgetType(IAnnotation.WidgetType.LIST).setWidgetSize(IAnnotation.WidgetSize.MEDIUM, IAnnotation.WidgetSize.MEDIUM, true, false);
         choiceprop.registerProp("on", p);
         registry.registerProp(choiceprop);

         // solvefor defaults to true and is shown or hidden by the control check built above.
         BooleanProp solvefor = new BooleanProp("solvefor", "Solve_for_this_field", true, false);
         SolverProperties.applyVisibilityCondition(solvefor, check);
         registry.registerProp(solvefor);

         registry.registerProp(new BooleanProp("out", "Store_in_output", true));
      }

      @Override
      public void addExtraProps(PropertyRegistry registry, PropFeature feat) {
         // The "variables" choice is built from the feature's tag.
         registry.registerProp(new ChoiceProp("variables", "Field_name", feat.tag()));
      }
   }

   /**
    * Singleton group holding only the scaling-method selector, built with "parent" as its
    * argument.
    */
   public static class ScalingSettings extends AbstractSolverProps {
      private static ScalingSettings instance = new ScalingSettings();

      private ScalingSettings() {
         super("scaling", "Scaling");
      }

      public static ScalingSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry registry, PropFeature feat) {
         Property p = SolverProperties.scaleMethodSelector("parent");
         registry.registerProp(p);
      }
   }

   /**
    * Mirrors FieldSettings with state labels. The one difference is that compint is edited in a
    * TEXT widget rather than a list.
    */
   public static class StateSettings extends AbstractSolverProps {
      private static StateSettings instance = new StateSettings();

      private StateSettings() {
         super("general", "General");
      }

      public static StateSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry registry, PropFeature feat) {
         PropAnnotationInfo.Condition check = this.createControlCheck(feat);
         String[] compList = new String[0];

         Property p = new StringArrayProp("comp", "State_variables", compList);
         p.annotate().setWidgetType(IAnnotation.WidgetType.LIST).setWidgetSize(IAnnotation.WidgetSize.MEDIUM, IAnnotation.WidgetSize.MEDIUM, true, false);
         registry.registerProp(p);

         ChoiceProp2 choiceprop = new ChoiceProp2("compintuse", "Uses_internal_variables", "off", new String[]{"on", "off"}, new String[]{"On", "Off"});
         choiceprop.annotate().setWidgetType(IAnnotation.WidgetType.CHECKBOX);

         p = new StringArrayProp("compint", "Internal_variables", compList);

         p.annotate().setWidgetType(IAnnotation.WidgetType.TEXT);

         choiceprop.registerProp("on", p);
         registry.registerProp(choiceprop);

         BooleanProp solvefor = new BooleanProp("solvefor", "Solve_for_this_state", true, false);
         SolverProperties.applyVisibilityCondition(solvefor, check);
         registry.registerProp(solvefor);

         registry.registerProp(new BooleanProp("out", "Store_in_output", true));
      }

      @Override
      public void addExtraProps(PropertyRegistry registry, PropFeature feat) {
         registry.registerProp(new ChoiceProp("variables", "State_name", feat.tag()));
      }
   }
}
