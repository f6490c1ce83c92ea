/*
 * Defines the warnings node of a solver sequence, whose only property group shows a read-only
 * message area. When added to a sequence, the node is flagged so it cannot be removed, renamed or
 * deactivated. Its children are limited to the warning operation names.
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

public class SolverWarning extends SolverProblemOperation {

   public SolverWarning(String tag) {
      super(tag, new AbstractSolverProps[]{WarningProperties.getInstance()});
   }

   public String getDescription()
   {
      return "Warnings";
   }

   @Override
   public void addInit(SolverSequence solnumSeq, PropFeature sf) {
      sf.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
      sf.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
      sf.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
   }

   @Override
   public String[] getAllowedSubOperations() {
      return SolverOperationID.warningNames;
   }

   private static class WarningProperties extends AbstractSolverProps {

      /**
       * One shared instance serves every SolverWarning, so each warnings node registers the same
       * group.
       */
      private static WarningProperties instance = new WarningProperties();


      private WarningProperties() {
         super("warnings", "Warnings");
      }

      public static WarningProperties getInstance() {
         return instance;
      }

     @Override
     public void addProps(PropertyRegistry reg, PropFeature feat) {
        // The choice property gets an empty default and no options, so it only holds the message
        // text shown to the user.
        final Property prop = new ChoiceProp("message", "Warning_message", "");
          // Shown as a small text area that fills the available width, without a label; readOnly
          // keeps the message from being edited in place.
          prop.annotate().widgetType(IAnnotation.WidgetType.TEXTAREA)
             .readOnly().widgetSize(IAnnotation.WidgetSize.SMALL, IAnnotation.WidgetSize.FILL, true, true)
             .hideLabel();

         reg.registerProp(prop);
      }
   }

}
