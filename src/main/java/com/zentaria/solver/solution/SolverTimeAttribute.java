/*
 * Defines a time-dependent solver attribute node. It wires event handlers between itself, its
 * sequence and a controlling study step, and creates default child operations when it is created.
 * getProps first runs every child operation against the run state, then writes absolute
 * tolerances, callback settings and time-stepping settings into the primary native property
 * builder. It ends by handing that builder to the property set together with the list of keys
 * already handled. Children run first so that any callback levels they set exist before this node
 * appends its own.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntityList;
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
import com.zentaria.nativeutil.params.ParamDatabase;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.annotations.VariableNameCheck;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;

import org.eclipse.emf.ecore.EObject;

public class SolverTimeAttribute extends SolverStandardAttributeNode
{

	/**
	 * Uses six property groups; unlike SolverTime, LogOutput is not included.
	 */
	public SolverTimeAttribute(String name)
	{
		super(name, new AbstractSolverProps[]{ 
				SolverPropertyGroups.TransientGeneral.getInstance(), 
				SolverPropertyGroups.AbsoluteTolerance.getInstance(),
				SolverPropertyGroups.TimeStepping.getInstance(), 
				SolverPropertyGroups.ResultsWhileSolving.getInstance(), 
				SolverPropertyGroups.TimeOutput.getInstance(),
				SolverPropertyGroups.AdvancedSettings.getInstance() 
			});
	}
	
	/**
	 * First refreshes the field-selection check's entity list and the control reference check. It
	 * then listens for any list change and any activation change in the sequence's features, for
	 * changes of "control" through StudyControlHandler, and for any property change through
	 * SolverControlSync.
	 */
	@Override
	public void addEventHandlers(ModelEventManager emgr, SolverSequence seq, SolverFeature solFeat)
	{
		Property p = this.getPropSet().getFromAllProperty("fieldselection");
		VariableNameCheck check = (VariableNameCheck)p.getCheck();
		check.updateEntityList(solFeat, p);

		PropertyHandle cprop = (PropertyHandle)this.getPropSet().getFromAllProperty("control");
		((StudyStepReference)cprop.getExternalCheck()).onPropertyChanged(solFeat, cprop);
		emgr.addListEventHandler((ModelEntityList)seq.feature(), LIST_EVENT_TYPES.ANY, solFeat, (FeatureUpdateHandler.getInstance()).getEvent().toString(), false);
		emgr.addEntityEventHandler((ModelEntityList)seq.feature(), ENTITY_EVENT_TYPES.ACTIVE , solFeat, (FeatureUpdateHandler.getInstance()).getEvent().toString(), false);
		emgr.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "control", solFeat, (StudyControlHandler.getInstance()).getEvent().toString(), false);
		emgr.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.ANYPROPERTY, solFeat, (SolverControlSync.getInstance()).getEvent().toString(), false);
		// When control is not "user" and refers to a StudyFeature, SolverControlSync is also
		// registered on that study's properties. Any other referenced object gets no extra
		// handler.
		if (!("user".equals(solFeat.getString("control")))) 
		{
			EObject studyEntity = solFeat.getReference("control");
			if (studyEntity instanceof StudyFeature) 
			{
				emgr.addPropertyEventHandler((StudyFeature)studyEntity, PROPERTY_EVENT_TYPES.ANYPROPERTY,
						solFeat, (SolverControlSync.getInstance()).getEvent().toString(), false);
			}
		}
	}

	/**
	 * Clears the control reference through handleRemove, then creates the direct, coup and adv
	 * child operations in that order.
	 */
	@Override
	public void postCreateInit(SolverSequence sol, SolverFeature solFeat)
	{
		PropertyHandle cprop = (PropertyHandle)this.getPropSet().getFromAllProperty("control");
		((StudyStepReference)cprop.getExternalCheck()).handleRemove(solFeat, cprop.getName());
		solFeat.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(), SolverOperationID.ID.DIRECT.getPrimaryName());
		solFeat.feature().create(SolverOperationID.ID.COUP.getDefaultOpCode(), SolverOperationID.ID.COUP.getPrimaryName());
		solFeat.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(), SolverOperationID.ID.ADV.getPrimaryName());
	}

	@Override
	public String[] getAllowedSubOperations()
	{
		return SolverOperationID.timeStopSolverNames;
	}

	@Override
	public void getProps(SolverRunState srs)
	{
		NativePropBuilder nativeprops = srs.getPrimaryResult();
		ISolverPropCollector[] collectors = new ISolverPropCollector[]{srs};

		// Each child executes with the run state as its only collector before this node writes
		// anything, so children's settings are already in nativeprops.
		for (PropFeature pf : feature.feature()) 
			((SolverOperation)pf.getOperation()).execute(sequence, (SolverFeature)pf, collectors);
		
		ArrayList<String> handledProps = new ArrayList<String>();

		// handledProps is passed to toProp at the end; it collects the keys this method writes or
		// derives itself.
		handledProps.add("atol");
		handledProps.add("atolmethod");
		handledProps.add("atoludot");
		handledProps.add("atolglobal");
		handledProps.add("atolglobalmethod");
		handledProps.add("fieldnameselection");
		handledProps.add("solfileblock");
		handledProps.add("message");
		handledProps.add("control");
		
		FlStringList atolglobalmethodlst = new FlStringList();
		FlStringList atollst = new FlStringList();
		FlStringList atoludotlst = new FlStringList();
		
		// Fills three parallel lists from the global tolerance and method, the allowed
		// field-selection values and the default tolerance. These lists become the atol, atoludot
		// and atolmethod arrays.
		SolverAdaptionUtils.collectTolerances(this.feature, this.feature.getDouble("atolglobal"), this.feature.getString("atolglobalmethod"), propSet.getProperty("fieldselection").getCheck().getAllowedValues(), SolverPropertyGroups.AbsoluteTolerance.defaultTolerance, 
				atolglobalmethodlst, atollst, atoludotlst);
		nativeprops.set("atol", atollst.toStringArray());
		nativeprops.set("atoludot", atoludotlst.toStringArray());
		nativeprops.set("atolmethod", atolglobalmethodlst.toStringArray());
		// Defaults to false so that no callback is set when plotting and probes are off; as in
		// SolverAdaptionUtils.addCallbackInfo, isSet below is true only when a level is already set.
		nativeprops.setFlag("callblevel", false);
		nativeprops.setFlag("callbtag", false);
		// Probes count when probesel is "all" and the model has at least one active probe, or when
		// it is "manual" with a non-empty probes array.
		boolean hasProbes = false;
		if ((this.feature.getString("probesel")).equals("all") && this.feature.getModel().probe().getActiveList().size()>0)
			hasProbes=true;
		if (this.feature.getString("probesel").equals("manual") && this.feature.getStringArray("probes").length > 0)
			hasProbes=true;
		// If no level was set yet, single-entry level and tag arrays plus a callback string are
		// written. Otherwise "time" and this tag are appended, keeping the two arrays aligned; for
		// example ["a"] and ["t1"] become ["a","time"] and ["t1", this tag].
		if ( (this.feature.getString("plot")).equals("on") ||  hasProbes) {
			if (!nativeprops.isSet("callblevel"))
			{
				nativeprops.set("callblevel", new String[]{"time"});
				nativeprops.set("callbtag", new String[]{ this.feature.tag()});
				nativeprops.set("callback", "any_nonempty_string");
			}
			else
			{
				FlStringList values = new FlStringList(nativeprops.getArray("callblevel"));
				FlStringList tag = new FlStringList(nativeprops.getArray("callbtag"));
				values.append("time");
				tag.append(this.feature.tag());
				nativeprops.set("callblevel", values.toStringArray());
				nativeprops.set("callbtag", tag.toStringArray());
			}
			// This reads as (hasProbes && probefreq tsteps) || (plot on && plotfreq tsteps). A tsteps plot
			// frequency with plotting on therefore forces callbacks every step even when no probes are active.
			if (hasProbes && this.feature.getString("probefreq").equals("tsteps") || (this.feature.getString("plot")).equals("on") && (this.feature.getString("plotfreq")).equals("tsteps"))
				nativeprops.set("callbfreq", "tsteps");
			else
				nativeprops.set("callbfreq", "tout");
		}

		// Plot and probe keys are consumed by the callback logic above, so they are marked handled
		// whether or not a callback was set.
		handledProps.add("plotfreq");
		handledProps.add("plot");
		handledProps.add("plotgroup");
		handledProps.add("probes");
		handledProps.add("probesel");
		handledProps.add("probefreq");

		// These are the same time keys SolverTime.addTimeProps marks handled.
		handledProps.add("initialstepbdf");
		handledProps.add("initialstepbdfactive");
		handledProps.add("initialstepgenalpha");
		handledProps.add("initialstepgenalphaactive");
		handledProps.add("maxstepbdf");
		handledProps.add("maxstepbdfactive");
		handledProps.add("maxstepgenalpha");
		handledProps.add("maxstepgenalphaactive");
		handledProps.add("minorder");
		handledProps.add("timemethod");
		handledProps.add("timestepgenalpha");
		handledProps.add("tstepsbdf");
		handledProps.add("tstepsgenalpha");
		

		// An active FullyCoupled or Segregated subnode supplies the nonlinear solver
		boolean automaticNlSolver = true;
		for (PropFeature pf : this.feature.feature()) {
			SolverFeature sub = (SolverFeature)pf;
			String operationID = sub.getOperationID();
			if ( (operationID.equals("FullyCoupled") && sub.isActive()) 
				|| (operationID.equals("Segregated") && sub.isActive()) ) 
				automaticNlSolver = false;
		}
		
		// Translates the BDF settings the same way as SolverTime.addTimeProps, including the
		// toggled steps and setting nlsolver to automatic only without a FullyCoupled or
		// Segregated child.
		if (this.feature.getString("timemethod").equals("bdf"))
		{	
			nativeprops.set("odesolver", "bdf_ida");
			nativeprops.set("tsteps", this.feature.getString("tstepsbdf"));
			if (this.feature.getBoolean("initialstepbdfactive"))
				nativeprops.set("initialstep", this.feature.getDouble("initialstepbdf"));
			if (this.feature.getBoolean("maxstepbdfactive"))
				nativeprops.set("maxstep", this.feature.getDouble("maxstepbdf"));
			nativeprops.set("minorder", this.feature.getInt("minorder"));
			if (automaticNlSolver) {
				handledProps.add("nlsolver");
				nativeprops.set("nlsolver", "automatic");
			}
		}
		else if (this.feature.getString("timemethod").equals("genalpha"))
		{
			// Throws before any genalpha setting is written when no active FullyCoupled or
			// Segregated child exists.
			if (automaticNlSolver)
				throw new FlException("Time_stepping_method_Generalized_Alpha_requires_either_FullyCoupled_or_Segregated");
			nativeprops.set("odesolver", "genalpha");
			nativeprops.set("tsteps", this.feature.getString("tstepsgenalpha"));
			if (this.feature.getString("tstepsgenalpha").equals("manual"))
			{
				String expr = this.feature.getString("timestepgenalpha");
				try {
					String[] expressions = null;
					// Splits on single spaces only when a space occurs after position 0; for
					// example "0.1 0.2" gives two expressions.
					if (expr.indexOf(" ")>0)
					{
						expressions = expr.split(" ");
					} else {
						expressions = new String[]{ this.feature.getString("timestepgenalpha")};
					}
					ParamDatabase pd = this.getPropSet().getFromAllProperty("timestepgenalpha").getParamDatabase();
					if (pd!=null) {
						expressions = pd.resolve(null, expressions);
					}
					DoubleList dl = new DoubleList();
					for (String e : expressions) {
						dl.add(ParseUtil.parseValue(e, "timstepgenalpha", propSet.getUnitConverter()));
					}
					nativeprops.set("timestep", dl.toArray());
				} catch (FlException fle) {
					nativeprops.set("timestep", this.feature.getString("timestepgenalpha") );
				}
			}
			else 
			{
				if (this.feature.getBoolean("initialstepgenalphaactive"))
					nativeprops.set("initialstep", this.feature.getDouble("initialstepgenalpha"));
				if (this.feature.getBoolean("maxstepgenalphaactive"))
					nativeprops.set("maxstep", this.feature.getDouble("maxstepgenalpha"));
			}
		}
		else if (this.feature.getString("timemethod").equals("init"))
		{
			// Here, unlike the BDF branch, nlsolver is neither set nor marked handled.
			nativeprops.set("tsteps", "init");
		}

		// Runs last, so the handled list is complete and all explicit settings are already in
		// nativeprops.
		this.propSet.toProp(nativeprops, handledProps);
	}
	
	public String getDescription() {
		return "Time_dependent_solver";
	}
}
