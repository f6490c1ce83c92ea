/*
 * Runs a parametric sweep node: it writes the sweep parameters named in pname into the model
 * parameters, wires event handlers so the node follows its sequence and its controlling study
 * step, and, at run time, fills the native property structure. getProps lets child features
 * contribute first, then derives the predictor order, callback info, a shortened plist when
 * continuing an earlier sweep, and geometry-dependency warnings, before handing the collected
 * names to propSet.toProp. setContinueParams must come before the getProps call it is meant for,
 * because that call clears the cached values. The nested static groups register the General,
 * Tuning and Distribute settings.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.LoadParameters;
import com.zentaria.nativeutil.NativeStruct;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleArrayProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.MinValue;
import com.zentaria.nativeutil.properties.NoConstraint;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.solver.solution.SolverPropertyGroups.OutputParameters;
import com.zentaria.solver.solution.SolverPropertyGroups.ResultsWhileSolving;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

/**
 * Solver node for a parametric sweep.
 */
public class SolverParametric extends SolverStandardAttributeNode {

	/**
	 * Holds only the names this node itself added to the model parameters. Names skipped because
	 * they were already referenced are never recorded, so onUnregisterParameters never removes
	 * them.
	 */
	private FlStringList paramNames = new FlStringList();	// List with registered parameters

	/**
	 * Cached by setContinueParams and read once by the next getProps, which resets both to null
	 * whether or not the names matched.
	 */
	private String[] continueParamNames = null;
	private double[] continueParamValues = null;


	public SolverParametric(String propName) {
		super(propName, new AbstractSolverProps[] {
				GeneralSettings.getInstance(),
				TuningSettings.getInstance(),
				OutputParameters.getInstance(),
				ResultsWhileSolving.getInstance(),
				DistributeSettings.getInstance()
		});
	}

	/**
	 * Lets callers pass their own property groups instead of the default five.
	 */
	public SolverParametric(String propName, AbstractSolverProps[] propRegistries) {
		super(propName, propRegistries);
	}

	public String getDescription() {
		return "Parametric";
	}

