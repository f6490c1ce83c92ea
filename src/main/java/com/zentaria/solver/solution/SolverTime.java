/*
 * Configures a time-dependent solver node: it picks the property groups the node shows, turns the
 * chosen time-stepping method into native solver settings, and builds the property tree that
 * depends on the method. addTimeProps reads the feature's values, adds each key it consumes to
 * handledProps, and writes the translated values into the NativePropBuilder. registerTimeProps
 * builds a "timemethod" choice whose options own nested step-control choices, which in turn own
 * the step-size properties. Only the top-level choice goes into the PropertyRegistry, and
 * everything else is reached through it.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.params.ParamDatabase;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.IntOptions;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.classes.FlHashMap;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;

public class SolverTime extends SolverTimeBase
{
	/**
	 * Uses seven property groups in this order, ending with LogOutput; the second constructor lets
	 * a caller supply its own groups instead.
	 */
	public SolverTime(String name)
	{
		super(
			name, new AbstractSolverProps[]{ 
				  SolverPropertyGroups.TransientGeneral.getInstance(), 
				  SolverPropertyGroups.AbsoluteTolerance.getInstance(),
				  SolverPropertyGroups.TimeStepping.getInstance(), 
				  SolverPropertyGroups.ResultsWhileSolving.getInstance(), 
				  SolverPropertyGroups.TimeOutput.getInstance(),
				  SolverPropertyGroups.AdvancedSettings.getInstance(), 
				  SolverPropertyGroups.LogOutput.getInstance() 
			}
		);
	}

	public SolverTime(String name, AbstractSolverProps[] props)
	{
		super(name, props);
	}
	
	public String getDescription()
	{
		return "Time_dependent_solver";
	}

	/**
	 * Branches on timemethod, which can be bdf, genalpha or init. For any other value, only
	 * handledProps is changed and nothing is written to nativeprops.
	 */
	@Override
	protected void addTimeProps(NativePropBuilder nativeprops,
			ArrayList<String> handledProps)
	{
		// All time keys for both methods are marked handled up front, so the keys of the method
		// not chosen are covered as well.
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
		// One active FullyCoupled or Segregated child is enough to clear the flag; inactive ones
		// are ignored. Each child is cast to SolverFeature, so every child must be one.
		for (PropFeature pf : this.feature.feature()) 
		{
			SolverFeature sub = (SolverFeature)pf;
			String operationID = sub.getOperationID();
			if ( (operationID.equals(
					"FullyCoupled") && sub.isActive()) || 
				(operationID.equals("Segregated") && 
						sub.isActive()) ) 
			{
				automaticNlSolver = false;
			}
		}
		
		// Initial and maximum step are sent only when their "active" toggles are on; otherwise
		// those native keys stay unset. nlsolver is marked handled only when it is written here as
		// automatic.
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
			// Generalized alpha needs an explicit nonlinear solver child, so it throws before any
			// genalpha setting is written.
			if (automaticNlSolver)
				throw new FlException("Time_stepping_method_Generalized_Alpha_requires_either_FullyCoupled_or_Segregated");
			nativeprops.set("odesolver", "genalpha");
			nativeprops.set("tsteps", this.feature.getString("tstepsgenalpha"));
			// In manual mode timestepgenalpha is a space-separated list of step values; for
			// example "0.01 0.02" becomes two expressions and then the array [0.01, 0.02].
			if (this.feature.getString("tstepsgenalpha").equals("manual"))
			{
				String expr = this.feature.getString("timestepgenalpha");
				try {
					String[] expressions = null;
					// indexOf(" ")>0 does not split when the only space is at position 0, so such
					// a string stays one expression.
					if (expr.indexOf(" ")>0)
					{
						expressions = expr.split(" ");
					} else {
						expressions = new String[]{ this.feature.getString("timestepgenalpha")};
					}
					// When the property has a parameter database, names in the expressions are
					// resolved through it before parsing.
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
				// In free, strict or intermediate mode the same toggled initial and maximum step
				// logic as BDF applies.
				if (this.feature.getBoolean("initialstepgenalphaactive"))
					nativeprops.set("initialstep", this.feature.getDouble("initialstepgenalpha"));
				if (this.feature.getBoolean("maxstepgenalphaactive"))
					nativeprops.set("maxstep", this.feature.getDouble("maxstepgenalpha"));
			}
		}
		else if (this.feature.getString("timemethod").equals("init"))
		{
			// Initialization only sets tsteps to "init" and sets no odesolver.
			nativeprops.set("tsteps", "init");
			if (automaticNlSolver) {
				handledProps.add("nlsolver");
				nativeprops.set("nlsolver", "automatic");
			}
		}
	}
	/**
	 * For a SolverPlugflow parent the prefix becomes "Volume". Step sizes are then checked against
	 * the VOLUME dimension instead of TIME, and the labels of incrdelay and timestepgenalpha
	 * change.
	 */
	protected static void registerTimeProps(PropertyRegistry pr, PropFeature parentFeature)
	{
		String prefix = "Time";
		if (parentFeature.getOperation() instanceof SolverPlugflow)
			prefix = "Volume";

		// The default method is bdf, and the three keys line up with the three branches of
		// addTimeProps.
		ChoiceProp2 timeMethod = new ChoiceProp2("timemethod", "Method", "bdf",new String[]{ "bdf", "genalpha", "init"}, new String[]{ "BDF", "Generalized_alpha", "Initialization_only"});
		String[] bdfC = new String[]{ "free", "strict", "intermediate"};
		String[] genalphaC = new String[]{ "free", "strict", "intermediate", "manual"};
		ChoiceProp2 choice = new ChoiceProp2("tstepsbdf", "Steps_taken_by_solver", "free", bdfC, new String[]{ "Free", "Strict", "Intermediate"});

		// Maps each property to the step-control option names under which it appears; the loops
		// below register each property under each listed option.
		FlHashMap props = new FlHashMap(10);
		IUnitConverter uc = pr.getUnitConverter();
		// A fresh CheckList is built for each step size, holding a non-negative check and a
		// dimension check.
		CheckList checkList = new CheckList();
		checkList.add(new MinValueCheck(0.0));
		if (prefix.equals("Volume"))
			checkList.add(new UnitCheck(PhysicalQuantityID.VOLUME.dimension(), uc, parentFeature));
		else
			checkList.add(new UnitCheck(PhysicalQuantityID.TIME.dimension(), uc, parentFeature));
		
		Property initialstep = new DoubleProp("initialstepbdf", "Initial_step", 0.001, checkList);
		props.put(initialstep, bdfC);
		// The toggle name is the property name plus "active", for example "initialstepbdfactive",
		// which is the key addTimeProps reads.
		BooleanProp initialstepactive = new BooleanProp(initialstep.getName()+"active", "Initial_step", false);
		props.put(initialstepactive, bdfC);

		checkList = new CheckList();
		checkList.add(new MinValueCheck(0.0));
		if (prefix.equals("Volume"))
			checkList.add(new UnitCheck(PhysicalQuantityID.VOLUME.dimension(), uc, parentFeature));
		else
			checkList.add(new UnitCheck(PhysicalQuantityID.TIME.dimension(), uc, parentFeature));
		Property maxstep = new DoubleProp("maxstepbdf", "Maximum_step", 0.1, checkList);
		props.put(maxstep, bdfC);
		BooleanProp maxstepactive = new BooleanProp(maxstep.getName()+"active", "Maximum_step", false);
		props.put(maxstepactive, bdfC);
		// maxorder takes 1 to 5 with a default of 5; minorder takes 1 or 2 with a default of 1.
		IntOptions io = new IntOptions(new int[]{ 1, 2, 3, 4, 5}, new String[]{ "#1", "#2", "#3", "#4", "#5"});
		Property prop = new IntegerProp("maxorder", "Maximum_BDF_order", 5, io);
		props.put(prop, bdfC);
		io = new IntOptions(new int[]{ 1, 2}, new String[]{ "#1", "#2"});
		prop = new IntegerProp("minorder", "Minimum_BDF_order", 1, io);
		props.put(prop, bdfC);

		// For example, initialstepbdf is mapped to bdfC and so is registered under free, strict
		// and intermediate.
		for (int i = 0; i < props.size(); ++i)
			for (String s : (String[])props.valueAt(i)) {
				choice.registerProp(s, (Property)props.keyAt(i));
			}

		// The BDF step-control choice and the ewtrescale toggle are both attached under the bdf
		// option.
		timeMethod.registerProp("bdf", choice);

		timeMethod.registerProp("bdf", new BooleanProp("ewtrescale", "Update_scaled_absolute_tolerance", true));

		// The genalpha choice adds a manual option. The map is cleared so it can be refilled for
		// this choice.
		choice = new ChoiceProp2("tstepsgenalpha", "Steps_taken_by_solver", "free", genalphaC, new String[]{ "Free", "Strict", "Intermediate", "Manual"});

		props.clear();
		checkList = new CheckList();
		checkList.add(new MinValueCheck(0.0));
		if (prefix.equals("Volume"))
			checkList.add(new UnitCheck(PhysicalQuantityID.VOLUME.dimension(), uc, parentFeature));
		else
			checkList.add(new UnitCheck(PhysicalQuantityID.TIME.dimension(), uc, parentFeature));
		initialstep = new DoubleProp("initialstepgenalpha", "Initial_step", 0.001, checkList);
		props.put(initialstep, bdfC);
		initialstepactive = new BooleanProp(initialstep.getName()+"active", "Initial_step", false);
		props.put(initialstepactive, bdfC);

		checkList = new CheckList();
		checkList.add(new MinValueCheck(0.0));
		if (prefix.equals("Volume"))
			checkList.add(new UnitCheck(PhysicalQuantityID.VOLUME.dimension(), uc, parentFeature));
		else
			checkList.add(new UnitCheck(PhysicalQuantityID.TIME.dimension(), uc, parentFeature));
		maxstep = new DoubleProp("maxstepgenalpha", "Maximum_step", 0.1, checkList);
		props.put(maxstep, bdfC);
		maxstepactive = new BooleanProp(maxstep.getName()+"active", "Maximum_step", false);
		props.put(maxstepactive, bdfC);

		// incrdelay defaults to 15 and is limited to an IntRange starting at 0, with its own
		// "active" toggle.
		prop = new IntegerProp("incrdelay", prefix+"_step_increase_delay", 15, new IntRange(0));
		props.put(prop, bdfC);
		prop = new BooleanProp(prop.getName() + "active", prefix + "_step_increase_delay", false);
		props.put(prop, bdfC);

		// Shown only under manual, with a default of "0.01"; this is the expression addTimeProps
		// splits and parses.
		ChoiceProp timestep = new ChoiceProp("timestepgenalpha", prefix+"_step", "0.01");
		props.put(timestep, new String[]{ "manual"});

		// rhoinf is limited to 0 through 1 with a default of 0.75, and predictor chooses constant
		// or linear.
		DoubleRange dr = new DoubleRange(0.0, 1.0);
		prop = new DoubleProp("rhoinf", "Amplification_for_high_frequency", 0.75, dr);
		props.put(prop, genalphaC);
		timestep = new ChoiceProp("predictor", "Predictor", "linear", new ChoiceOptions(new String[]{ "constant", "linear"}, new String[]{ "Constant", "Linear"}));
		props.put(timestep, genalphaC);

		for (int i = 0; i < props.size(); ++i)
			for (String s : (String[])props.valueAt(i))
				choice.registerProp(s, (Property)props.keyAt(i));
		// The init option gets no nested properties, so only the bdf and genalpha options carry
		// sub-choices.
		timeMethod.registerProp("genalpha", choice);
		pr.registerProp(timeMethod);
	}
}
