/*
 * Configures a stationary solver step: its property groups, the model events that keep it in sync,
 * its default child operations, and the properties and matrix assembler it hands to the native
 * solve. On creation, postCreateInit adds three default child operations and picks a default
 * control. addEventHandlers wires property, list and entity events to shared handler singletons.
 * At run time, addProp lets each child operation write into the run state before this step adds
 * its own set, with nonlin choosing the output solution. createAssembler and afterSolve both take
 * the adaptive path when an adaption step has a geometry.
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
import com.zentaria.nativemph.assembly.AdaptiveMatrixAssembler;
import com.zentaria.nativemph.assembly.DefaultMatrixAssembler;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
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

public class SolverStationary extends SolverBase {

    /**
     * The description goes to the base class with three shared property groups: linear
     * perturbation, reaction-force output and log output. This step carries the properties of all
     * three.
     */
    public SolverStationary(String stationarySolverDescription) {
        super(stationarySolverDescription, new AbstractSolverProps[] {
            SolverPropertyGroups.LinearPerturbation.getInstance(),
            SolverPropertyGroups.ReactionForcesOutput.getInstance(),
            SolverPropertyGroups.LogOutput.getInstance()
        });
    }

    /**
     * Fixed key; it does not use the string given to the constructor.
     */
    public String getDescription() {
        return "Stationary_solver";
    }

    @Override
    public void addEventHandlers(ModelEventManager eventMgr, SolverSequence sequence, SolverFeature solverFeature) {
        // A linpsol change reaches both the sublist and the solution-number handlers, and a
        // linpsoluse change reaches only the solution-number handler.
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                                         "linpsol", solverFeature, SubListHandler.getInstance().getEvent().toString(),
                                         false);
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                                         "linpsol", solverFeature, SolverSolnumHandler.getInstance().getEvent().toString(),
                                         false);
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                                         "linpsoluse", solverFeature, SolverSolnumHandler.getInstance().getEvent().toString(),
                                         false);
        // Apart from the property listeners above, each of these two handlers is also attached
        // directly to this feature through the event manager.
        SolverSolnumHandler.getInstance().attach(solverFeature, eventMgr);
        SubListHandler.getInstance().attach(solverFeature, eventMgr);

        // Runs the control check once now, as if control had just changed, so the current value is
        // handled before any real change event arrives.
        PropertyHandle p = (PropertyHandle)getPropSet().getFromAllProperty("control");
        ((StudyStepReference)p.getExternalCheck()).onPropertyChanged(solverFeature, p);

        // Any change to the sequence's feature list, or to whether one of its features is active,
        // fires FeatureUpdateHandler for this step.
        eventMgr.addListEventHandler(sequence.feature(), LIST_EVENT_TYPES.ANY,
                solverFeature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
        eventMgr.addEntityEventHandler(sequence.feature(), ENTITY_EVENT_TYPES.ACTIVE,
                solverFeature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
        // A new control value is passed to StudyControlHandler.
        eventMgr.addPropertyEventHandler(solverFeature, PROPERTY_EVENT_TYPES.PROPERTY,
                "control", solverFeature, StudyControlHandler.getInstance().getEvent().toString(), false);

        // Any list change or active toggle among this step's own children goes to
        // SolverControlSync.
        eventMgr.addListEventHandler(solverFeature.feature(), LIST_EVENT_TYPES.ANY,
                solverFeature, SolverControlSync.getInstance().getEvent().toString(), false);
        eventMgr.addEntityEventHandler(solverFeature.feature(), ENTITY_EVENT_TYPES.ACTIVE,
                solverFeature, SolverControlSync.getInstance().getEvent().toString(), false);
        // Unless control is "user", it refers to another feature; when that feature is a
        // StudyFeature, every property change on it also reaches SolverControlSync. Only the study
        // referenced at this moment is registered here.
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
        // Every new step starts with these three children in this order, each created with its
        // ID's default operation code and primary name.
        solverFeature.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(),SolverOperationID.ID.DIRECT.getPrimaryName());
        solverFeature.feature().create(SolverOperationID.ID.COUP.getDefaultOpCode(),SolverOperationID.ID.COUP.getPrimaryName());
        solverFeature.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(),SolverOperationID.ID.ADV.getPrimaryName());

        // Sets the default control as after a removal: the preceding study step, else user.
        PropertyHandle p = (PropertyHandle)getPropSet().getFromAllProperty("control");
        ((StudyStepReference)p.getExternalCheck()).handleRemove(solverFeature, p.getName());
    }

    @Override
    public String[] getAllowedSubOperations() {
        // Allowed child operations come from sensitivityParamSolverNames, not from the
        // paramSolverNames list that the stationary attribute uses.
        return SolverOperationID.sensitivityParamSolverNames;
    }

    @Override
    protected void addProp(SolverRunState runState) {
        // p is the run state's primary result; the children and this step all write into it.
        NativePropBuilder p = runState.getPrimaryResult();

        // Children run first, each with runState as its only collector, so their properties are in
        // place before this step sets outsol and copies its own set.
        for(final PropFeature propfeat : feature.feature()) {
            ((SolverOperation)propfeat.getOperation()).execute(sequence, (SolverFeature)propfeat, new ISolverPropCollector[]{runState});
        }
        // Thirteen names, message and control among them. outsollinear and outsollinearized are
        // kept out under their own names, and their value reaches the solver only as outsol below.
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
        names.add("message");
        names.add("control");

        // Only the linear ("off") and linearized ("linper") modes store the linearization point;
        // for any other nonlin value this step stores nothing and leaves outsol unset.
        if (feature.getString("nonlin").equals("off") || feature.getString("nonlin").equals("linper")) {
            storeLinpoint(runState);
        }

        // With storelinpoint true, both modes send "du". Otherwise each mode sends its own output
        // choice; for example, nonlin "linper" with storelinpoint false sets outsol to the value
        // of outsollinearized.
        if (feature.getString("nonlin").equals("off")) {
            if (feature.getBoolean("storelinpoint")) {
                p.set("outsol", "du");
            } else {
                p.set("outsol", feature.getString("outsollinear"));
            }
        } else if (feature.getString("nonlin").equals("linper")) {
            if (feature.getBoolean("storelinpoint")) {
                p.set("outsol", "du");
            } else {
                p.set("outsol", feature.getString("outsollinearized"));
            }
        }

        // The names listed here are left out when the property set is copied; every other
        // property, a new one included, is sent to the native solver.
        propSet.toProp(p, names);
    }

    @Override
    protected MatrixAssemblerBase createAssembler(Xmesh xmesh, NativePropBuilder p1, NativePropBuilder p2) {
        // A null result counts as having no adaption step.
        final SolverFeature adapt = SolverAdaptionUtils.findAdaption(feature);
        // an adaption step with a geometry needs the adaptive assembler
        if (adapt != null && adapt.getString("geomnum") != null) {
            // The label joins the two tags; for example, sequence "sol1" and step "s1" give
            // "sol1/s1". The last argument is false when the sequence has no study, and the
            // study's isGenConv flag otherwise.
            return new AdaptiveMatrixAssembler(xmesh, p1, p2, sequence.tag() + "/" + feature.tag(),
                         sequence.getStudy() == null?false:sequence.getStudy().isGenConv());
        } else {
            return new DefaultMatrixAssembler(xmesh, p1, p2, sequence.tag() + "/" + feature.tag(),
                         sequence.getStudy() == null?false:sequence.getStudy().isGenConv());
        }
    }

    @Override
    protected void afterSolve(NativeArgs nargs) {
        // Parametric info is added to the sequence before any refined solution is stored.
        final SolverFeature parametric = SolverAdaptionUtils.findParametric(feature);
        if (parametric != null) {
            SolverAdaptionUtils.addParametricInfo(parametric, sequence);
        }
        final SolverFeature adapt = SolverAdaptionUtils.findAdaption(feature);
        if (adapt != null && adapt.getString("geomnum") != null) {
            // After the store, solution and xmesh are re-read from the sequence, so these fields
            // hold what the sequence has once the refined solution is in place.
            SolverAdaptionUtils.storeRefinedSolution(sequence, feature, adapt, solution, nargs);
            solution = sequence.getSolution();
            xmesh = sequence.getXmesh();
        }
    }
}
