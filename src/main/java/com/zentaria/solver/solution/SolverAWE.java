/*
 * Defines a solver step that passes eight property groups to its base, wires property-change
 * handlers, creates two default child operations when it is created, and fills a native property
 * builder on each run. addProp first lets every child operation write into the shared run state.
 * It then sets fixed and derived entries: the nonlin mode, the output solution, fully qualified
 * awefunc expressions and the plot callback. Last, it hands a list of property names to
 * propSet.toProp. The nested static classes are eagerly built singleton groups that declare the
 * settings addProp later reads, such as awefunc, storelinpoint, outsollinearized, plot and
 * probesel.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.ModelNode;
import com.zentaria.model.internal.ModelNodeList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.LoadParameters;
import com.zentaria.model.operations.OneToOneEffect;
import com.zentaria.nativemph.assembly.StudyMatrixAssembler;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleBoundary;
import com.zentaria.nativeutil.properties.DoubleLowerBound;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.IntChoiceOptions;
import com.zentaria.nativeutil.properties.IntegerProp;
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
import com.zentaria.solver.events.SolverSolnumHandler;
import com.zentaria.solver.events.SubListHandler;
import com.zentaria.util.classes.FlFileTypes;

import java.util.ArrayList;
import java.util.List;

public class SolverAWE
        extends SolverBase
{

    public SolverAWE(String tag)
    {
        // Every group is a shared singleton, so all SolverAWE instances pass the same group
        // objects to the base; only the feature data differs per step.
        super(tag, new AbstractSolverProps[] { AweGeneralSettings.getInstance(), AweTolerancesSettings.getInstance(),
                AweExpansionSettings.getInstance(), AweLinearizationPointSettings.getInstance(),
                SolverPropertyGroups.ResultsWhileSolving.getInstance(), SolverPropertyGroups.OutputParameters.getInstance(),
                AweAdvancedSettings.getInstance(), SolverPropertyGroups.LogOutput.getInstance() });
    }

    @Override
    public void addEventHandlers(ModelEventManager manager, SolverSequence parent, SolverFeature container)
    {
        // A change to linpsol notifies both the sub-list handler and the solution-number handler,
        // while a change to linpsoluse notifies only the solution-number handler.
        manager.addPropertyEventHandler(container, PROPERTY_EVENT_TYPES.PROPERTY, "linpsol", container,
                SubListHandler.getInstance().getEvent().toString(), false);
        manager.addPropertyEventHandler(container, PROPERTY_EVENT_TYPES.PROPERTY, "linpsol", container,
                SolverSolnumHandler.getInstance().getEvent().toString(), false);
        manager.addPropertyEventHandler(container, PROPERTY_EVENT_TYPES.PROPERTY, "linpsoluse", container,
                SolverSolnumHandler.getInstance().getEvent().toString(), false);
        // Both singleton handlers are also attached to this container through the same manager.
        SolverSolnumHandler.getInstance().attach(container, manager);
        SubListHandler.getInstance().attach(container, manager);

    }

    @Override
    public void postCreateInit(SolverSequence parent, SolverFeature container)
    {
        // A newly created step always starts with a direct child and an advanced child, each
        // created with its ID's default op code and primary name.
        container.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(), SolverOperationID.ID.DIRECT.getPrimaryName());
        container.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(), SolverOperationID.ID.ADV.getPrimaryName());
    }

    @Override
    public String[] getAllowedSubOperations()
    {
        // Child operations that can be added are limited to the linear advanced name set.
        return SolverOperationID.linearAdvancedNames;
    }

    @Override
    protected void addProp(SolverRunState solverData)
    {

        // The builder receives the child operations' contributions as well as everything this
        // method sets on it directly.
        NativePropBuilder primProp = solverData.getPrimaryResult();

        // Every child feature executes against the same one-element collector array, so all child
        // contributions reach solverData before this step writes its own entries.
        ISolverPropCollector[] pc = new ISolverPropCollector[] { solverData };
        for (PropFeature f : feature.feature())
            ((SolverOperation) f.getOperation()).execute(sequence, (SolverFeature) f, pc);

        // These names are handed to propSet.toProp at the end. Several of them, such as awefunc,
        // are also written explicitly in this method, and the plot and probe names are appended
        // later.
        List<String> solverOptions = new ArrayList<String>();
        solverOptions.add("linpmethod");
        solverOptions.add("linpsol");
        solverOptions.add("linpsolhide");
        solverOptions.add("linpsoluse");
        solverOptions.add("loadparameters");
        solverOptions.add("outsollinearized");
        solverOptions.add("solfileblock");
        solverOptions.add("solnum");
        solverOptions.add("solnumdescr");
        solverOptions.add("solvertype");
        solverOptions.add("t");
        solverOptions.add("timeinterp");
        solverOptions.add("message");
        solverOptions.add("awefunc");

        // nonlin is always set to linper, whatever the feature settings are.
        primProp.set("nonlin", "linper");

        // storeLinpoint runs before outsol is chosen. When storelinpoint is true, outsol is forced
        // to du and outsollinearized is ignored. Otherwise the outsollinearized choice (u or du,
        // default du) is passed through.
        storeLinpoint(solverData);
        if(feature.getBoolean("storelinpoint"))
            primProp.set("outsol", "du");
        else
            primProp.set("outsol", (feature.getString("outsollinearized")));
        // The array returned by getStringArray is overwritten entry by entry with qualified names,
        // and that same array is what goes into the builder. An empty array skips the loop and
        // sends an empty list.
        String[] awefuncs = feature.getStringArray("awefunc");
        for (int i = 0; i < awefuncs.length; ++i){
            IVariableData vdata = feature.getModel().physics().getVarData();
            String s = vdata.replaceWithCompleteNames(awefuncs[i], feature.scopeDot());
            // If the first qualification did not give a root-anchored name and the model has
            // exactly one model node, names are resolved a second time in that node's scope. With
            // zero nodes or several nodes, the first result is kept.
            if(!s.startsWith("root.") && feature.getModel().modelNode().size() == 1){
                ModelNodeList mn = feature.getModel().modelNode();
                s = vdata.replaceWithCompleteNames(s, ((ModelNode)mn.get(mn.tags()[0])).scopeDot());
            }
            // checkRemoveRoot is applied to every entry, whichever branch produced it.
            awefuncs[i] = vdata.checkRemoveRoot(s);
        }

        primProp.set("awefunc", awefuncs);
        boolean plotSomething = false;
        // Probes count as something to plot only when probesel is all and at least one probe is
        // active, or probesel is manual and at least one probe is listed. For example, manual with
        // an empty probes array leaves the flag false, and any other probesel value never sets it.
        if ((feature.getString("probesel").equals("all") && feature.getModel().probe().getActiveList().size() > 0)
                || (feature.getString("probesel").equals("manual") && feature.getStringArray("probes").length > 0))
            plotSomething = true;

        // Qualifying probes alone are enough to add the callback info, even when plot is off.
        if (feature.getString("plot").equals("on") || plotSomething)
            SolverAdaptionUtils.addCallbackInfo(feature, primProp);

        // The plot and probe names join the list whether or not the callback was added.
        solverOptions.add("plot");
        solverOptions.add("plotgroup");
        solverOptions.add("probes");
        solverOptions.add("probesel");

        // The list is handed over only after every explicit set above has been made.
        propSet.toProp(primProp, solverOptions);
    }


    @Override
    protected MatrixAssemblerBase createAssembler(Xmesh mesh, NativePropBuilder props,
                                                  NativePropBuilder results)
    {
        // The assembler's label joins the sequence tag and the feature tag with a slash; for
        // example, tags sol1 and s1 give sol1/s1. A sequence without a study passes false instead
        // of dereferencing a null study.
        return new StudyMatrixAssembler(mesh, props, results, sequence.tag() + "/" + feature.tag(),
                sequence.getStudy() == null ? false : sequence.getStudy().isGenConv());
    }

    public String getDescription()
    {
        return "AWE_solver";
    }

    /**
     * Singleton general group that declares the parameter names and values, a parameter-file
     * loader, and the awefunc expression list that addProp qualifies.
     */
    private static class AweGeneralSettings extends AbstractSolverProps
    {

        private static AweGeneralSettings instance;

        /**
         * The instance is created when the class loads, so getInstance returns the same ready
         * object on every call.
         */
        static
        {
            instance = new AweGeneralSettings();
        }


        private AweGeneralSettings()
        {
            super("general", "General");
        }


        public static AweGeneralSettings getInstance()
        {
            return instance;
        }


        @Override
        protected void addProps(PropertyRegistry props, PropFeature container)
        {
            // pname starts as an empty array, so no parameter names exist until some are entered.
            props.registerProp(new StringArrayProp("pname", "Parameter_name", new String[0]));
            // Validation is switched off for plist, and its default is an empty expression.
            ExpressionProp plist = new ExpressionProp("plist", "Parameter_values", "");
            plist.setValidate(false);
            props.registerProp(plist);
            // loadparameters has an empty default. It browses to open files of type X, and its
            // LoadParameters side effect is bound to the container passed in.
            ChoiceProp loadparams = new ChoiceProp("loadparameters", "Load_parameter_values", "");
            FlFileTypes.Type[] types = new FlFileTypes.Type[] { FlFileTypes.Type.X };
            loadparams.annotate().setBrowse("Load_parameter_values", PropAnnotationInfo.BrowseOperation.OPEN, types);
            loadparams.addSideEffect(new LoadParameters(container));
            props.registerProp(loadparams);
            // awefunc starts empty, and addProp then sends an empty array.
            props.registerProp(new StringArrayProp("awefunc", "Expressions", new String[0]));
        }

    }


    /**
     * Singleton tolerances group with two non-negative doubles.
     */
    private static class AweTolerancesSettings extends AbstractSolverProps
    {

        private static AweTolerancesSettings instance;

        static
        {
            instance = new AweTolerancesSettings();
        }


        private AweTolerancesSettings()
        {
            super("tolerances", "Tolerances");
        }


        public static AweTolerancesSettings getInstance()
        {
            return instance;
        }


        @Override
        protected void addProps(PropertyRegistry props, PropFeature container)
        {
            // rtol defaults to 0.01 and atol to 0.001; both have a lower bound of 0.
            props.registerProp(new DoubleProp("rtol", "Relative_tolerance", 0.01D, new DoubleLowerBound(0.0D)));
            props.registerProp(new DoubleProp("atol", "Absolute_tolerance", 0.001D, new DoubleLowerBound(0.0D)));
        }

    }

    /**
     * Singleton expansion group; clearing defaultExpanded in its constructor makes it start
     * collapsed.
     */
    private static class AweExpansionSettings extends AbstractSolverProps
    {

        private static AweExpansionSettings instance;

        static
        {
            instance = new AweExpansionSettings();
        }


        private AweExpansionSettings()
        {
            super("expansionsettings", "Expansion_settings");
            defaultExpanded = false;
        }

        public static AweExpansionSettings getInstance()
        {
            return instance;
        }


        @Override
        protected void addProps(PropertyRegistry props, PropFeature container)
        {
            // Evaluation points default to the expression range(0.1,0.1,0.9) and are registered
            // with validation off.
            ExpressionProp expeval = new ExpressionProp("expeval", "Evaluation_points", "range(0.1,0.1,0.9)");
            expeval.setValidate(false);
            props.registerProp(expeval);

            // expsize accepts only the integers 1 through 5, whose labels equal their values, and
            // defaults to 3.
            IntChoiceOptions sizeOptions = new IntChoiceOptions(new int[] { 1, 2, 3, 4, 5 }, new String[] { "1", "2", "3", "4", "5" } );
            props.registerProp(new IntegerProp("expsize", "Expansion_size", 3, sizeOptions));

            // exptype is either pade, the default, or taylor.
            ChoiceOptions etype = new ChoiceOptions(new String[] { "pade", "taylor" }, new String[] { "Pade", "Taylor" });
            props.registerProp(new ChoiceProp("exptype", "Expansion_type", "pade", etype));
        }

    }

    /**
     * Singleton advanced group that starts collapsed.
     */
    private static class AweAdvancedSettings extends AbstractSolverProps
    {

        private static AweAdvancedSettings instance;

        static
        {
            instance = new AweAdvancedSettings();
        }

        private AweAdvancedSettings()
        {
            super("advanced", "Advanced");
            this.defaultExpanded = false;
        }

        public static AweAdvancedSettings getInstance()
        {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry props, PropFeature container)
        {
            // minint defaults to 0 with a boundary of 0, and it is registered together with a
            // OneToOneEffect on the container.
            props.registerProp(new DoubleProp("minint", "Minimal_interval", 0.0d, new DoubleBoundary(0.0d)),
                    new OneToOneEffect(container));
            props.registerProp(new BooleanProp("acceptshort", "Accept_short_intervals", true));

            // aweassemble chooses between all, the default, and one.
            ChoiceOptions assemblyOptions = new ChoiceOptions(new String[] {"all", "one"}, new String[] {"All", "One"});
            props.registerProp(new ChoiceProp("aweassemble", "Assembly_strategy", "all", assemblyOptions));
        }
    }

    /**
     * Singleton linearization-point group that starts collapsed. It declares where the
     * linearization solution comes from and whether it is stored in the output.
     */
    private static class AweLinearizationPointSettings extends AbstractSolverProps
    {

        private static AweLinearizationPointSettings instance;

        static
        {
            instance = new AweLinearizationPointSettings();
        }

        private AweLinearizationPointSettings()
        {
            super("linearization_point", "Linearization_point");
            this.defaultExpanded = false;
        }

        public static AweLinearizationPointSettings getInstance()
        {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry props, PropFeature container)
        {
            // The linp method selector defaults to init.
            props.registerProp(SolverProperties.methodSelector("linp", "Prescribed_by", "init"));
            // linpsol is built first because both the solution selector and the solver-type and
            // time properties are derived from this handle. It draws on the model's solution list.
            PropertyHandle linpsol = SolverProperties.zeroSolutionGroup(container, "linpsol", container.getModel().sol());
            props.registerProp(linpsol);
            props.registerProp(SolverProperties.solutionSelector(linpsol, container, false));
            // Whatever properties the helper returns are registered one by one, in the order they
            // are returned.
            Property[] solnumProps = SolverProperties.solverTypeAndTimeProperties(props, linpsol, container, "", true, false);
            for (Property prop : solnumProps)
                props.registerProp(prop);
            // storelinpoint defaults to false, so addProp normally takes outsol from
            // outsollinearized.
            props.registerProp(new BooleanProp("storelinpoint", "Store_linearization_point_and_deviation_in_output", false));
        }

        /**
         * outsollinearized is registered through addExtraProps instead of addProps. It chooses u
         * or du, defaults to du, and addProp reads it only when storelinpoint is false.
         */
        @Override
        protected void addExtraProps(PropertyRegistry props, PropFeature container)
        {
            ChoiceOptions outsolOptions = new ChoiceOptions(new String[] {"u", "du"}, new String[] {"Solution", "Increment"});
            props.registerProp(new ChoiceProp("outsollinearized", "Solution_to_store_in_output", "du", outsolOptions));
        }
    }

}