	/**
	 * After the superclass handlers, adds listeners on the sequence's feature list (any list
	 * change and activation changes), on this feature's control property, and on any property of
	 * this feature. When control is not "user", it also listens on any property of the referenced
	 * study feature. Every event is delivered to sfeat under the event name of the handler
	 * singleton.
	 */
	@Override
    public void addEventHandlers(ModelEventManager mgr, SolverSequence sseq, SolverFeature sfeat) {
		super.addEventHandlers(mgr, sseq, sfeat);

		// The control reference check is run once for the current value, because the handlers
		// registered below only react to later events.
		PropertyHandle ph = (PropertyHandle) getPropSet().getFromAllProperty("control");
		StudyStepReference ssr = (StudyStepReference) ph.getExternalCheck();
		ssr.onPropertyChanged(sfeat, ph);

		// Listen for new features and removals, and updates of existing features
		mgr.addListEventHandler((ModelEntityList) sseq.feature(), LIST_EVENT_TYPES.ANY, sfeat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
		// Reacts when a feature of the sequence is activated or deactivated
		mgr.addEntityEventHandler((ModelEntityList) sseq.feature(), ENTITY_EVENT_TYPES.ACTIVE, sfeat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);

		mgr.addPropertyEventHandler(sfeat, PROPERTY_EVENT_TYPES.PROPERTY,  "control", sfeat, StudyControlHandler.getInstance().getEvent().toString(), false);

		// When the feature changes, then update the parameters
		mgr.addPropertyEventHandler(sfeat, PROPERTY_EVENT_TYPES.ANYPROPERTY, sfeat, SolverControlSync.getInstance().getEvent().toString(), false);

	    // A null reference, or one that is not a StudyFeature, adds no extra listener, since
	    // instanceof is false for both.
	    if (!("user".equals(sfeat.getString("control")))) {
    		EObject eo = sfeat.getReference("control");
			if (eo instanceof StudyFeature) {
			    StudyFeature sf = (StudyFeature) eo;
		        mgr.addPropertyEventHandler(sf, PROPERTY_EVENT_TYPES.ANYPROPERTY, sfeat, SolverControlSync.getInstance().getEvent().toString(), false);
		    }
	    }
	}

	@Override
	protected void addPostCreateInit(SolverSequence sseq, PropFeature newSolverFeature) {
		PropertyHandle ph = (PropertyHandle) getPropSet().getFromAllProperty("control");
		final StudyStepReference ssr = (StudyStepReference) ph.getExternalCheck();
		ssr.handleRemove(newSolverFeature, ph.getName());
	}

	/**
	 * Pairs pname and plist by index, so each name gets the value of the first sweep point. For
	 * example, names [a, b] with plist [1, 10, 2, 20] set a to "1.0" and b to "10.0". Fewer values
	 * than names leaves the model untouched.
	 */
	@Override
	protected void onRegisterParameters(SolverFeature sfeat) throws FlException {
		// Get the parameter names and values
		String[] names	= sfeat.getStringArray("pname");
		double[] values	= sfeat.getDoubleArray("plist");

		// Data in wrong shape
		if (values.length < names.length)
			return;

		// Advances for skipped names too, so each value stays aligned with its name.
		int count = 0;
		for (String name : names) {
			// Check that name is not already in use
			if (!referencesVariable(sfeat, name)) {
				sfeat.getModel().param().set(name, String.valueOf(values[count]));

				paramNames.add(name);
			}
			count++;
		}
	}

	@Override
	protected void onUnregisterParameters(SolverFeature sfeat) throws FlException {
		// Remove the registered parameters from the model
		for (int i = 0; i < paramNames.size(); i++)
			sfeat.getModel().param().remove(paramNames.get(i));

		paramNames.setSize(0);		// to reset the elements without deleting the FlStringList
	}

	/**
	 * Only previous-solution operations may be added under this node.
	 */
	@Override
	public String[] getAllowedSubOperations() {
		return SolverOperationID.previousSolutionNames;
	}

	@Override
	public void getProps(SolverRunState runState) {
		NativeStruct solverProps = runState.getPrimaryResult();

		// Let the child features add their properties first
		ISolverPropCollector[] collectors = {runState};
		// Children run first with the run state as their only collector, so their entries are
		// already in the primary result when this node adds its own and when javawarnings is read
		// below.
		for (Iterator iter = feature.feature().iterator(); iter.hasNext();) {
			PropFeature child = (PropFeature) iter.next();
			((SolverOperation) child.getOperation()).execute(sequence, (SolverFeature) child, collectors);
		}

		// store the properties in the props structure
		ArrayList<String> propsToUse = new ArrayList<String>();

			//general
		propsToUse.add("loadparameters");
		propsToUse.add("paramtuning");
			//distribute
        propsToUse.add("pworkactive");
		propsToUse.add("solfileblock");

		propsToUse.add("control");

		// With no group limit active, pwork is written as 0 and its name is collected, so the
		// registered value does not replace it.
		if (!feature.getBoolean("pworkactive")) {
			solverProps.putInt("pwork", 0);
			propsToUse.add("pwork");
		}

		//Put PredictorProperties
		propsToUse.add("porder");
		// Automatic order scans the features under the same parent, this one included. It picks
		// constant if any active one runs SolverSegCoupled, and linear otherwise.
		if (feature.getString("porder").equals("auto")) {
			// check if any instance of segregated exists and then use constant otherwise linear
			SolverFeature parentFeature = (SolverFeature) ((SolverFeatureList) feature.getContainer()).getContainer();
			boolean isSegCoupled = false;
			for (Iterator iter = parentFeature.feature().iterator(); iter.hasNext();) {
				PropFeature pf = (PropFeature) iter.next();
				if (pf.isActive() && ((SolverFeature) pf).getOperation() instanceof SolverSegCoupled) {
					isSegCoupled = true;
					break;
				}
			}
			if (isSegCoupled)
				solverProps.put("porder", "constant");
			else
				solverProps.put("porder", "linear");
		}
		else
			solverProps.put("porder", feature.getString("porder"));

		// Probes count when probesel is "all" and the model has active probes, or when it is
		// "manual" with a non-empty probes list. Because && binds tighter than ||, the two cases
		// are tested independently.
		boolean probes = (feature.getString("probesel").equals("all") && feature.getModel().probe().getActiveList().size() > 0) ||
							feature.getString("probesel").equals("manual") && (feature.getStringArray("probes")).length > 0;
		if ( feature.getString("plot").equals("on") || probes)
			SolverAdaptionUtils.addCallbackInfo(feature, solverProps);

		propsToUse.add("plot");
		propsToUse.add("plotgroup");
		propsToUse.add("probes");
		propsToUse.add("probesel");

		// Handle continuation
		if (continueParamNames != null && continueParamValues != null) { // This sequence is executed when continuing a model from parametric sweep
			// Check that param names are the same before and after
			boolean correctNames = true;
			String[] names = feature.getStringArray("pname");
			// Names must match in count and in order. Any difference skips the plist override, but
			// the cache is still cleared below.
			if (names.length == continueParamNames.length) {
				for (int i = 0; i < names.length; i++) {
					if (!names[i].equals(continueParamNames[i]))
						correctNames = false;
				}
			} else
				correctNames = false;

			if (correctNames) {
				// Set the remaining param list, starting at the last previously computed value
				double[] values = feature.getDoubleArray("plist");
				DoubleList newList = new DoubleList();
				// Restarts at the last value already computed. With plist [1, 2, 3, 4, 5] and
				// three previous values, the loop starts at index 2 and sends [3, 4, 5].
				for (int i = continueParamValues.length - 1; i < values.length; i++)
					newList.add(values[i]);
				solverProps.put("plist", newList.toNativeArray());
				propsToUse.add("plist");

				// Keep the previous solutions
				solverProps.put("keepsol", "on");
			}

			// Clear the cache
			continueParamNames = null;
			continueParamValues = null;
		}

		String[] names = feature.getStringArray("pname");
		// Existing javawarnings entries are read back first and the new key is appended, so
		// warnings written earlier are kept.
		if (feature.getModel().isGeometryMeshDependent(names) || feature.getModel().isFunctionDependent(names)) {
			FlStringList warnings = new FlStringList();
			if (solverProps.contains("javawarnings")) {
				warnings.add(solverProps.getStringArray("javawarnings"));
			}
			warnings.add("Parametric_solver_does_not_support_geometry_and_mesh_dependent_parameters");
			solverProps.put("javawarnings", warnings.toArray());
		}

		// The names collected in propsToUse are left out of the copy; porder and plist were already
		// written above when they were derived.
		propSet.toProp(solverProps, propsToUse);
	}

	/**
	 * Keeps the arrays as passed, without copying. They take effect only in the next getProps
	 * call.
	 */
	@Override
	public void setContinueParams(double[] paramVals, String[] paramNames) {
		continueParamValues = paramVals;
		continueParamNames = paramNames;
	}

    /**
     * Returns one list per pname entry, in pname order, built from the flat plist.
     */
    public ArrayList<ArrayList<Double>> getPLists(SolverFeature sfeat, SolverSequence sseq) {
        double[] list = sfeat.getDoubleArray("plist");
        String[] pnames = sfeat.getStringArray("pname");
        int nParams = pnames.length;
        // plist is stored point-major: with 2 names and values a1,b1,a2,b2, the lists are [a1,a2]
        // and [b1,b2]. Integer division drops a trailing incomplete point; an empty pname gives
        // no lists.
        int nPoints = nParams == 0 ? 0 : list.length / nParams;
        ArrayList<ArrayList<Double>> plists = new ArrayList<ArrayList<Double>>();
        for (int i = 0; i < nParams; i++) {
            ArrayList<Double> plist = new ArrayList<Double>();
            for (int j = 0; j < nPoints; j++) {
                plist.add(list[j * nParams + i]);
            }
            plists.add(plist);
        }
		return plists;
    }

    /**
     * Returns one zero per pname entry, putting every parameter on the same loop level.
     */
    public int[] getLooplevel(SolverFeature sfeat, SolverSequence sseq) {
        int[] looplevel = new int[sfeat.getStringArray("pname").length];
        for (int i = 0; i < looplevel.length; i++) {
            looplevel[i] = 0;
        }
		return looplevel;
    }

	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * General sub-tab
	 */
	protected static class GeneralSettings extends AbstractSolverProps {

		protected GeneralSettings() {
			super("general", "General");
		}

		public static GeneralSettings getInstance() {
			return instance;
		}

		/**
		 * Registers control first, then pname, plist and loadparameters, which all share one
		 * not-user-control visibility condition. porder is registered only when the parent is not
		 * a time-dependent solver.
		 */
		@Override
		public void addProps(PropertyRegistry solverProps, PropFeature sfeat) {

			solverProps.registerProp(SolverProperties.userDefinedControlGroup(sfeat,
					new String[]{SolverType.Stationary.name(), SolverType.Frequency.name()},
					new String[]{SolverType.Parametric.name()}));

			// NB! the property must be attached to the registry AFTER it has been added a visibility condition
			PropAnnotationInfo.Condition paramTabVisWhenCtrlNotUser = SolverProperties.notUserControlCondition(sfeat);
			StringArrayProp pParams = new StringArrayProp("pname", "Parameter_names", new String[0], new NoConstraint());
			SolverProperties.applyVisibilityCondition(pParams, paramTabVisWhenCtrlNotUser);
			solverProps.registerProp(pParams);

			DoubleArrayProp pListParams = new DoubleArrayProp("plist", "Parameter_values", "", new NoConstraint());
			pListParams.setEvaluated(false);
			SolverProperties.applyVisibilityCondition(pListParams, paramTabVisWhenCtrlNotUser);
			solverProps.registerProp(pListParams);

			final ChoiceProp loadParameters = new ChoiceProp("loadparameters", "Load_parameter_values", "", new NoConstraint());
	        // Set up browse info
	        final FlFileTypes.Type[] types = new FlFileTypes.Type[] {FlFileTypes.Type.X};
	        loadParameters.annotate().addBrowse("Load_parameter_values", PropAnnotationInfo.BrowseOperation.OPEN, types);

	        loadParameters.addSideEffect(new LoadParameters(sfeat));
	        SolverProperties.applyVisibilityCondition(loadParameters, paramTabVisWhenCtrlNotUser);
	        solverProps.registerProp(loadParameters);

	        // No predictor setting when the parent is a time-dependent solver
	        ModelEntity parent = SolverOperation.getParent(sfeat);
	        // Stays false when the parent is not a PropFeature, so porder is then registered.
	        Boolean parentIsTime = false;
	        if(parent instanceof PropFeature) {
	        	PropFeature parentFeat = (PropFeature) parent;
	        	parentIsTime = SolverOperationID.isEntityOfType(parentFeat, SolverTimeBase.class);
	        }
	        // The auto choice is resolved to constant or linear in getProps.
	        if(!parentIsTime)
	        	solverProps.registerProp(new ChoiceProp("porder", "Predictor", "auto",
	        			new ChoiceOptions(new String[] { "auto", "constant", "linear" },
	        					new String[] {"Automatic", "Constant", "Linear" })));
		}

		/**
		 * One shared instance serves every parametric node, so addProps takes all feature-specific
		 * data from sfeat rather than from fields.
		 */
		private static GeneralSettings instance = new GeneralSettings();
	}


	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Tuning sub-tab
	 */
	private static class TuningSettings extends AbstractSolverProps {
		private static TuningSettings instance = new TuningSettings();

		public static TuningSettings getInstance() {
			return instance;
		}

		@Override
		public void addProps(PropertyRegistry solverProps, PropFeature sfeat) {
			// paramtuning defaults to off. The three step sizes are registered under its on
			// option, each with a minimum of 0.0 and with defaults of 0.001, 0.001 and 0.1.
			final ChoiceProp2 tuning = new ChoiceProp2("paramtuning", "Tuning_of_step_size", "off",
					new String[] {"on", "off"},
					new String[] {"On", "Off"});

			tuning.registerProp("on", new DoubleProp("pinitstep", "Initial_step_size", 0.001, new MinValue(0.0)));
			tuning.registerProp("on", new DoubleProp("pminstep", "Minimum_step_size", 0.001, new MinValue(0.0)));
			tuning.registerProp("on", new DoubleProp("pmaxstep", "Maximum_step_size", 0.1, new MinValue(0.0)));

			solverProps.registerProp(tuning);
		}

		private TuningSettings() {
			super("tuning", "Tuning");
			// The Tuning group starts collapsed.
			defaultExpanded = false;
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Distribute sub-tab
	 */
	protected static class DistributeSettings extends AbstractSolverProps {
		private static DistributeSettings instance = new DistributeSettings();

		public static DistributeSettings getInstance() {
			return instance;
		}

		@Override
		public void addProps(PropertyRegistry solverProps, PropFeature sfeat) {
	        // pdistrib defaults to off. Under its on option it holds pwork, an integer of at least
	        // 1 that defaults to 1, and the pworkactive flag.
	        ChoiceProp2 pdistrib = new ChoiceProp2("pdistrib", "Distribute_parameters", "off" ,
	                new String[] {"on", "off"},
	                new String[] {"On", "Off"});

			Property pdistribma = new IntegerProp("pwork", "Maximum_number_of_groups", 1, new IntRange(1));
			// The flag's name is built as pwork plus "active", and getProps reads it by the
			// literal "pworkactive", so renaming pwork breaks that link.
			BooleanProp pworkactive = new BooleanProp(pdistribma.getName() + "active", "Maximum_number_of_groups", false);

			pdistrib.registerProp("on", pdistribma);
			pdistrib.registerProp("on", pworkactive);

			solverProps.registerProp(pdistrib);
		}

		///////////////////////////////////////////////////////////////

		private DistributeSettings() {
			super("distribute", "Cluster_settings");
			defaultExpanded = false;
		}

	}
}
