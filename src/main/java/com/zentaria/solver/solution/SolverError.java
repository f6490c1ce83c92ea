/*
 * Provides the error step of a solver sequence: its feature is flagged so it cannot be removed,
 * renamed or deactivated, and it shows a single read-only, multi-line "message" property. Its
 * sub-operations are limited to SolverOperationID.errorNames.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;

public class SolverError extends SolverProblemOperation {

   public SolverError(String NAME) {
      super(NAME, new AbstractSolverProps[] { ErrorSettings.getInstance() });
   }

   public String getDescription() {
      return "Error";
   }

   /**
    * Adds the three protection flags when the feature is first set up, so the error node stays in
    * the sequence under its name and stays active.
    */
   @Override
   public void addInit(SolverSequence seq, PropFeature feature) {
      feature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
      feature.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
      feature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
   }

   @Override
   public String[] getAllowedSubOperations() {
      return SolverOperationID.errorNames;
   }

   // Represents the Error property group
   private static class ErrorSettings extends AbstractSolverProps {
      private static ErrorSettings instance = new ErrorSettings();

      private ErrorSettings() {
         super("error", "Error");
      }

      public static ErrorSettings getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry reg, PropFeature feature) {
         // An empty string by default; the text area is read-only, so users cannot edit the
         // message here.
         Property prop = new ChoiceProp("message", "Error_message", "");
         prop.annotate().setWidgetType(IAnnotation.WidgetType.TEXT_AREA)
               .multiline()
               .setWidgetSize(IAnnotation.WidgetSize.MEDIUM,
                     IAnnotation.WidgetSize.LARGE,
                     true, true)
               .readOnly();
         reg.registerProp(prop);
      }
   }
}
