/*
 * Shared behavior of time-dependent solver operations: it wires model event listeners for a solver
 * feature, creates three sub-operations (the DIRECT, COUP and ADV ids) after creation, and builds
 * the native property set for a solve. runSolve hands the solve to an active time-adaption or
 * auto-remesh operation when one is found, and otherwise to the base class. addProp lets each
 * child feature contribute first, then writes tolerances, callback settings and subclass time
 * properties, and copies the listed local properties last. A time list given to setContinueTList
 * is used by the next addProp call only, and afterSolve records the stored time and parameter
 * values in the sequence's solution info.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.assembly.MatrixAssembler;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.annotations.VariableNameCheck;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.solver.solution.SolverPropertyGroups.AbsoluteTolerance;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

public abstract class SolverTimeBase extends SolverBase
{
    /**
     * True only while onRegisterParameters has defined the model parameter t itself, so
     * onUnregisterParameters removes t only when this object added it.
     */
    private boolean timeParamSet = false;
    /**
     * Time list given through setContinueTList; addProp uses it once and resets it to null, so it
     * affects only the next property build.
     */
    private double[] continueTList = null;

    public SolverTimeBase(String id, AbstractSolverProps[] propGroups)
    {
        super(id, propGroups);
    }

    @Override
    public void addEventHandlers(ModelEventManager manager, SolverSequence seq, SolverFeature feat)
    {
        LIST_EVENT_TYPES listevents = LIST_EVENT_TYPES.ANY;
        ENTITY_EVENT_TYPES entevents = ENTITY_EVENT_TYPES.ACTIVE;
        PROPERTY_EVENT_TYPES propevents;

        // Add Fieldselection check
        Property p = this.getPropSet().getFromAllProperty("fieldselection");
        // addProp later reads this check's allowed values when collecting per-field tolerances.
        VariableNameCheck check = (VariableNameCheck)p.getCheck();
        check.updateEntityList(feat,p);

        // Register the control property's external check
        PropertyHandle controlprop = (PropertyHandle)this.getPropSet().getFromAllProperty("control");
        ((StudyStepReference)controlprop.getExternalCheck()).onPropertyChanged(feat, controlprop);

        // The list handler (any list event) and the entity handler (active-state events) on the
        // sequence's feature list both route the FeatureUpdateHandler event to this feature.
        manager.addListEventHandler(
            (ModelEntityList)seq.feature(),
            listevents,
            feat,
            FeatureUpdateHandler.getInstance().getEvent().toString(),
            false
        );

        manager.addEntityEventHandler(
            (ModelEntityList)seq.feature(),
            entevents,
            feat,
            FeatureUpdateHandler.getInstance().getEvent().toString(),
            false
        );

        propevents = PROPERTY_EVENT_TYPES.PROPERTY;
        manager.addPropertyEventHandler(
            feat,
            propevents,
            "control", // react when the control property is modified
            feat,
            StudyControlHandler.getInstance().getEvent().toString(),
            false
        );

        // ANYPROPERTY stays in propevents and is reused below, so the referenced study feature is
        // watched for changes to any of its properties, not only control.
        propevents = PROPERTY_EVENT_TYPES.ANYPROPERTY;
        manager.addPropertyEventHandler(feat,propevents,feat, SolverControlSync.getInstance().getEvent().toString(), false);

        // Register for events from the referenced study feature
        if(!"user".equals(feat.getString("control")))
        {
            // The control reference is followed only when control is not "user", and a listener is
            // added only if it is a StudyFeature; null or any other object is skipped.
            EObject ref = feat.getReference("control");
            if(ref instanceof StudyFeature)
            {
                manager.addPropertyEventHandler((StudyFeature) ref,propevents,feat,SolverControlSync.getInstance().getEvent().toString(), false);
            }
        }
    }

    @Override
    public void postCreateInit(SolverSequence seq, SolverFeature feat)
    {
        // Let the control property's check handle the removal
        PropertyHandle controlProp = (PropertyHandle)this.getPropSet().getFromAllProperty("control");
        ((StudyStepReference)controlProp.getExternalCheck()).handleRemove(feat,controlProp.getName());

        // Create sub-operations
        feat.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(),SolverOperationID.ID.DIRECT.getPrimaryName());
        feat.feature().create(SolverOperationID.ID.COUP.getDefaultOpCode(),SolverOperationID.ID.COUP.getPrimaryName());
        feat.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(),SolverOperationID.ID.ADV.getPrimaryName());
    }


    @Override
    public String[] getAllowedSubOperations()
    {
        return SolverOperationID.timeSolverNames;
    }

    @Override
    protected MatrixAssemblerBase createAssembler(Xmesh xmesh, NativePropBuilder solverProps , NativePropBuilder results) {
        // The assembler name joins the sequence and feature tags with a slash, e.g. tags s1 and t1
        // give "s1/t1"; the last argument is false when the sequence has no study.
        return new MatrixAssembler(xmesh,solverProps, results, sequence.tag() + "/" + feature.tag(),
                            sequence.getStudy() == null ? false : sequence.getStudy().isGenConv());
    }

    @Override
    protected void runSolve(SolverRunState outerIn,
                            SolverRunState currentOut,
                            SavePoint outerOut,
                            XMeshNative mesh)
    {
        // Input is checked once here, before one of the three solve paths is chosen.
        this.checkSolverInput(currentOut);

        SolverFeature adapFeature = SolverAdaptionUtils.findTimeAdaption(this.feature);
        SolverFeature autoRemeshFeature = SolverAdaptionUtils.findAutoRemesh(this.feature);

        // Time adaption takes precedence over auto remeshing: it is used only when active and its
        // timeadapgeom reference is set, otherwise an active auto-remesh feature handles the
        // solve.
        if((adapFeature != null) && adapFeature.isActive() && (adapFeature.getReference("timeadapgeom") != null))
            {
            // Solve using Adaption solve(..)
            SolverTAdaption adapfeat = (SolverTAdaption)adapFeature.getOperation();
            adapfeat.solveAdaption(this.sequence, adapFeature, this.feature, outerIn, currentOut, outerOut, mesh);
        }
        else if((autoRemeshFeature != null) && autoRemeshFeature.isActive())
        {
            SolverAutoRemesh autoRemeshFeat = (SolverAutoRemesh)autoRemeshFeature.getOperation();
            autoRemeshFeat.solveRemesh(this.sequence, autoRemeshFeature,this.feature,outerIn,currentOut,outerOut,mesh);
        }
        else// If neither time adaption nor automatic remeshing is active use the default super.runSolve(..)
        {
            super.runSolve(outerIn,currentOut,outerOut,mesh);
        }
    }


    @Override
    protected void addProp(SolverRunState out)
    {
        NativePropBuilder prop = out.getPrimaryResult();

        Iterator iter;
        PropFeature pf;

        // The run state itself is the single property collector, so every child operation writes
        // into the same state whose primary result is prop.
        ISolverPropCollector[] propVec = new ISolverPropCollector[]{out};

        // Each child of this feature is cast to PropFeature and its operation executed in
        // iteration order; the casts require every child to be a PropFeature whose operation is a
        // SolverOperation.
        iter = this.feature.feature().iterator();
        while(iter.hasNext())
        {
            pf = (PropFeature)iter.next();
            SolverOperation operation = (SolverOperation)pf.getOperation();
            operation.execute(this.sequence, (SolverFeature)pf, propVec);
        }

        // Local properties
        ArrayList<String> localProps = new ArrayList<String>();

        // Time list to solve for
        if(continueTList != null)
        {
            // Use cached TList
            localProps.add("tlist");
            // The cached time list is written as tlist with keepsol on; clearing the cache
            // afterwards means later calls skip this branch until setContinueTList is called
            // again.
            prop.setValue("tlist",continueTList);
            prop.setValue("keepsol","on");

            continueTList = null;
        }

        // Tolerances
        localProps.add("atol");
        localProps.add("atolmethod");
        localProps.add("atoludot");
        localProps.add("atolglobal");
        localProps.add("atolglobalmethod");
        localProps.add("fieldnameselection");
        localProps.add("solfileblock");
        localProps.add("message");
        localProps.add("control");
        
        FlStringList methodcopy = new FlStringList();
        FlStringList atolcopy = new FlStringList();
        FlStringList atolucopy = new FlStringList();
        // The three lists are filled from the global tolerance and method, the field names allowed
        // by fieldselection and the default tolerance, then written as the atol, atoludot and
        // atolmethod arrays.
        SolverAdaptionUtils.collectTolerances(this.feature,this.feature.getDouble("atolglobal"),this.feature.getString("atolglobalmethod"),
            this.propSet.getProperty("fieldselection").getCheck().getAllowedValues(),
            AbsoluteTolerance.defaultTolerance,
            methodcopy,atolcopy,atolucopy);
        prop.setValue("atol",atolcopy.toArray());
        prop.setValue("atoludot",atolucopy.toArray());

        prop.setValue("atolmethod",methodcopy.toArray());

        // Time results while solving (and Probes)
        boolean hasProbes = (this.feature.getString("probesel").equals("all") && this.feature.getModel().probe().getActiveList().size() > 0) ||
	        (this.feature.getString("probesel").equals("manual") && this.feature.getStringArray("probes").length > 0);

        // Probes count when probesel is "all" and the model has at least one active probe, or when
        // it is "manual" with a nonempty probes list; either probes or plot "on" turns on callback
        // info.
        if(this.feature.getString("plot").equals("on")||hasProbes)
        {
            SolverAdaptionUtils.addCallbackInfo(this.feature,prop);

            // callbfreq is "tsteps" if any enabled source asks for steps, otherwise "tout"; e.g.
            // plot on with plotfreq "tout" plus probes with probefreq "tsteps" gives "tsteps".
            if((hasProbes && this.feature.getString("probefreq").equals("tsteps")) || (this.feature.getString("plot").equals("on") && this.feature.getString("plotfreq").equals("tsteps")))
            {
                prop.setValue("callbfreq","tsteps");
            }
            else
            {
                prop.setValue("callbfreq","tout");
            }
        }

        localProps.add("plotfreq");
        localProps.add("plot");
        localProps.add("plotgroup");

        // Probes
        localProps.add("probes");
        localProps.add("probesel");
        localProps.add("probefreq");

        // Add any time-related properties
        this.addTimeProps(prop, localProps);

        // Copy the properties to prop
        propSet.toProp(prop,localProps);
    }


    @Override
    protected void onRegisterParameters(SolverFeature feature) throws FlException
    {
        // Set parameter t to the first entry of tlist
        double[] tList = feature.getDoubleArray("tlist");

        // t is set only when tlist is nonempty and the feature does not already reference a
        // variable t; e.g. tlist {0, 0.1, 1} sets t to "0.0" through String.valueOf.
        if(tList.length > 0 && !referencesVariable(feature, "t"))
        {
            feature.getModel().param().set("t", String.valueOf(tList[0]));

            timeParamSet = true;
        }
        else
            timeParamSet = false;
    }


    @Override
    protected void onUnregisterParameters(SolverFeature feature) throws FlException
    {
        // timeParamSet is cleared in every case so a second unregister call does nothing.
        if(timeParamSet)
        {
            feature.getModel().param().remove("t");
        }

        timeParamSet = false;
    }


    /**
     * Subclasses write their solver-specific values into prop and append the property names that
     * addProp then copies from the property set.
     */
    abstract void addTimeProps(NativePropBuilder prop, ArrayList<String> localProps);


    @Override
    public void setContinueTList(double[] tList)
    {
        continueTList = tList;
    }

    
    @Override
    protected void afterSolve(NativeArgs stored)
    {	
        // Check for time_adaption
        SolverFeature feat = SolverAdaptionUtils.findTimeAdaption(this.feature);

        // With a time-adaption feature whose timeadapgeom is set, or an auto-remesh feature whose
        // autoremeshgeom is set, the solution and xmesh fields are taken from the sequence instead
        // of being kept as they were.
        if((feat != null) && (feat.getString("timeadapgeom") != null))
        {
            // Grab solution and xmesh from the sequence
            solution = this.sequence.getSolution();
            xmesh = this.sequence.getXmesh();
        }
        // Possibly an automatic remesh. Grab xmesh from sequence.
        SolverFeature remeshFeat = SolverAdaptionUtils.findAutoRemesh(this.feature);
        if((remeshFeat!=null) && (remeshFeat.getString("autoremeshgeom") != null))
        {
            solution = this.sequence.getSolution();
            xmesh = this.sequence.getXmesh();
        }



        // Check if we are in parametric mode
        feat = SolverAdaptionUtils.findParametric(this.feature);

        // The parameter block is interleaved per stored step as t then each parameter; with two
        // parameter names and 12 values tListNum is 4 and entries 0, 3, 6 and 9 become t, while
        // integer division drops any trailing partial group.
        if(feat != null)
        {
            // Get parameter names
            String[] pnames = feat.getStringArray("pname");

            // Paramater solution block
            double[] paramSol = this.sequence.getSolution().getParameterValues();

            // Number of stored entries per value (t and each parameter)
            int tListNum = paramSol.length/(pnames.length + 1);

            // Get time,param values
            double[][] tVals = new double[pnames.length + 1][tListNum];

            int blockIdx = 0;
            for(int tListIdx = 0; tListIdx < tListNum; ++tListIdx)
            {
                for(int i = 0; i < pnames.length + 1; ++i)
                {
                    tVals[i][tListIdx] = paramSol[blockIdx++];
                }
            }

            // Time goes in as the main list, each parameter through addToLoop under its own name,
            // and the info is marked not native-full.
            sequence.getSolutioninfo().add("t", tVals[0]);
            for(int i = 1; i < pnames.length+1; ++i)
            {
                sequence.getSolutioninfo().addToLoop(pnames[i - 1],tVals[i]);
            }

            sequence.getSolutioninfo().setNativeFull(false);
        }
        else if(this.feature.hasProperty("tout") && !this.feature.getString("tout").equals("tlist"))
        {
            // tout is not tlist

            sequence.getSolutioninfo().setNativeFull(false);

            // When tout is set to something other than tlist, the requested tlist is still
            // recorded as t but the info is marked not native-full.
            double[] tList = feature.getDoubleArray("tlist");

            sequence.getSolutioninfo().add("t", tList);
        }
        else  // tout = tlist
        {
            double[] tList= feature.getDoubleArray("tlist");

            sequence.getSolutioninfo().add("t", tList);

            // Only when tout equals tlist, or the feature has no tout property, is the solution
            // info marked native-full.
            sequence.getSolutioninfo().setNativeFull(true);
        }
    }
}
