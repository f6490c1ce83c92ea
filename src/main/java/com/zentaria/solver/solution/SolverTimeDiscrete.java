/*
 * Time-discrete solver operation: it registers general, tolerance, results-while-solving, output
 * and log property groups and supplies the time-specific native properties. addTimeProps sets
 * odesolver to "discrete" and turns the timestepdiscrete text into numeric timestep values by
 * splitting on spaces, resolving through the property's parameter database when one exists and
 * parsing each entry with units; if that fails the raw text is passed on instead. The nested
 * groups are singletons that register the time list, step, level count, relative tolerance and
 * output storage properties.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.params.ParamDatabase;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleArrayProp;
import com.zentaria.nativeutil.properties.DoubleMin;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.solution.SolverPropertyGroups.AbsoluteTolerance;
import com.zentaria.solver.solution.SolverPropertyGroups.LogOutput;
import com.zentaria.solver.solution.SolverPropertyGroups.ResultsWhileSolving;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;

public class SolverTimeDiscrete extends SolverTimeBase
{
    public SolverTimeDiscrete(String id)
    {
        super(id, new AbstractSolverProps[] { GeneralProp.getInstance(), AbsoluteTolerance.getInstance(), ResultsWhileSolving.getInstance(), OutputProp.getInstance(), LogOutput.getInstance() });
    }


    public String getDescription()
    {
        return "Time_discrete_solver";
    }


    @Override
    public String[] getAllowedSubOperations()
    {
        // Uses the adaptive time-solver sub-operation list instead of the base class's
        // timeSolverNames.
        return SolverOperationID.timeAdaptiveSolverNames;
    }


    @Override
    protected void addTimeProps(NativePropBuilder prop, ArrayList<String> localProps)
    {
        // Time solver type and fixed step size
        localProps.add("timestepdiscrete");
        localProps.add("tdescr");

        prop.setValue("odesolver", "discrete");

        String step = this.feature.getString("timestepdiscrete");

        try
        {
            String[] values = null;

            // A space after the first character marks a list, e.g. "0.01 0.02" gives two entries;
            // indexOf > 0 means a leading space alone does not count as a list.
            if(step.indexOf(" ") > 0)
            {
                // A non-scalar value entered
                values = step.split(" ");
            }
            else
            {
                // A scalar is entered
                values = (new String[] { this.feature.getString("timestepdiscrete") });
            }

            ParamDatabase pdb = this.getPropSet().getFromAllProperty("timestepdiscrete").getParamDatabase();

            if(pdb != null)
            {
                // Entries are resolved through parameters only when the property has a parameter
                // database.
                values = pdb.resolve(null, values);
            }

            DoubleList parsedValues = new DoubleList();

            for(int i = 0; i < values.length; ++i)
            {
                String value = values[i];
                parsedValues.add(ParseUtil.parseValue(value, "timstepdiscrete", this.propSet.getUnitConverter()));
            }

            prop.setValue("timestep", parsedValues.toArray());
        }
        catch(FlException e)
        {
            // On any FlException from resolving or parsing, the unparsed text is stored as
            // timestep, so a value that cannot be parsed still reaches prop.
            prop.setValue("timestep", this.feature.getString("timestepdiscrete"));
        }
    }

    /**
     * Eagerly created singleton shared by every instance of this solver.
     */
    private static class GeneralProp extends AbstractSolverProps
    {
        private static GeneralProp instance = new GeneralProp();


        private GeneralProp()
        {
            super("general", "General");
        }


        public static GeneralProp getInstance()
        {
            return instance;
        }


        @Override
        protected void addProps(PropertyRegistry reg, PropFeature feat)
        {
            reg.registerProp(SolverProperties.userDefinedControlGroup(feat, new String[] { SolverType.Transient.name() }, null));
            PropAnnotationInfo.Condition notUserCondition = SolverProperties.notUserControlCondition(feat);
            UnitCheck timeRef = new UnitCheck(PhysicalQuantityID.TIME.dimension(), reg.getUnitConverter(), feat);
            // tlist defaults to the range(0,0.1,1) expression, starts hidden and carries the
            // not-user visibility condition, as rtol does below.
            DoubleArrayProp tlist = new DoubleArrayProp("tlist", "Times", "range(0,0.1,1)", timeRef);
            tlist.setVisible(false);
            SolverProperties.applyVisibilityCondition(tlist, notUserCondition);
            reg.registerProp(tlist);
            ChoiceProp stepSize = new ChoiceProp("timestepdiscrete", "Time_step", "0.01");
            reg.registerProp(stepSize);
            // prevlevels defaults to 2 under an IntRange(1) constraint; rtol defaults to 0.01 with
            // DoubleMin(0.0).
            reg.registerProp(new IntegerProp("prevlevels", "Number_of_time_discrete_levels", 2, new IntRange(1)));
            DoubleProp relTol = new DoubleProp("rtol", "Relative_tolerance", 0.01D, new DoubleMin(0.0D));
            SolverProperties.applyVisibilityCondition(relTol, notUserCondition);
            reg.registerProp(relTol);
        }
    }
    /**
     * tout chooses between storing at the tlist times and at the solver's own steps, which is the
     * value afterSolve in the base class inspects.
     */
    public static class OutputProp extends AbstractSolverProps
    {
        private static OutputProp instance;


        static
        {
            instance = new OutputProp();
        }


        private OutputProp()
        {
            super("output", "Output");
            // Output group starts collapsed.
            this.defaultExpanded = false;
        }


        public static OutputProp getInstance()
        {
            return instance;
        }


        @Override
        public void addProps(PropertyRegistry reg, PropFeature feat)
        {
            ChoiceOptions tout = new ChoiceOptions(new String[] { "tlist", "tsteps" }, new String[] { "Specified_times", "Steps_taken_by_solver" });
            reg.registerProp(new ChoiceProp("tout", "Times_to_store", "tlist", tout));
            reg.registerProp(new BooleanProp("solfile", "Store_solution_out-of-core", true));
        }


        @Override
        protected void addExtraProps(PropertyRegistry reg, PropFeature feat)
        {
            // solfileblock, default 16 MB, is registered as an extra property and is among the
            // local properties the base addProp copies into the native set.
            reg.registerProp(new IntegerProp("solfileblock", "Max_size_of_solution_block_(MB)", 16, new IntRange(1)));
        }
    }
}
