/*
 * Builds the named setting groups that solver features show, each as an AbstractSolverProps
 * subclass with one eagerly created instance returned by its static getInstance. Each constructor
 * passes a tag and a label to the superclass, and several clear the inherited defaultExpanded
 * flag. addProps creates properties, nests many of them under OptionGroupProp option values so a
 * child belongs to chosen values only, and registers the result on the given PropertyRegistry;
 * addExtraProps registers further ones in some groups. Many groups look at the feature's
 * operation, or at the type of its parent or grandparent, to pick defaults and choices, most often
 * separating time-dependent from stationary cases. Shared builders such as method selectors,
 * solution groups and visibility conditions come from SolverProperties.
 */
package com.zentaria.solver.solution;

import com.zentaria.core.probe.ProbeReferenceCheck;
import com.zentaria.core.reference.PlotGroupReferenceCheck;
import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.ResultFeatureList;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.operations.ReferenceArrayProperty;
import com.zentaria.model.operations.ReferenceGroupProp;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.DimensionUnit;
import com.zentaria.nativeutil.properties.DoubleLowerBound;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.ExpressionListProp;
import com.zentaria.nativeutil.properties.GroupProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.IntegerChoices;
import com.zentaria.nativeutil.properties.IntegerLowerBound;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.MenuInput;
import com.zentaria.nativeutil.properties.OptionGroupProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.annotations.ComponentNameCheck;
import com.zentaria.solver.annotations.FeatureReferenceCheck;
import com.zentaria.solver.annotations.VariableNameCheck;

import java.util.Locale;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

/**
 * Has no fields or methods of its own; it only holds the nested group classes, each reached
 * through its static getInstance.
 */
public class SolverPropertyGroups {
	
	public static class AbsoluteTolerance extends AbstractSolverProps
	{
		/**
		 * Created when the class is initialised, before defaultTolerance below is assigned, so the
		 * constructor must not read that field. The private constructor makes this the only
		 * instance.
		 */
		private static AbsoluteTolerance instance = new AbsoluteTolerance();
		
		private AbsoluteTolerance()
		{
			super("atolglobal","Absolute_tolerance");
			// Clears the inherited flag; groups that never set it keep whatever the superclass
			// gives it.
			defaultExpanded = false;
		}

		public static AbsoluteTolerance getInstance() 
		{
			return instance;
		}

		/**
		 * Shared tolerance text, "1e-3": parsed into a double for the global tolerance and passed
		 * as text to the per-variable tolerances, so editing it changes both. It is not final, so
		 * it is still null while the instance above is being built.
		 */
		static String defaultTolerance = "1e-3";
		
		@Override
		protected void addProps(PropertyRegistry props, PropFeature feature) {
			// MenuInput pairs stored values with labels by position, so "scaled" is shown as
			// "Scaled".
			MenuInput globalMethodChoices = new MenuInput(new String[] {"scaled", "unscaled"}, new String[] {"Scaled", "Unscaled"});
			props.registerProp(new StringProp("atolglobalmethod", "Global_method", "scaled", globalMethodChoices));
			// The global tolerance takes the parsed default, 0.001, and rejects values below 0.0.
			props.registerProp(new DoubleProp("atolglobal", "Tolerance", ParseUtil.parseDouble( defaultTolerance ), new DoubleLowerBound(0.0)));
			// Picks the word used in derivative labels: "Volume" when the operation is a
			// SolverPlugflow, "Time" otherwise.
			boolean plugFlow = feature.getOperation() instanceof SolverPlugflow;
			// The check is bound to this feature and validates the variables chosen in the
			// reference group built next.
			VariableNameCheck fieldSelectionCheck = new VariableNameCheck(feature);
			ReferenceGroupProp fieldselection = new ReferenceGroupProp("fieldselection", "Variables", fieldSelectionCheck);
			// The per-variable method chooser is nested inside the variable selection group rather
			// than registered at top level.
			fieldselection.registerProp(createMethodProps(plugFlow ? "Volume" : "Time"));
			props.registerProp(fieldselection);
		}
		
		/**
		 * Public and static so other groups can reuse it with their own independent-variable word.
		 * The "global" option gets no children, while "scaled" and "unscaled" each get the same
		 * tolerance, derivative tolerance and flag objects.
		 */
		public static OptionGroupProp createMethodProps(String independentVarDesc) {
		  OptionGroupProp methodprop = new OptionGroupProp("atolmethod","Method","global",new String[] {"global","scaled","unscaled"},new String[]{"Use_global","Scaled","Unscaled"});
		  DoubleProp atol = new DoubleProp("atol","Tolerance", defaultTolerance);
		  methodprop.registerProp("scaled", atol);
		  methodprop.registerProp("unscaled", atol);
		  
		  // Lowercasing with Locale.ENGLISH keeps the label the same under any default locale;
		  // with "Time" the label becomes "Tolerance_for_time_derivatives".
		  DoubleProp beta = new DoubleProp("atoludot","Tolerance_for_" + independentVarDesc.toLowerCase(Locale.ENGLISH) + "_derivatives", defaultTolerance, new DoubleLowerBound(0.0));
		  // Its name is built from the derivative tolerance, giving "atoludotactive", and it
		  // starts false.
		  BooleanProp betaActive = new BooleanProp(beta.getName()+"active","Tolerance_for_" + independentVarDesc.toLowerCase(Locale.ENGLISH) + "_derivatives",false);
		  methodprop.registerProp("scaled", beta);
		  methodprop.registerProp("scaled", betaActive);
		  methodprop.registerProp("unscaled", beta);
		  methodprop.registerProp("unscaled", betaActive);
		  return methodprop;
		}
	}
	
	public static class UnsolvedVariableValues extends AbstractSolverProps
	{
		private static UnsolvedVariableValues instance = new UnsolvedVariableValues();
		
		private UnsolvedVariableValues()
		{
			super("var_not_solved","Values_of_variables_not_solved_for");
		}
		
		public static UnsolvedVariableValues getInstance()
		{
			return instance;
		}
		
