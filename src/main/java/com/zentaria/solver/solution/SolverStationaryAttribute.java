/*
 * Configures a stationary step used as an attribute node, with the same event wiring, default
 * children and control handling as the stationary solver step. postCreateInit adds three child
 * operations and a default control. addEventHandlers connects linpsol, linpsoluse and control
 * changes, and list or active changes, to shared handler singletons. getProps runs each child
 * first and stores the linearization point for the "off" and "linper" modes. It then sets outsol
 * from the matching output choice and copies the rest of this step's properties.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.solver.events.SubListHandler;
import com.zentaria.solver.events.SolverSolnumHandler;

import java.util.ArrayList;

import org.eclipse.emf.ecore.EObject;

public class SolverStationaryAttribute extends SolverStandardAttributeNode {

    public SolverStationaryAttribute(String name) {
        // Only two property groups: linear perturbation and reaction-force output.
        super(name, new AbstractSolverProps[] {
            SolverPropertyGroups.LinearPerturbation.getInstance(),
            SolverPropertyGroups.ReactionForcesOutput.getInstance()
        });
    }

    public String getDescription() {
        // Fixed key; it does not use the constructor's name.
        return "Stationary";
    }

    @Override
    public void addEventHandlers(ModelEventManager eventMgr, SolverSequence sequence, SolverFeature solverFeature) {
        // A linpsol change goes to both the sublist and the solution-number handlers, and a
        // linpsoluse change only to the solution-number handler.
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                                         "linpsol", solverFeature, SubListHandler.getInstance().getEvent().toString(),
                                         false);
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                                         "linpsol", solverFeature, SolverSolnumHandler.getInstance().getEvent().toString(),
                                         false);
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                                         "linpsoluse", solverFeature, SolverSolnumHandler.getInstance().getEvent().toString(),
                                         false);
        SolverSolnumHandler.getInstance().attach(solverFeature, eventMgr);
        SubListHandler.getInstance().attach(solverFeature, eventMgr);

        // Runs the control check once with the current value, so control is handled before any
        // change event arrives.
        PropertyHandle p = (PropertyHandle)getPropSet().getFromAllProperty("control");
        ((StudyStepReference)p.getExternalCheck()).onPropertyChanged(solverFeature, p);

        // Any change to the sequence's feature list, or to a feature's active state, fires
        // FeatureUpdateHandler for this step.
        eventMgr.addListEventHandler(sequence.feature(), LIST_EVENT_TYPES.ANY,
                                     solverFeature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
        eventMgr.addEntityEventHandler(sequence.feature(), ENTITY_EVENT_TYPES.ACTIVE,
                                       solverFeature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                                         "control", solverFeature, StudyControlHandler.getInstance().getEvent().toString(), false);

        // The same kinds of change among this step's own children fire SolverControlSync.
        eventMgr.addListEventHandler(solverFeature.feature(), LIST_EVENT_TYPES.ANY,
                                     solverFeature, SolverControlSync.getInstance().getEvent().toString(), false);
        eventMgr.addEntityEventHandler(solverFeature.feature(), ENTITY_EVENT_TYPES.ACTIVE,
                                       solverFeature, SolverControlSync.getInstance().getEvent().toString(), false);
        // When control refers to a StudyFeature rather than "user", every property change on that
        // study reaches SolverControlSync. Only the study referenced now is registered.
        if (!"user".equals(solverFeature.getString("control"))) {
			EObject sf = solverFeature.getReference("control");
			if (sf instanceof StudyFeature){
		        eventMgr.addPropertyEventHandler(((StudyFeature)sf),
		                PROPERTY_EVENT_TYPES.ANYPROPERTY, solverFeature, SolverControlSync.getInstance().getEvent().toString(), false);
			}
        }
    }

    @Override
    public void postCreateInit(SolverSequence solsq, SolverFeature solverFeature) {
        // Three default children in a fixed order, each created with its ID's default operation
        // code and primary name.
        solverFeature.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(),SolverOperationID.ID.DIRECT.getPrimaryName());
        solverFeature.feature().create(SolverOperationID.ID.COUP.getDefaultOpCode(),SolverOperationID.ID.COUP.getPrimaryName());
        solverFeature.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(),SolverOperationID.ID.ADV.getPrimaryName());

        // Sets the default control as after a removal: the preceding study step, else user.
        PropertyHandle p = (PropertyHandle)getPropSet().getFromAllProperty("control");
        ((StudyStepReference)p.getExternalCheck()).handleRemove(solverFeature, p.getName());
    }

    @Override
    public String[] getAllowedSubOperations() {
        // Allowed child operations come from paramSolverNames.
        return SolverOperationID.paramSolverNames;
    }

    @Override
    public void getProps(SolverRunState runState) {
        NativePropBuilder p = runState.getPrimaryResult();

        // Each child writes its properties into runState before outsol is set and this step's own
        // properties are copied.
        for(final PropFeature propfeat : feature.feature())
        {
            ((SolverOperation)propfeat.getOperation()).execute(sequence, (SolverFeature)propfeat, new ISolverPropCollector[]{
                runState
            });
        }
        // Twelve names. outsollinear and outsollinearized reach the solver only through outsol.
        ArrayList<String> names = new ArrayList<String>();

        names.add("linpmethod");
        names.add("linpsol");
        names.add("linpsoluse");
        names.add("linpsolhide");
        names.add("outsollinear");
        names.add("outsollinearized");
        names.add("solvertype");
        names.add("solnum");
        names.add("solnumdescr");
        names.add("timeinterp");
        names.add("t");
        names.add("control");

        // The linearization point is stored for the "off" and "linper" modes only.
        if (feature.getString("nonlin").equals("off") || feature.getString("nonlin").equals("linper")) {
            storeLinpoint(runState);
        }

        // outsol follows the mode, with no storelinpoint check: "off" takes outsollinear, "linper"
        // takes outsollinearized, and any other nonlin value leaves outsol unset.
        if (feature.getString("nonlin").equals("off")) {
            p.set("outsol", feature.getString("outsollinear"));
        }

        if (feature.getString("nonlin").equals("linper")) {
            p.set("outsol", feature.getString("outsollinearized"));
        }

        // The listed names are left out; all other properties are forwarded.
        propSet.toProp(p, names);
    }
}
