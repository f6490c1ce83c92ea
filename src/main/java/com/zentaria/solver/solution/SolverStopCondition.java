/*
 * Adds a stop-condition attribute: the user's stop expression is converted and sent to the native
 * solver as stopcond, and the attribute's remaining properties are copied. The nested singleton
 * group registers only the stopcond choice, which is empty by default.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.ExpressionUtil;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;

import java.util.ArrayList;

public class SolverStopCondition extends SolverStandardAttributeNode {

    public SolverStopCondition(String name) {
        super(name, new AbstractSolverProps[] { StopConditionType.getInstance() });
    }

    @Override
    public void getProps(SolverRunState runState)  {
        NativePropBuilder p = runState.getPrimaryResult();

        // The raw expression first goes through checkRemoveRoot on the model's variable data. It
        // then goes through convertExpression with this feature's converter before being set.
        String vexpr = feature.getString("stopcond");
        p.set("stopcond", ExpressionUtil.convertExpression(feature.getModel().physics().getVarData().checkRemoveRoot(vexpr), feature.getConverter(), new boolean[] { true } ));

        // stopcond is excluded from the copy, so the raw expression is not forwarded alongside the
        // converted one.
        ArrayList<String> names = new ArrayList<String>();
        names.add("stopcond");

        propSet.toProp(p, names);
    }

    public String getDescription() {
        return "Stop_condition";
    }

    private static class StopConditionType extends AbstractSolverProps {

        private static StopConditionType instance = new StopConditionType();

        private StopConditionType() {
            super("stopcondition", "Stop_condition");
        }

        public static StopConditionType getInstance() {
            return instance;
        }

        @Override
        protected void addProps(PropertyRegistry props, PropFeature feature) {
            // The stop expression starts empty.
            props.registerProp(new ChoiceProp("stopcond", "Stop_expression", ""));
        }
    }
}