		public void addProps( PropertyRegistry props, PropFeature feature)
		{
			// The same condition is applied to the method selector and the solution group; the
			// solution selector and the solver type and time properties below do not get it here.
			PropAnnotationInfo.Condition visCondition = SolverProperties.notUserControlCondition(feature);
			
			// Selector keyed "notsol" with "init" as its default.
			OptionGroupProp methodprop = SolverProperties.methodSelector("notsol", "Method", "init");
			SolverProperties.applyVisibilityCondition(methodprop, visCondition);
			props.registerProp(methodprop);
			
			// Zero-solution group keyed "notsol", built over the model's solution list.
			GroupProp solutionGroup = SolverProperties.zeroSolutionGroup(feature, "notsol", feature.getModel().sol());
			SolverProperties.applyVisibilityCondition(solutionGroup, visCondition);
			props.registerProp(solutionGroup);	
			// The selector is built from the group just registered, with its flag set to true.
			props.registerProp(SolverProperties.solutionSelector(solutionGroup, feature, true));
			// Receives the registry, the solution group, the prefix "not" and two true flags; each
			// returned property is registered at top level in the order returned.
			Property[] solverTypeAndTimeProperties = SolverProperties.solverTypeAndTimeProperties(props, solutionGroup, feature, "not", true, true );
			for (Property typeAndTime:solverTypeAndTimeProperties) {
			    props.registerProp(typeAndTime);
			}
		}
	}

	public static class GeneralLinearSolver extends AbstractSolverProps
	{
		private static GeneralLinearSolver instance = new GeneralLinearSolver();
		
		private GeneralLinearSolver()
		{
			super("general","General");
		}
		
		public static GeneralLinearSolver getInstance()
		{
			return instance;
		}
		
		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			// Offers only features whose names come from listAttributeLinNames, searched within
			// the feature's container; the cast throws ClassCastException if that container is not
			// a PropFeatureList.
			FeatureReferenceCheck check = new FeatureReferenceCheck(feature, SolverOperationID.listAttributeLinNames(), (PropFeatureList) feature.getContainer());
			
