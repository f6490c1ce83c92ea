/*
 * Sets up a stationary acceleration attribute: which field components it applies to and the
 * numeric settings it passes to the solver. Components come from the variable features referenced
 * by accvar. addPostCreateInit fills acccomp with all of them. getProps sends statacc "on" plus
 * statacccomp, taken either from the full component list or from the manual acccomp selection. The
 * nested property group defines accvar, the all/manual choice with its manual selection list, and
 * five numeric settings with string defaults. Changes to accvar, and to comp on the field, control
 * field, state and control-state variable features, are routed to ComponentsListHandler.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.QuantityProp;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.ComponentNameCheck;
import com.zentaria.solver.events.ComponentsListHandler;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class SolverStationaryAcceleration extends SolverStandardAttributeNode {

    public SolverStationaryAcceleration(String str) {
        super(str, new AbstractSolverProps[] { AccelerationType.getInstance() } );
    }

    public String getDescription() {
        return "Stationary_acceleration";
    }

    @Override
    public final void addEventHandlers(ModelEventManager eventMgr, SolverSequence sequence, SolverFeature solverFeature) {
        //component list events
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY, "accvar", solverFeature, ComponentsListHandler.getInstance().getEvent().toString(), false);
        // The variables list is looked up from this feature. A comp change on any of the four
        // variable kinds below reaches the same handler as an accvar change.
        SolverFeatureList variables = SolverProperties.findVariablesFeatureList(solverFeature);
        eventMgr.addPropertyEventHandler(variables, PROPERTY_EVENT_TYPES.PROPERTY, SolverOperationID.ID.FIELD.getPrimaryName(), "comp", solverFeature, ComponentsListHandler.getInstance().getEvent().toString(), false);
        eventMgr.addPropertyEventHandler(variables, PROPERTY_EVENT_TYPES.PROPERTY, SolverOperationID.ID.CONTROLFIELD.getPrimaryName(), "comp", solverFeature, ComponentsListHandler.getInstance().getEvent().toString(), false);
        eventMgr.addPropertyEventHandler(variables, PROPERTY_EVENT_TYPES.PROPERTY, SolverOperationID.ID.STATE.getPrimaryName(), "comp", solverFeature, ComponentsListHandler.getInstance().getEvent().toString(), false);
        eventMgr.addPropertyEventHandler(variables, PROPERTY_EVENT_TYPES.PROPERTY, SolverOperationID.ID.CONTROLSTATE.getPrimaryName(), "comp", solverFeature, ComponentsListHandler.getInstance().getEvent().toString(), false);
    }

    @Override
    protected void addPostCreateInit(SolverSequence sequence, PropFeature solverFeature) {
        // At creation, the manual selection starts out as every component of the referenced
        // variables.
        solverFeature.set("acccomp" , (getComp(solverFeature)).toArray());
    }

    @Override
    public FlStringList getComp(PropFeature feature) {
        // Appends each referenced variable's comp array in reference order; an empty accvar gives
        // an empty list.
        List<SolverFeature> vars = feature.getReferenceArray("accvar");
        FlStringList comps = new FlStringList();
        for (SolverFeature var : vars) {
            FlStringList varcomps = new FlStringList(var.getStringArray("comp"));
            comps.addAll(varcomps.toArray());
        }
        return comps;
    }

    @Override
    public void getProps(SolverRunState runState) {
        NativeArgs p = runState.getPrimaryResult();

        // Whenever this attribute contributes properties, statacc is sent as "on".
        p.set("statacc", "on");

        // "all" recomputes the components at run time, so later comp edits are followed; "manual"
        // sends the stored acccomp; any other value throws FlException.
        if (feature.getString("accvarspec").equals("all") ) {
            p.set("statacccomp", getComp(feature).toArray());
        } else if (feature.getString("accvarspec").equals("manual") ) {
            p.set("statacccomp", feature.getStringArray("acccomp"));
        } else {
            throw new FlException("Internal_error");
        }

        // All three are read above to build statacccomp, so they are kept out of the copied
        // property set.
        ArrayList<String> names = new ArrayList<String>();
        names.add("acccomp");
        names.add("accvarspec");
        names.add("accvar");

        propSet.toProp(p, names);
    }

    /**
     * Singleton property group named statacc that registers this attribute's properties.
     */
    private static class AccelerationType extends AbstractSolverProps {

        private static AccelerationType instance = new AccelerationType();

        private AccelerationType() {
            super("statacc", "Stationary_acceleration");
        }

        public static AccelerationType getInstance() {
            return instance;
        }

        @Override
        protected void addProps(PropertyRegistry props, PropFeature feature) {

            // accvar references variable features, and getComp reads comp from each of them.
            props.registerProp(SolverProperties.variablesArrayProperty("accvar", feature, true));

            // The choice defaults to "all".
            ChoiceProp2 varspec = new ChoiceProp2("accvarspec", "Components", "all", new String[] {
                "all", "manual"
            }, new String[] {
                "All", "Manual"
            });

            // acccomp starts empty and is checked by a component name check bound to this feature.
            // It is shown as a list widget and registered under the "manual" option, so it belongs
            // to that choice.
            ComponentNameCheck componentNameCheck = new ComponentNameCheck(feature);
            StringArrayProp components = new StringArrayProp("acccomp", "Selection", new String[0], componentNameCheck);
            componentNameCheck.activate();
            components.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
            varspec.registerProp("manual", components);
            props.registerProp(varspec);

            // Quantity and integer defaults are given as strings; a quantity may carry a unit in
            // brackets.
            props.registerProp(new QuantityProp("stataccfreq", "Frequency", "13.56 [MHz]"));
            props.registerProp(new QuantityProp("statacctol", "Stationary_tolerance", "1e-2"));
            props.registerProp(new IntegerProp("stataccnperext", "Number_of_extrapolation_cycles", "50"));
            props.registerProp(new IntegerProp("stataccnperavg", "Number_of_period_averaging_cycles", "5"));
            props.registerProp(new IntegerProp("stataccsmooth", "Number_of_smoothing_cycles", "10"));
        }
    }
}
