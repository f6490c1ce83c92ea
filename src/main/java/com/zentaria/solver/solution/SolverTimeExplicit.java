/*
 * Builds an explicit Runge-Kutta time-stepping solver operation and turns its settings into native
 * properties for a run. Static property groups register the user-facing settings, and the
 * constructor combines them with shared result and log groups. addProp takes the linear solver
 * choice and runs the non-linear child operations. It then picks the callback frequency from the
 * plot and probe settings and calls addTimeProps to parse the step list before propSet.toProp
 * writes the rest. addEventHandlers wires model events for the control and linsolver properties
 * and for changes to the sequence. postCreateInit seeds two child operations.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.params.ParamDatabase;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.IntChoiceOptions;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.UnitValidator;
import com.zentaria.nativeutil.properties.ValueListProp;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.FeatureReferenceCheck;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.LinSolverChangeHandler;
import com.zentaria.solver.events.RkLinSolverChangeHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

public class SolverTimeExplicit extends SolverTimeBase {

	private static class GeneralSolverProps extends AbstractSolverProps {
		
		/**
		 * Created eagerly when the class loads, so every SolverTimeExplicit instance shares this
		 * one group object; per-feature properties come only from addProps.
		 */
		private static GeneralSolverProps instance = new GeneralSolverProps();
		
		private GeneralSolverProps() {
			super("general", "General");
		}
		
		public static GeneralSolverProps getInstance() {
			return instance;
		}
		
		@Override
		protected void addProps(PropertyRegistry p, PropFeature feat) {
			
			p.registerProp(SolverProperties.userDefinedControlGroup(feat, 
					new String[]{SolverType.Transient.name()}, null));
			
			// The same condition object is applied to both the time list and the relative
			// tolerance, so the two share one visibility rule.
			PropAnnotationInfo.Condition visCond = SolverProperties.notUserControlCondition(feat);

			UnitValidator timeUnit = new UnitValidator(
					PhysicalQuantityID.TIME.dimension(), p.getUnitConverter(), feat);
			// The default list runs from 0 to 1 in steps of 0.1, is checked against the time
			// dimension through the registry's unit converter, and cannot be edited directly.
			ValueListProp lp = new ValueListProp("tlist", "Times", "range(0,0.1,1)", timeUnit);
			lp.setEditable(false);
			SolverProperties.applyVisibilityCondition(lp, visCond);
			p.registerProp(lp);

			// Kept as a string, so it may hold one expression or several separated by spaces;
			// addTimeProps parses it into numbers.
			p.registerProp(new ChoiceProp("rktimestep", "Time_step", "1.e-3"));

			ChoiceOptions odeOpts = new ChoiceOptions(new String[]{"erk"}, 
					new String[]{"Runge-Kutta"});
			p.registerProp(new ChoiceProp("odesolver", "Method", "erk", odeOpts));

			IntChoiceOptions erkOrderOpts = new IntChoiceOptions(new int[]{1,2,3,4}, 
					new String[]{"#1", "#2", "#3", "#4"});
			p.registerProp(new IntegerProp("erkorder", "Order", 4, erkOrderOpts));

			ChoiceOptions linOpts = new ChoiceOptions(new String[]{"lumped"}, 
					new String[]{"Lumped"});
			ChoiceProp linsolver = new ChoiceProp("linsolver", "Linear_solver", "lumped", linOpts);
			// The linsolver handle prefers a reference to another feature, checked against the
			// linear solver operation names; when no reference applies it falls back to the plain
			// "lumped" choice, which addProp tests for by string.
			FeatureReferenceCheck frc = new FeatureReferenceCheck(feat, 
					SolverOperationID.listAttributeLinNames(),
					feat.getFeature());
			ReferenceProperty lsref = new ReferenceProperty("linsolver", "Linear_solver", frc);
			PropertyHandle pr = new PropertyHandle(lsref);
			pr.setFallbackProp(linsolver);
			p.registerProp(pr);
			
			// The range only sets a lower bound of 0.0.
			DoubleProp rtol = new DoubleProp("rtol", "Relative_tolerance", 0.01, new DoubleRange(0.0));
			SolverProperties.applyVisibilityCondition(rtol, visCond);
			p.registerProp(rtol);
		}
		
	}

	public static class OutputSolverProps extends AbstractSolverProps {
		private static OutputSolverProps instance = new OutputSolverProps();
		
		private OutputSolverProps() {
			super("output", "Output");
			defaultExpanded = false;
		}
		
		public static OutputSolverProps getInstance() {
			return instance;
		}
		
		@Override
		public void addProps(PropertyRegistry p, PropFeature feat) {
			p.registerProp(new ChoiceProp("tout", "Times_to_store", "tlist", 
				new ChoiceOptions(new String[]{"tlist", "tsteps"}, new String[]{"Specified_times", "Steps_taken_by_solver"})));
			p.registerProp(new BooleanProp("storeudot", "Store_time-derivatives", true));
			p.registerProp(new BooleanProp("solfile", "Store_solution_out-of-core", true));
		}
		
		@Override
		protected void addExtraProps(PropertyRegistry p, PropFeature feat) {
			// Block size defaults to 16 MB with a minimum of 1.
			p.registerProp(new IntegerProp("solfileblock", "Max_size_of_solution_block_(MB)", 16,
							new IntRange(1)));
		}
	}

	public SolverTimeExplicit(String name) {
		// The order of this array is the order in which the four property groups are passed to the
		// base class.
		super(name, new AbstractSolverProps[]{
				GeneralSolverProps.getInstance(), 
				SolverPropertyGroups.ResultsWhileSolving.getInstance(),
				OutputSolverProps.getInstance(), 
				SolverPropertyGroups.LogOutput.getInstance()});
	}
	
	public String getDescription() {
		return "Time_explicit_solver";
	}
	
	@Override
	public String[] getAllowedSubOperations() {
		return SolverOperationID.timeParamLinearNames;
	}
	
	@Override
	public void addEventHandlers(ModelEventManager m, SolverSequence ss, SolverFeature feat) {
	
		// Calling onPropertyChanged before any handler exists syncs the study step reference with
		// the control value already stored. The casts require "control" to be a PropertyHandle
		// whose external check is a StudyStepReference.
		PropertyHandle control = (PropertyHandle)getPropSet().getFromAllProperty("control");
		StudyStepReference ssr = (StudyStepReference)control.getExternalCheck();
		ssr.onPropertyChanged(feat, control);
		
		m.addListEventHandler((ModelEntityList)ss.feature(), LIST_EVENT_TYPES.ANY, 
				feat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
		
		m.addEntityEventHandler((ModelEntityList)ss.feature(), ENTITY_EVENT_TYPES.ACTIVE, 
				feat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);

		m.addPropertyEventHandler(
				feat, PROPERTY_EVENT_TYPES.PROPERTY, "control", 
				feat, StudyControlHandler.getInstance().getEvent().toString(), false);
		m.addPropertyEventHandler(
				feat, PROPERTY_EVENT_TYPES.ANYPROPERTY,
				feat, SolverControlSync.getInstance().getEvent().toString(), false);
		// When control names something other than "user", changes to any property of the
		// referenced study feature also trigger SolverControlSync; a reference that is not a
		// StudyFeature gets no extra handler.
		if (!"user".equals(feat.getString("control"))) {
			EObject sourceObj = feat.getReference("control");
			if (sourceObj instanceof StudyFeature)
				m.addPropertyEventHandler((StudyFeature)sourceObj, PROPERTY_EVENT_TYPES.ANYPROPERTY,
						feat, SolverControlSync.getInstance().getEvent().toString(), false);
		}

		// Two separate handlers are registered for the same linsolver property, the
		// Runge-Kutta-specific one first.
		m.addPropertyEventHandler(
				feat, PROPERTY_EVENT_TYPES.PROPERTY, "linsolver", 
				feat, RkLinSolverChangeHandler.getInstance().getEvent().toString(), false);
		m.addPropertyEventHandler(
				feat, PROPERTY_EVENT_TYPES.PROPERTY, "linsolver", 
				feat, LinSolverChangeHandler.getInstance().getEvent().toString(), false);
	}
	
	@Override
	public void postCreateInit(SolverSequence ss, SolverFeature feat) {
		// Each new explicit solver gets two child operations, created from the DIRECT and ADV ids
		// with their default op codes and primary names.
		feat.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(), SolverOperationID.ID.DIRECT.getPrimaryName());
		feat.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(), SolverOperationID.ID.ADV.getPrimaryName());
	}
	
	@Override
	protected void addProp(SolverRunState data) {
		NativePropBuilder props = data.getPrimaryResult();

		// Add linear solver props
		if (feature.getString("linsolver").equals("lumped")) {
			// Anything other than "lumped" is treated as a reference to a linear solver feature,
			// whose operation writes its own properties into data.
			props.set("linsolver", "lumped");
		} else {
			SolverFeature linearFeat =
				(SolverFeature)feature.getReference("linsolver");
			SolverLinear lin =
				(SolverLinear)linearFeat.getOperation();
			lin.getProps(sequence, linearFeat, data);
		}

		// Add sub solver props
		ISolverPropCollector[] col = new ISolverPropCollector[]{data};
		// Direct and Iterative children are skipped, so linear solver settings reach data only
		// through the linsolver branch above; every other child operation writes into the same
		// collector.
		Iterator i = feature.feature().iterator();
		while (i.hasNext()) {
			PropFeature node = (PropFeature) i.next();
			if (node.getOperationID().equals("Direct") ||
					node.getOperationID().equals("Iterative")) {
				continue;
			}
			SolverOperation op = (SolverOperation) node.getOperation();
			op.execute(sequence, (SolverFeature)node, col);
		}

		ArrayList<String> extra = new ArrayList<String>();
		extra.add("solfileblock");
		extra.add("message");
		extra.add("linsolver");
		extra.add("linsolveruse");
		extra.add("linsolverhide");
		extra.add("control");
		extra.add("tdescr");
		// Because && binds tighter than ||, probes count as active either when probesel is "all"
		// and the model has at least one active probe, or when probesel is "manual" and the probes
		// array is non-empty.
		final boolean probeActive = feature.getString("probesel").equals("all") &&
									feature.getModel().probe().getActiveList().size() > 0 ||
									feature.getString("probesel").equals("manual") &&
									feature.getStringArray("probes").length > 0;
		if (feature.getString("plot").equals("on") || probeActive) {
			SolverAdaptionUtils.addCallbackInfo(feature, props);
			// If an active source asks for "tsteps", the callback fires every solver step;
			// otherwise it fires at output times. Example: with plot on, plotfreq "tsteps" and no
			// active probes, the second negated test is false, so callbfreq becomes "tsteps".
			if (!(probeActive && feature.getString("probefreq").equals("tsteps")) &&
					!(feature.getString("plot").equals("on") && feature.getString("plotfreq").equals("tsteps")) ) {
				props.set("callbfreq", "tout");
			} else {
				props.set("callbfreq", "tsteps");
			}
		}
		
		extra.add("plotfreq");
		extra.add("plot");
		extra.add("plotgroup");
		extra.add("probes");
		extra.add("probesel");
		extra.add("probefreq");	
		addTimeProps(props, extra);
		
		// Runs last so that the names added by addTimeProps are in the list passed to toProp.
		propSet.toProp(props, extra);
	}
	
	@Override
	protected void addTimeProps(NativePropBuilder props, ArrayList<String> extra) {
		extra.add("rktimestep");
		extra.add("tdescr");
		String expr = feature.getString("rktimestep");
		try {
			String[] rktime = null;
			// A space only acts as a separator when it is not the first character. For example,
			// "1e-3 2e-3" splits into two entries, while " 1e-3" stays a single entry.
			if (expr.indexOf(" ") > 0) {
				rktime = expr.split(" ");
			} else {
				rktime = new String[]{feature.getString("rktimestep")};
			}
			// When the property has a parameter database, parameter names in the entries are
			// resolved before they are evaluated.
			ParamDatabase prefs = getPropSet().getFromAllProperty("rktimestep").getParamDatabase();
			if (prefs != null) {
				rktime = prefs.resolve(null, rktime);
			}
			DoubleList dl = new DoubleList();
			for (String t : rktime) {
				// Each entry is evaluated with the solver's unit converter, and all results are
				// sent together as the "timestep" double array.
				dl.add(ParseUtil.evaluate(t, "rktimestep", propSet.getUnitConverter()));
			}
			props.setDoubles("timestep", dl.toArray());
		} catch (FlException fl) {
			// Any FlException from resolving or evaluating leaves the unparsed rktimestep string
			// as "timestep" instead of a numeric array.
			props.set("timestep", feature.getString("rktimestep"));
		}
	}
}