			ReferenceProperty p_linsolver = new ReferenceProperty("linsolver", "Linear_solver", check);
			props.registerProp(p_linsolver);
	   }
		/**
		 * Empty body, so this group registers nothing extra.
		 */
		public void addExtraProps(PropertyRegistry props, PropFeature feature) { };
	}

	public static class LinearPerturbation extends AbstractSolverProps {
		
		private static LinearPerturbation instance = new LinearPerturbation(); 
		
		private LinearPerturbation()
		{
			// Uses the same "general" tag and label as GeneralLinearSolver.
			super("general","General");
		}
		
		public static LinearPerturbation getInstance()
		{
			return instance;
		}

		@Override
		protected void addProps( PropertyRegistry props, PropFeature feature ) {
			// User defined control for stationary and frequency solvers
			props.registerProp(SolverProperties.userDefinedControlGroup(feature, new String[]{ SolverType.Stationary.name(), SolverType.Frequency.name()}, null));
			
			// Relative tolerance with default 0.001 and lower bound 0.0.
			props.registerProp( new DoubleProp("stol","Relative_tolerance", 0.001, new DoubleLowerBound(0.0)) );
			
			// Default "auto"; children are added only under "off" and "linper", so "auto" and "on"
			// show nothing nested.
			OptionGroupProp nonlinOption = new OptionGroupProp("nonlin","Linearity","auto", new String[]{"auto","on","off","linper"}, 
					new String[]{"Automatic","Nonlinear","Linear","Linear_perturbation"});
			
			// Selector keyed "linp" with "init" as default, shown under its own section label.
			OptionGroupProp linpoint = SolverProperties.methodSelector("linp", "Prescribed_by", "init");
			linpoint.annotate().setSectionLabel("Linearization_point");
			nonlinOption.registerProp("off", linpoint);
			nonlinOption.registerProp("linper", linpoint);
			
			// Zero-solution group keyed "linpsol"; it and the selector built from it are placed
			// under "off" and "linper" and are not registered at top level.
			GroupProp solutionGroup = SolverProperties.zeroSolutionGroup(feature, "linpsol", feature.getModel().sol());
			Property solutionProp = SolverProperties.solutionSelector(solutionGroup, feature, false);
			
			nonlinOption.registerProp("off", solutionGroup);
			nonlinOption.registerProp("linper", solutionGroup);
			
			nonlinOption.registerProp("off", solutionProp);
			nonlinOption.registerProp("linper", solutionProp);
			
			// Empty prefix with flags true and false; each returned property is added under both
			// "off" and "linper".
			Property[] solverPropsForZeroSolution = SolverProperties.solverTypeAndTimeProperties(props, solutionGroup, feature, "", true, false);
			for (Property solverProp:solverPropsForZeroSolution) {
				nonlinOption.registerProp("off", solverProp);
	            nonlinOption.registerProp("linper", solverProp);
			}
			BooleanProp storelinpoint = new BooleanProp("storelinpoint","Store_linearization_point_and_deviation_in_output",false);
			nonlinOption.registerProp("off", storelinpoint);
			nonlinOption.registerProp("linper", storelinpoint);
			// Registered after every child has been attached to it.
			props.registerProp(nonlinOption);
		}

		@Override
		protected void addExtraProps(PropertyRegistry props, PropFeature feature) {
			// One MenuInput serves both properties below; they share a label and differ in key and
			// default, "u" for outsollinear and "du" for outsollinearized.
			MenuInput outputChoices = new MenuInput(new String[]{"u", "du"}, new String[]{"Solution", "Increment"});
			StringProp outsol = new StringProp("outsollinear","Solution_to_store_in_output", "u", outputChoices);
			props.registerProp(outsol);
			StringProp outoffset = new StringProp("outsollinearized","Solution_to_store_in_output", "du", outputChoices);
			props.registerProp(outoffset);
		}
	}
	
	public static class LogOutput extends AbstractSolverProps
	{
		private static LogOutput instance = new LogOutput();

		private LogOutput()
		{
			super("log","Log");
		}
		
		public static LogOutput getInstance()
		{
			return instance;
		}
		
		public void addProps( PropertyRegistry props, PropFeature feature)
		{ 
			// Default message is the empty string.
			StringProp message = new StringProp("message","Log_message","");
			// The annotation calls chain: set the multiline widget, open size hints, set small and
			// large sizes with both flags true, then close the hints.
			message.annotate().setWidgetType(IAnnotation.WidgetType.MULTILINE_TEXT).beginSizeHints().setSizeHints(IAnnotation.WidgetSize.SMALL,IAnnotation.WidgetSize.LARGE, true, true).endSizeHints();
			props.registerProp(message);
		}
	}

	public static class OutputParameters extends AbstractSolverProps
	{
		private static OutputParameters instance = new OutputParameters();

		private OutputParameters()
		{
			super("output","Output");
			defaultExpanded = false;
		}
		
		public static OutputParameters getInstance()
		{
			return instance;
		}
		
		public void addProps( PropertyRegistry props, PropFeature feature)
		{ 
			MenuInput poutChoices = new MenuInput(new String[]{"plist","psteps"}, new String[]{"Steps_given","Steps_taken_by_solver"});
			// Default "plist", the "Steps_given" choice.
			props.registerProp( new StringProp("pout","Parameters_to_store","plist",poutChoices) );
			// Defaults to true.
			props.registerProp( new BooleanProp("solfile","Store_solution_out-of-core",true));
		}

		@Override
		protected void addExtraProps( PropertyRegistry props, PropFeature feature ) {
			// Block size in megabytes, default 16, lowest allowed value 1.
			props.registerProp( new IntegerProp("solfileblock","Max_size_of_solution_block_(MB)",16, new IntegerLowerBound(1)));
		}
	}
	
	public static class ReactionForcesOutput extends AbstractSolverProps {
		
		private static ReactionForcesOutput instance = new ReactionForcesOutput();
		
		private ReactionForcesOutput()
		{
			// Uses the same "output" tag as OutputParameters and TimeOutput.
			super("output","Output");
			defaultExpanded = false;
		}
		
		public static ReactionForcesOutput getInstance()
		{
			return instance;
		}
		
		public void addProps( PropertyRegistry props, PropFeature feature)
		{ 
			props.registerProp( new BooleanProp("reacf","Reaction_forces",true));
		}		
	}
	
	public static class TimeOutput extends AbstractSolverProps
	{
		private static TimeOutput instance = new TimeOutput();

		private TimeOutput()
		{
			super("output", "Output");
			defaultExpanded = false;
		}

		public static TimeOutput getInstance()
		{
			return instance;
		}

		@Override
		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			// As in AbsoluteTolerance, a SolverPlugflow operation swaps the independent variable
			// to "Volume".
			boolean plugFlow = feature.getOperation() instanceof SolverPlugflow;
			String indepName = plugFlow ? "Volume" : "Time"; 
			MenuInput poutChoices = new MenuInput(new String[] { "tlist", "tsteps" }, new String[] { "Specified_values", "Steps_taken_by_solver" });
			// Label becomes "Times_to_store" or "Volumes_to_store", with default "tlist".
			props.registerProp(new StringProp("tout", indepName + "s_to_store", "tlist", poutChoices));
			props.registerProp(new BooleanProp("reacf", "Store_reaction_forces", true));
			// For example "Store_time_derivatives"; starts true.
			props.registerProp(new BooleanProp("storeudot", "Store_" + indepName.toLowerCase(Locale.ENGLISH) + "_derivatives" , true));
			props.registerProp(new BooleanProp("solfile", "Store_solution_out-of-core", true));
		}

		@Override
		protected void addExtraProps(PropertyRegistry props, PropFeature feature)
		{
			// Same block-size property and bounds as OutputParameters.
			props.registerProp(new IntegerProp("solfileblock", "Max_size_of_solution_block_(MB)", 16, new IntegerLowerBound(1)));
		}
	}
	
	public static class PlotWhileSolving extends AbstractSolverProps
	{
		private static PlotWhileSolving instance = new PlotWhileSolving();

		/**
		 * Protected rather than private, so subclasses can call it.
		 */
		protected PlotWhileSolving()
		{
			super("plotwhilesolving", "Plot_while_solving");
			defaultExpanded = false;
		}

		public static PlotWhileSolving getInstance()
		{
			return instance;
		}

		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			// Default "off"; the nested properties belong only to "on".
			OptionGroupProp online = new OptionGroupProp("plot", "Plot_while_solving", "off", new String[] { "on", "off" }, new String[] { "On", "Off" });
			ResultFeatureList plotgroups = feature.getModel().result().getFeature();
			// Validates plot group references against the model's result features, with "Default"
			// and true passed as further settings.
			PlotGroupReferenceCheck plotCheck = new PlotGroupReferenceCheck(feature, plotgroups, null, "Default", true);
			ReferenceProperty pg = new ReferenceProperty("plotgroup", "Plot_group", plotCheck);
			online.registerProp("on", pg);
			// The update-frequency choice exists only for features of SolverTimeBase type.
			if (SolverOperationID.isEntityOfType(feature, SolverTimeBase.class))
			{
				MenuInput ploffsets = new MenuInput(new String[] { "tout", "tsteps" }, new String[] { "Output_from_solver", "Steps_taken_by_solver" });
				online.registerProp("on", new StringProp("plotfreq", "Update_at", "tout", ploffsets));
			}
			props.registerProp(online);
		}
	}

	public static class ResultsWhileSolving extends AbstractSolverProps
	{
		private static ResultsWhileSolving instance = new ResultsWhileSolving();

		protected ResultsWhileSolving()
		{
			super("resultswhilesolving", "Results_while_solving");
			defaultExpanded = false;
		}

		public static ResultsWhileSolving getInstance()
		{
			return instance;
		}

		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			PropAnnotationInfo.Condition condition = SolverProperties.notUserControlCondition(feature);
			// Both time-based and parametric features count; only then do the properties below get
			// the visibility condition.
			final boolean showProbes = SolverOperationID.isEntityOfType(feature, SolverTimeBase.class)
					|| SolverOperationID.isEntityOfType(feature, SolverParametric.class);
			// Uses the same "plot" key as PlotWhileSolving but the shorter label "Plot".
			OptionGroupProp online = new OptionGroupProp("plot", "Plot", "off", new String[] { "on", "off" }, new String[] { "On", "Off" });
			ResultFeatureList plotgroups = feature.getModel().result().getFeature();
			PlotGroupReferenceCheck plotCheck = new PlotGroupReferenceCheck(feature, plotgroups, null, "Default", true);

			ReferenceProperty pg = new ReferenceProperty("plotgroup", "Plot_group", plotCheck);
			if (showProbes)
				SolverProperties.applyVisibilityCondition(pg, condition);
			online.registerProp("on", pg);
			// This test is wider than showProbes: a SolverTimeAttribute feature gets plotfreq but
			// without the visibility condition.
			if (SolverOperationID.isEntityOfType(feature, SolverTimeBase.class) || SolverOperationID.isEntityOfType(feature, SolverTimeAttribute.class))
			{
				MenuInput ploffsets = new MenuInput(new String[] { "tout", "tsteps" }, new String[] { "Output_from_solver", "Steps_taken_by_solver" });
				StringProp plotfreq = new StringProp("plotfreq", "Update_at", "tout", ploffsets);
				if (showProbes)
					SolverProperties.applyVisibilityCondition(plotfreq, condition);
				online.registerProp("on", plotfreq);
			}
			if (showProbes)
				SolverProperties.applyVisibilityCondition(online, condition);
			props.registerProp(online);

			boolean isCoupling = SolverOperationID.isEntityOfType(feature, SolverCoupling.class);
			// Default is "none" for a SolverCoupling feature and "all" for every other feature.
			OptionGroupProp probesel = new OptionGroupProp("probesel", "Probes", isCoupling?"none":"all", new String[] { "all", "none", "manual" }, new String[] { "All", "None", "Manual" });
			// The model's probe list is cast to ModelEntityList so the check can search it.
			ProbeReferenceCheck probeCheck = new ProbeReferenceCheck(feature, (ModelEntityList) feature.getModel().probe(), null, true);
			ReferenceArrayProperty pr = new ReferenceArrayProperty("probes", "Probes", probeCheck);
			// Shown as a list widget, since several probes can be chosen.
			pr.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
			if (showProbes)
				SolverProperties.applyVisibilityCondition(pr, condition);
			// The probe list appears only when "manual" is chosen.
			probesel.registerProp("manual", pr);
			if (showProbes)
				SolverProperties.applyVisibilityCondition(probesel, condition);
			props.registerProp(probesel);
			if (SolverOperationID.isEntityOfType(feature, SolverTimeBase.class) || SolverOperationID.isEntityOfType(feature, SolverTimeAttribute.class))
			{
				MenuInput ploffsets = new MenuInput(new String[] { "tout", "tsteps" }, new String[] { "Output_from_solver", "Steps_taken_by_solver" });
				// Defaults to "tsteps", unlike plotfreq which defaults to "tout", and is
				// registered at top level, not under the plot option.
				StringProp probefreq = new StringProp("probefreq", "Update_at", "tsteps", ploffsets);
				if (showProbes)
					SolverProperties.applyVisibilityCondition(probefreq, condition);
				props.registerProp(probefreq);
			}
		}
	}

	public static class Secondary extends AbstractSolverProps
	{
		private static Secondary instance = new Secondary();

		/**
		 * Protected so SecondaryWithFactor can call it and inherit the "secondary" tag and label.
		 */
		protected Secondary()
		{
			super("secondary", "Secondary");
		}

		public static Secondary getInstance()
		{
			return instance;
		}

		/**
		 * Kept apart from addProps so the subclass can register the same iterations property
		 * before adding its own.
		 */
		protected void addSecondaryProps(PropertyRegistry props, PropFeature feature)
		{
			props.registerProp(SolverProperties.secondaryIterationsProperty());
		}

		@Override
		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			addSecondaryProps(props, feature);
		}
	}

	public static class SecondaryWithFactor extends Secondary
	{
		private static SecondaryWithFactor instance = new SecondaryWithFactor();

		/**
		 * Implicitly calls the Secondary constructor, so it shares the "secondary" tag.
		 */
		private SecondaryWithFactor() {}

		public static SecondaryWithFactor getInstance()
		{
			return instance;
		}

		@Override
		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			addSecondaryProps(props, feature);
			// The relaxation factor, default 1.0, follows the iterations property.
			props.registerProp(SolverProperties.relaxationFactorProperty(1.0));
		}
	}
	
	protected static class TransientGeneral extends AbstractSolverProps
	{
		private static TransientGeneral instance = new TransientGeneral();
		
		private TransientGeneral()
		{
			super("general","General");
		}

		public static TransientGeneral getInstance()
		{
			return instance;
		}
		
		@Override
		protected void addProps(PropertyRegistry props, PropFeature feature) {
			// User-defined control limited to the Transient solver type.
			props.registerProp(SolverProperties.userDefinedControlGroup(feature, new String[]{ SolverType.Transient.name()}, null));
			
			PropAnnotationInfo.Condition condition = SolverProperties.notUserControlCondition(feature);
			
			// Assigned in both branches below, so it is never null when used.
			ExpressionListProp indep = null;
			if( feature.getOperation() instanceof SolverPlugflow )
			{
				// A plug-flow operation measures its independent variable in volume; the key stays
				// "tlist" in both branches, with the same default "range(0,0.1,1)".
				DimensionUnit volUnit = new DimensionUnit(PhysicalQuantityID.VOLUME.dimension(), props.getUnitConverter(), feature);
				indep = new ExpressionListProp("tlist","Volume","range(0,0.1,1)",volUnit);
			}
			else
			{
				DimensionUnit timeUnit = new DimensionUnit(PhysicalQuantityID.TIME.dimension(), props.getUnitConverter(), feature);
				indep = new ExpressionListProp("tlist","Time","range(0,0.1,1)",timeUnit);
			}
			 
			// Allows a list of values rather than one.
			indep.setSingleValue(false);
			SolverProperties.applyVisibilityCondition(indep, condition);
			props.registerProp(indep);
			
			// Default 0.01, below the 0.001 used by LinearPerturbation.
			DoubleProp rtol = new DoubleProp("rtol","Relative_tolerance", 0.01, new DoubleLowerBound(0.0));
			SolverProperties.applyVisibilityCondition(rtol, condition);
			props.registerProp(rtol);
		}
	}
	
	public static class InitialValues extends AbstractSolverProps
	{
		private static InitialValues instance = new InitialValues();
		
		private InitialValues()
		{
			super("init_values","Initial_values_of_variables_solved_for");
		}

		public static InitialValues getInstance()
		{
			return instance;
		}


		public void addProps( PropertyRegistry props, PropFeature feature)
		{
			// Selector keyed "init" with "init" as its default value.
			props.registerProp(SolverProperties.methodSelector("init","Method","init"));
			
			// Zero-solution group keyed "initsol", registered together with a selector built from
			// it.
			GroupProp solutionGroup = SolverProperties.zeroSolutionGroup(feature, "initsol", feature.getModel().sol());
			props.registerProp(solutionGroup);
			props.registerProp(SolverProperties.solutionSelector(solutionGroup, feature, false));

			// Empty prefix with both flags false; each result goes straight onto the registry.
			Property[] solverPropsForZeroOption = SolverProperties.solverTypeAndTimeProperties(props, solutionGroup, feature, "", false, false);
			for (Property solverProp:solverPropsForZeroOption) {
			    props.registerProp(solverProp);
			}			
		}
	}

    static class TimeStepping extends AbstractSolverProps {
	    private static TimeStepping instance = new TimeStepping();
	
	    private TimeStepping() {
	        super("timestepping", "Time_stepping");
	        defaultExpanded = false;
	    }

	    /**
	     * @return The existing instance of TimeStepping
	     */
	    public static TimeStepping getInstance() {
	        return instance;
	    }
	
	    @Override
	    protected void addProps(PropertyRegistry props, PropFeature feature) {
	        // All properties come from SolverTime.registerTimeProps, called with the same registry
	        // and feature.
	        SolverTime.registerTimeProps(props, feature);
	    }
    }

	public static class Scaling extends AbstractSolverProps
	{
		private static Scaling instance = new Scaling();

		private Scaling()
		{
			super("scaling", "Scaling");
		}

		public static Scaling getInstance()
		{
			return instance;
		}

		@Override
		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			// Scaling method selector whose default is "auto".
			props.registerProp(SolverProperties.scaleMethodSelector("auto"));
		}
	}


	public static class DampingAndTermination extends AbstractSolverProps
	{
		private static DampingAndTermination instance = new DampingAndTermination();
		
		private DampingAndTermination()
		{
			super("dampterm","Damping_and_termination");
			defaultExpanded = false;
		}
		
		public static DampingAndTermination getInstance()
		{
			return instance;
		}

		public void addProps(PropertyRegistry props, PropFeature feature)
		{
			// The choice between time and stationary settings depends on the parent's type, not on
			// this feature's.
			ModelEntity parent = SolverOperation.getParent(feature);
			final boolean isTime = SolverOperationID.isEntityOfType(parent, SolverTimeBase.class);
			
			// Top level 1 - Damping method
			OptionGroupProp dtech;
			// Time-dependent parents default to "const", all others to "auto"; both offer the same
			// three options.
			if (isTime) {
				dtech = new OptionGroupProp("dtech","Damping_method","const", new String[]{"auto", "const", "hnlin"}, 
						new String[]{"Automatic","Constant", "Automatic_highly_nonlinear"});
			} else {
				dtech = new OptionGroupProp("dtech","Damping_method","auto", new String[]{"auto", "const", "hnlin"}, 
						new String[]{"Automatic","Constant", "Automatic_highly_nonlinear"});
			}

			// Level 1
			dtech.registerProp("auto", new DoubleProp("initstep","Initial_damping_factor", 1.0, new DoubleLowerBound(0.0)));
			// The highly nonlinear variant starts from 1e-4 where "auto" starts from 1.0.
			dtech.registerProp("hnlin", new DoubleProp("initsteph","Initial_damping_factor", 1e-4, new DoubleLowerBound(0.0)));
			dtech.registerProp("const", new DoubleProp("damp","Damping_factor", 1.0, new DoubleLowerBound(0.0)));
			// Minimum damping factors stay within 0.0 to 1.0: 1e-4 for "auto" and 1e-8 for
			// "hnlin".
			dtech.registerProp("auto", new DoubleProp("minstep","Minimum_damping_factor",1e-4, new DoubleRange(0.0,1.0)));
			dtech.registerProp("hnlin", new DoubleProp("minsteph","Minimum_damping_factor",1e-8, new DoubleRange(0.0,1.0)));
			// One step-restriction object, default 10.0 and at least 1.0, is placed under both
			// automatic options.
			DoubleProp rateStepUpdate = new DoubleProp("rstep","Restriction_for_step-size_update",10.0, new DoubleLowerBound(1.0));
			dtech.registerProp("auto", rateStepUpdate);
			dtech.registerProp("hnlin", rateStepUpdate);
			
			// Use recovery damping factor
			OptionGroupProp useminsteprecovery = new OptionGroupProp("useminsteprecovery","Use_recovery_damping_factor","auto", new String[]{"auto", "on", "off"}, 
					new String[]{"Automatic","On","Off"});
			// The recovery choice appears only under the automatic options, not under "const".
			dtech.registerProp("auto", useminsteprecovery);
			dtech.registerProp("hnlin", useminsteprecovery);
			
			DoubleProp minimumDampingFactor = new DoubleProp("minsteprecovery","Recovery_damping_factor", 0.75, new DoubleLowerBound(0.0));
			// The recovery factor, default 0.75, is shown for "on" and "auto" but not for "off".
			useminsteprecovery.registerProp("on", minimumDampingFactor);
			useminsteprecovery.registerProp("auto", minimumDampingFactor);
		
			MenuInput jtechChoices = new MenuInput(new String[]{"minimal", "onevery", "once"}, 
					new String[]{ "Minimal","On_every_iteration", "Once_per_time_step"});
			// Both branches use the same choices, including "Once_per_time_step"; the time branch
			// defaults to "minimal", the other to "onevery".
			if (isTime) {
				// If time dependent we need to let the user set a limit on the nonlinear convergence rate
				// The default value is 0.9
				Property convergenceRateLimit = new DoubleProp("ratelimit","Limit_on_nonlinear_convergence_rate",0.9);
				// Flag named "ratelimitactive", default false, with the same label as the limit it
				// goes with.
				BooleanProp convergenceRateLimitActive = new BooleanProp(convergenceRateLimit.getName()+"active","Limit_on_nonlinear_convergence_rate",false);
				dtech.registerProp("const", convergenceRateLimit);
				dtech.registerProp("const", convergenceRateLimitActive);

				dtech.registerProp("const", new StringProp("jtech","Jacobian_update","minimal", jtechChoices));
			}
			else
			{
				// Jacobian reevaliation
				dtech.registerProp("const", new StringProp("jtech","Jacobian_update","onevery", jtechChoices));
			}

			// Termination constant
			OptionGroupProp ntermconst = new OptionGroupProp("ntermconst","Termination_technique","tol", new String[]{"tol", "itertol", "iter"}, 
			        new String[]{"Tolerance", "Iterations_or_tolerance", "Iterations"});
			// The empty section label is applied to both termination groups.
			ntermconst.annotate().setSectionLabel("");		 
			// Termination automatic
			OptionGroupProp ntermauto = new OptionGroupProp("ntermauto","Termination_technique","tol", new String[]{"tol", "itertol"}, 
			        new String[]{"Tolerance", "Iterations_or_tolerance"});
			ntermauto.annotate().setSectionLabel("");

			// Time-dependent parents allow 4 iterations by default, stationary ones 25, minimum 1
			// in both.
			IntegerProp maxiter;
			if ( isTime) {
				maxiter = new IntegerProp("maxiter","Maximum_number_of_iterations",4, new IntegerLowerBound(1));
			} else {
				maxiter = new IntegerProp("maxiter","Maximum_number_of_iterations",25, new IntegerLowerBound(1));
			}
			
			// The maximum applies only to "tol"; under "itertol" only the iteration count and
			// tolerance factor are shown. For example, "const" with "itertol" shows niter = 1 and
			// ntolfact = 1.0.
			ntermconst.registerProp("tol", maxiter);
			ntermauto.registerProp("tol", maxiter);
			
			IntegerProp numIter = new IntegerProp("niter","Number_of_iterations", 1, new IntegerLowerBound(1));
			ntermconst.registerProp("iter", numIter);
			ntermconst.registerProp("itertol", numIter);
			ntermauto.registerProp("itertol", numIter);
			DoubleProp tolFactor = new DoubleProp("ntolfact","Tolerance_factor", 1.0, new DoubleLowerBound(0.0));
			ntermconst.registerProp("tol", tolFactor);
			ntermconst.registerProp("itertol", tolFactor);
			ntermauto.registerProp("tol", tolFactor);
			ntermauto.registerProp("itertol", tolFactor);

			// The automatic termination group serves both "auto" and "hnlin", the constant one
			// serves "const".
			dtech.registerProp("auto", ntermauto);
			dtech.registerProp("hnlin", ntermauto);
			dtech.registerProp("const",ntermconst);
			
			props.registerProp(dtech);
		}
	}
	
	public static class SubsolverDampingAndTermination extends AbstractSolverProps {
		
		private static SubsolverDampingAndTermination instance = new SubsolverDampingAndTermination();
		
		private SubsolverDampingAndTermination() {
			super("dampterm","Damping_and_termination");
			defaultExpanded = false;
		}
		
		public static SubsolverDampingAndTermination getInstance() {
			return instance;
		}

		@Override
		public void addProps(PropertyRegistry props, PropFeature feature) {
			
			// The time test looks two levels up: it is true only when the parent is a PropFeature
			// whose own parent is of SolverTimeBase type, and false otherwise.
			ModelEntity propFeature = SolverOperation.getParent(feature);
			boolean isTime = false;
			
			if (propFeature instanceof PropFeature) {
				PropFeature parent = (PropFeature) propFeature;
				isTime = SolverOperationID.isEntityOfType(SolverOperation.getParent(parent), SolverTimeBase.class);
			}

			// Top level 1 - Damping method
			OptionGroupProp dtech = new OptionGroupProp("subdtech","Damping_method","const", new String[]{"auto", "const", "hnlin"}, 
					new String[]{"Automatic","Constant", "Automatic_highly_nonlinear"});

			// Level 1
			dtech.registerProp("auto", new DoubleProp("subinitstep","Initial_damping_factor", 1.0, new DoubleLowerBound(0.0)));
			// Initial, minimum and step-restriction values repeat those of DampingAndTermination
			// under the prefixed names.
			dtech.registerProp("hnlin", new DoubleProp("subinitsteph","Initial_damping_factor", 1e-4, new DoubleLowerBound(0.0)));
			dtech.registerProp("const", new DoubleProp("subdamp","Damping_factor", 1.0, new DoubleLowerBound(0.0)));
			dtech.registerProp("auto", new DoubleProp("subminstep","Minimum_damping_factor",1e-4, new DoubleRange(0.0,1.0)));
			dtech.registerProp("hnlin", new DoubleProp("subminsteph","Minimum_damping_factor",1e-8, new DoubleRange(0.0,1.0)));
			DoubleProp rateStepUpdate = new DoubleProp("subrstep","Restriction_for_step-size_update",10.0, new DoubleLowerBound(1.0));
			dtech.registerProp("auto", rateStepUpdate);
			dtech.registerProp("hnlin", rateStepUpdate);
			
			// Use recovery damping factor
			OptionGroupProp useminsteprecovery = new OptionGroupProp("usesubminsteprecovery","Use_recovery_damping_factor","auto", new String[]{"auto", "on", "off"}, 
					new String[]{"Automatic","On","Off"});
			dtech.registerProp("auto", useminsteprecovery);
			dtech.registerProp("hnlin", useminsteprecovery);
			
			DoubleProp minimumDampingFactor = new DoubleProp("subminsteprecovery","Recovery_damping_factor", 0.75, new DoubleLowerBound(0.0));
			useminsteprecovery.registerProp("on", minimumDampingFactor);
			useminsteprecovery.registerProp("auto", minimumDampingFactor);
		
			// Jacobian reevaliation
			StringProp jtech;
			// Both branches offer "onfirst"; only the time branch also offers "once" and defaults
			// to "minimal" instead of "onevery".
			if (isTime) {
				MenuInput jtechChoices = new MenuInput(new String[]{"minimal", "onevery", "onfirst", "once"}, 
						new String[]{ "Minimal","On_every_iteration", "On_first_iteration", "Once_per_time_step"});
				jtech = new StringProp("subjtech","Jacobian_update","minimal", jtechChoices);
			} else {
				MenuInput jtechChoices = new MenuInput(new String[]{"minimal", "onevery", "onfirst"}, 
						new String[]{ "Minimal","On_every_iteration", "On_first_iteration"});
				jtech = new StringProp("subjtech","Jacobian_update","onevery", jtechChoices);
			}
			dtech.registerProp("const", jtech);

			// Termination constant
			OptionGroupProp ntermconst = new OptionGroupProp("subtermconst","Termination_technique","iter", new String[]{"tol", "itertol", "iter"}, 
			        new String[]{"Tolerance", "Iterations_or_tolerance", "Iterations"});
			ntermconst.annotate().setSectionLabel("");		 
			// Termination automatic
			OptionGroupProp ntermauto = new OptionGroupProp("subtermauto","Termination_technique","tol", new String[]{"tol", "itertol"}, 
			        new String[]{"Tolerance", "Iterations_or_tolerance"});
			ntermauto.annotate().setSectionLabel("");

			// Up to 20 subsolver iterations by default, minimum 1.
			IntegerProp maxiter = new IntegerProp("maxsubiter","Maximum_number_of_iterations",20, new IntegerLowerBound(1));
			ntermconst.registerProp("tol", maxiter);
			ntermauto.registerProp("tol", maxiter);
			
			IntegerProp numIter = new IntegerProp("subiter","Number_of_iterations", 1, new IntegerLowerBound(1));
			ntermconst.registerProp("iter", numIter);
			ntermconst.registerProp("itertol", numIter);
			ntermauto.registerProp("itertol", numIter);
			// Tolerance factor defaults to 10.0, ten times the main group's 1.0.
			DoubleProp tolFactor = new DoubleProp("subntolfact","Tolerance_factor", 10.0, new DoubleLowerBound(0.0));
			ntermconst.registerProp("tol", tolFactor);
			ntermauto.registerProp("tol", tolFactor);
			ntermconst.registerProp("itertol", tolFactor);
			ntermauto.registerProp("itertol", tolFactor);

			dtech.registerProp("auto", ntermauto);
			dtech.registerProp("const",ntermconst);
			dtech.registerProp("hnlin", ntermauto);
			
			props.registerProp(dtech);
		}
	}

	public static class AdvancedSettings extends AbstractSolverProps
	{
		private static AdvancedSettings instance = new AdvancedSettings();
		
		private AdvancedSettings()
		{
			super("advanced","Advanced");
			defaultExpanded = false;
		}

		public static AdvancedSettings getInstance()
		{
			return instance;
		}

		public void addProps( PropertyRegistry props, PropFeature feature)
		{ 
			MenuInput massChoices = new MenuInput(new String[]{"maybe", "yes"}, new String[]{"Maybe", "Yes"});
			props.registerProp( new StringProp("masssingular","Singular_mass_matrix","maybe",massChoices) );

			MenuInput calcinitvalChoices = new MenuInput(new String[]{"off", "on", "bweuler"}, new String[]{"Off", "On", "Backward_Euler"});
			props.registerProp(new StringProp("consistent","Consistent_initialization","bweuler",calcinitvalChoices));

			MenuInput estratChoices = new MenuInput(new String[]{"include", "exclude"}, new String[]{"Include_algebraic", "Exclude_algebraic"});
			props.registerProp(new StringProp("estrat","Error_estimation","include",estratChoices));

			props.registerProp(new BooleanProp("complex","Allow_complex_numbers",false));
		}
	}

    /**
     * Property group for running the stationary segregated solver
     */
	public static class SegregatedGeneral extends AbstractSolverProps {
		private static SegregatedGeneral instance = new SegregatedGeneral();

		private SegregatedGeneral() {
			super("general","General");
		}
		
		public static SegregatedGeneral getInstance() {
			return instance;
		}

		@Override
		public void addProps(PropertyRegistry props, PropFeature feature) {
			// The segvar property is disabled unless there are at least two active segregated steps
			EObject parent = feature.getContainer().getContainer();
			int numberSegregatedGroups = 0;

			// eAllContents walks every descendant, not just direct children, so nested steps count
			// too.
			if (parent instanceof SolverFeature){
				TreeIterator<EObject> solverFeatureIterator = parent.eAllContents();

				while(solverFeatureIterator.hasNext()) {
					EObject currentEObject = solverFeatureIterator.next();

					if (currentEObject instanceof SolverFeature) {
						SolverFeature currentSolverFeature = (SolverFeature) currentEObject;

                        // Only active features whose operation is a SolverSegStepBase are counted;
                        // with three such steps, one inactive, the count is 2.
                        if (currentSolverFeature.isActive() && currentSolverFeature.getOperation() instanceof SolverSegStepBase) {
	                        numberSegregatedGroups++;
                        }
					}
				}
			}


			// Fewer than two counted steps, zero or one, disable segvar.
			boolean disablesegvar = numberSegregatedGroups < 2;
			props.registerProp(SolverProperties.variablesArrayProperty("segvar", feature, disablesegvar ));

			OptionGroupProp segvarspec = new OptionGroupProp("segvarspec","Components","all", new String[]{"all", "manual"}, new String[]{"All", "Manual"});
			ComponentNameCheck componentCheck = new ComponentNameCheck(feature);
			// Starts empty; entries are checked by ComponentNameCheck against this feature.
			StringArrayProp segcomp = new StringArrayProp("segcomp","Selection", new String[]{}, componentCheck);
			// The check is activated only after the property it belongs to has been created.
			componentCheck.activate();
			segcomp.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
			segvarspec.registerProp("manual",segcomp);
			props.registerProp(segvarspec);

			// Two casts: the feature's container, then the container of its feature list; either
			// throws ClassCastException for another type.
			PropFeatureList linearAttribute = (PropFeatureList) ((PropFeatureList) feature.getContainer()).getFeature().getContainer();
			FeatureReferenceCheck check = new FeatureReferenceCheck(feature, SolverOperationID.listAttributeLinNames(), linearAttribute);
			// The check is built for every feature, but the linear solver reference is registered
			// only for SolverSegStep features.
			if (SolverOperationID.isEntityOfType(feature, SolverSegStep.class)) {
				ReferenceProperty p_linsolver = new ReferenceProperty("linsolver", "Linear_solver", check);
				props.registerProp(p_linsolver);
			}
		}
		
		public void addExtraProps(PropertyRegistry props, PropFeature feature) {
			// Every property here is registered only for SolverLumpedStep features.
			if (SolverOperationID.isEntityOfType(feature, SolverLumpedStep.class)) {
				ModelEntity propFeature = SolverOperation.getParent(feature);
				boolean isTime = false;
				// Same two-level time test as SubsolverDampingAndTermination.
				if (propFeature instanceof PropFeature) {
					PropFeature parent = (PropFeature) propFeature;
					isTime = SolverOperationID.isEntityOfType(SolverOperation.getParent(parent), SolverTimeBase.class);
				}

				// A single "const" option, so the damping method cannot change.
				OptionGroupProp dtech = new OptionGroupProp("subdtech","Damping_method","const", new String[]{"const"}, new String[]{"Constant"});
				// The range 1.0 to 1.0 allows only the default of 1.0.
				dtech.registerProp("const", new DoubleProp("subdamp","Damping_factor", 1.0, new DoubleRange(1.0,1.0)));
			
				// Jacobian reevaliation
				StringProp jtech;
				if (isTime) {
					MenuInput jtechChoices = new MenuInput(new String[]{"minimal", "onevery", "onfirst", "once"}, 
							new String[]{ "Minimal","On_every_iteration", "On_first_iteration", "Once_per_time_step"});
					jtech = new StringProp("subjtech","Jacobian_update","minimal", jtechChoices);
				} else {
					MenuInput jtechChoices = new MenuInput(new String[]{"minimal", "onevery", "onfirst"}, 
							new String[]{ "Minimal","On_every_iteration", "On_first_iteration"});
					jtech = new StringProp("subjtech","Jacobian_update","onevery", jtechChoices);
				}
				dtech.registerProp("const", jtech);
				
				OptionGroupProp ntermconst = new OptionGroupProp("subtermconst","Termination_technique","iter", new String[]{"iter"}, 
				        new String[]{"Iterations"});
				// IntegerChoices offers only the value 1, so one iteration is fixed.
				IntegerChoices oneIteration = new IntegerChoices(new int[]{1}, new String[]{"1"});
				ntermconst.registerProp("iter", new IntegerProp("subiter","Number_of_iterations", 1, oneIteration));

				dtech.registerProp("const",ntermconst);
			
				props.registerProp(dtech);

				// Registered at top level, outside the damping group, with the same names,
				// defaults and bounds that SubsolverDampingAndTermination gives under its
				// automatic options.
				props.registerProp(new DoubleProp("subinitstep","Initial_damping_factor", 1.0, new DoubleLowerBound(0.0)));
				props.registerProp(new DoubleProp("subinitsteph","Initial_damping_factor", 1e-4, new DoubleLowerBound(0.0)));
				props.registerProp(new DoubleProp("subminstep","Minimum_damping_factor",1e-4, new DoubleRange(0.0,1.0)));
				props.registerProp(new DoubleProp("subminsteph","Minimum_damping_factor",1e-8, new DoubleRange(0.0,1.0)));
				props.registerProp(new DoubleProp("subrstep","Restriction_for_step-size_update",10.0, new DoubleLowerBound(1.0)));

				props.registerProp(new IntegerProp("maxsubiter","Maximum_number_of_iterations",20, new IntegerLowerBound(1)));
				props.registerProp(new DoubleProp("subntolfact","Tolerance_factor", 10.0, new DoubleLowerBound(0.0)));
			}
		}
	}	
	
	public static class SegregatedTermination extends AbstractSolverProps {
		private static SegregatedTermination instance = new SegregatedTermination();

		protected SegregatedTermination() {
			// Shares the "general" tag and label with the other general groups; the protected
			// constructor allows subclasses.
			super("general","General");
		}
		
		public static SegregatedTermination getInstance() {
			return instance;
		}
		
		@Override
		public void addProps(PropertyRegistry props, PropFeature feature) {
			// Unlike the subsolver groups, this checks the direct parent only.
			boolean isTime = SolverOperationID.isEntityOfType(SolverOperation.getParent(feature), SolverTimeBase.class);
				
			// Default "tol"; its maximum iteration count appears only under that option.
			OptionGroupProp segterm = new OptionGroupProp("segterm","Termination_technique","tol", new String[]{"iter", "tol", "itertol"}, 
			        new String[]{"Iterations", "Tolerance", "Iterations_or_tolerance"});

			IntegerProp maxiter;
			if (isTime) {
				// Time-dependent parents allow 10 iterations by default, others 100.
				maxiter = new IntegerProp("maxsegiter","Maximum_number_of_iterations",10, new IntegerLowerBound(1));
			} else {
				maxiter = new IntegerProp("maxsegiter","Maximum_number_of_iterations",100, new IntegerLowerBound(1));
			}
			segterm.registerProp("tol", maxiter);
		
			IntegerProp numIter = new IntegerProp("segiter","Number_of_iterations", 1, new IntegerLowerBound(1));
			segterm.registerProp("iter", numIter);
			segterm.registerProp("itertol", numIter);
			// Uses the same "ntolfact" key and default of 1.0 as DampingAndTermination.
			DoubleProp tolFactor = new DoubleProp("ntolfact","Tolerance_factor", 1.0, new DoubleLowerBound(0.0));
			segterm.registerProp("tol", tolFactor);
			segterm.registerProp("itertol", tolFactor);
			props.registerProp(segterm);

			if (isTime) {
				// If time dependent we need to let the user set a limit on the nonlinear convergence rate
				Property convergenceRateLimit = new DoubleProp("ratelimit","Limit_on_nonlinear_convergence_rate",1.0);
				BooleanProp convergenceRateLimitActive = new BooleanProp(convergenceRateLimit.getName()+"active","Limit_on_nonlinear_convergence_rate",false);

				props.registerProp(convergenceRateLimit);
				props.registerProp(convergenceRateLimitActive);
			}
		}
		
		/**
		 * Empty body, so this group registers nothing extra.
		 */
		public void addExtraProps(PropertyRegistry props, PropFeature feature) {
		}
	}	
}
