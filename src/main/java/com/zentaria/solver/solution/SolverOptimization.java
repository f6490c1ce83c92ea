/*
 * Defines an optimization solver step that registers its settings in two nested property groups
 * plus two shared result and log groups. At run time it turns those settings and the model's
 * optimization data into a native argument set. addProp first runs each child attribute operation
 * against the run state and decides from the active attributes whether the run is stationary or
 * time-dependent. It then wraps the collected primary result under "solprop" in a new argument set
 * and adds constraints, method-specific objective and gradient settings, and callback info.
 * Finally it copies the remaining properties across, except those already handled or excluded.
 * Both nested property groups are static singletons, so every solver instance shares them.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.OptFeatureList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.operations.ExpressionInfo;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.OneToOneEffect;
import com.zentaria.model.opt.OptOperationID;
import com.zentaria.nativemph.assembly.MatrixAssembler;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.resources.EdimInfo;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SolverOptimization extends SolverBase {

    public String getDescription()
    {
        return "Optimization_solver";
    }

    /**
     * Every attribute type name is allowed as a child feature; addProp then requires at least one
     * of them to be active.
     */
    @Override
    public String[] getAllowedSubOperations()
    {
        return SolverOperationID.attributeTypeNames;
    }

	/**
	 * The assembler name joins the sequence tag and the feature tag with a slash, so tags "seq"
	 * and "opt" give "seq/opt". The last argument is false when the sequence has no study, and
	 * otherwise is the study's isGenConv value.
	 */
	@Override
	protected MatrixAssemblerBase createAssembler(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results) {
		return new MatrixAssembler(xmesh, props, results, sequence.tag()+"/"+feature.tag(), sequence.getStudy()==null?false:sequence.getStudy().isGenConv());
	}

	
    /**
     * The four property groups are passed in a fixed order; the first two are the singletons
     * defined below and the last two come from SolverPropertyGroups.
     */
    public SolverOptimization(String tag)
    {
        super(tag, new AbstractSolverProps[]{
                GeneralAttribute.getInstance(),
                OptimizationAttribute.getInstance(),
                SolverPropertyGroups.ResultsWhileSolving.getInstance(),
                SolverPropertyGroups.LogOutput.getInstance()
        });
    }

    /**
     * Holds the optimality tolerance and the cap on objective evaluations; isOneCol always returns
     * true for this group.
     */
    private static class GeneralAttribute extends AbstractSolverProps
    {

        public boolean isOneCol()
        {
            return true;
        }

        @Override
        protected void addProps(PropertyRegistry register, PropFeature feature)
        {
            register.registerProp(new DoubleProp("opttol", "Optimality_tolerance", 1.0E-006D, new DoubleRange(0.0D)));
            register.registerProp(new IntegerProp("nsolvemax", "Maximum_number_of_objective_evaluations", 10000, new IntRange(1)));
        }

        public static GeneralAttribute getInstance()
        {
            return instance;
        }

        /**
         * Created eagerly when the class loads, and the private constructor keeps it the only
         * instance that getInstance ever returns.
         */
        private static GeneralAttribute instance = new GeneralAttribute();

        private GeneralAttribute()
        {
            super("general", "General");
        }
    }

    /**
     * Builds a tree of choice properties in which a child is registered under one value of its
     * parent, so it belongs to that branch only; for example, objcontrib exists only under
     * optsolver "snopt".
     */
    private static class OptimizationAttribute extends AbstractSolverProps
    {

        @Override
        protected void addProps(PropertyRegistry register, PropFeature feature)
        {
            // The top-level method choice; every other property in addProps hangs off either its
            // "snopt" or its "lm" value.
            ChoiceProp2 methodProp = new ChoiceProp2("optsolver", "Method", "snopt", new String[]{
                    "snopt", "lm"
            }, new String[]{
                    "SNOPT", "Levenberg-Marquardt"
            });
            ChoiceProp2 objContribProp = new ChoiceProp2("objcontrib", "Objective_contributions", "all", new String[]{
                    "all", "manual"
            }, new String[]{
                    "All", "Manual"
            });
            methodProp.registerProp("snopt", objContribProp);
            Property expProp = new ChoiceProp("optobj", "Objective_expression", "all_obj_contrib");
            // The objective expression exists only under objcontrib "manual", and its expression
            // info takes its description from the "descr" property registered next.
            ExpressionInfo expInfo = new EdimInfo(-1);
            expInfo.setDescriptionProp("descr");
            expProp.annotate().setExpressionInfo(expInfo);
            objContribProp.registerProp("manual", expProp);
            // descr and its hidden enabling flag descractive both sit under "manual"; addProp
            // later excludes both from the copied properties.
            Property descr = new ChoiceProp("descr", "Description", "");
            descr.annotate().hide();
            BooleanProp descractive = new BooleanProp("descractive", descr.getDescription(), false);
            descr.annotate().setEnabledBy(descr, descractive, null);
            descractive.annotate().hide();
            objContribProp.registerProp("manual", descr);
            objContribProp.registerProp("manual", descractive);
            ChoiceProp2 ggProp = new ChoiceProp2("gradientsnopt", "Gradient_method", "analytic", new String[]{
                    "analytic", "numeric"
            }, new String[]{
                    "Analytic", "Numeric"
            });
            // These two property objects are registered twice. Under the SNOPT numeric gradient
            // both apply, while under the LM gradorder choice "first" gets diffint and "second"
            // gets cendiff, so the same objects are shared by two branches.
            DoubleProp diffintProp = new DoubleProp("diffint", "Difference_interval", 1.5E-008D, new DoubleRange(0.0D));
            DoubleProp cendiffProp = new DoubleProp("cendiff", "Central_difference_interval", 6.0E-006D, new DoubleRange(0.0D));
            ggProp.registerProp("numeric", diffintProp);
            ggProp.registerProp("numeric", cendiffProp);
            methodProp.registerProp("snopt", ggProp);
            // Unlike the SNOPT gradient, which defaults to analytic, the LM gradient defaults to
            // numeric.
            ChoiceProp2 glmProp = new ChoiceProp2("gradientlm", "Gradient_method", "numeric", new String[]{
                    "analytic", "numeric"
            }, new String[]{
                    "Analytic", "Numeric"
            });
            ChoiceProp2 prop = new ChoiceProp2("gradorder", "Gradient_approximation_order", "first", new String[]{
                    "first", "second"
            }, new String[]{
                    "First[order]", "Second[order]"
            });
            prop.registerProp("first", diffintProp);
            prop.registerProp("second", cendiffProp);
            glmProp.registerProp("numeric", prop);
            methodProp.registerProp("lm", glmProp);
            // The QP solver choice belongs only to the SNOPT branch.
            ChoiceProp2 qpProp = new ChoiceProp2("qpsolver", "QP_solver", "cholesky", new String[]{
                    "cholesky", "cg", "qn"
            }, new String[]{
                    "Cholesky", "Conjugate_gradients", "Quasi-Newton"
            });
            methodProp.registerProp("snopt", qpProp);
            // The step condition expression is enabled by the manualstepcond checkbox, with a
            // OneToOneEffect tied to this feature; both are SNOPT-only.
            BooleanProp manualStepCond = new BooleanProp("manualstepcond", "Use_step_condition", false);
            methodProp.registerProp("snopt", manualStepCond);
            ChoiceProp step = new ChoiceProp("stepcond", "Use_step_condition", "");
            step.annotate().setEnabledBy(step, manualStepCond, new OneToOneEffect(feature));
            methodProp.registerProp("snopt", step);
            // The initial damping factor exists only for the LM method.
            methodProp.registerProp("lm", new DoubleProp("lmfact", "Initial_damping_factor", 0.001D, new DoubleRange(0.0D)));
            register.registerProp(methodProp);
        }

        /**
         * These tolerances and the Hessian tuning sit at the top level rather than under a method
         * value, and hessupd exists only while manualhessupd is "on".
         */
        @Override
        protected void addExtraProps(PropertyRegistry register, PropFeature feature)
        {
            register.registerProp(new DoubleProp("feastol", "Linear_constraint_tolerance", 1.0E-006D, new DoubleRange(0.0D)));
            register.registerProp(new DoubleProp("majfeastol", "Nonlinear_constraint_tolerance", 1.0E-006D, new DoubleRange(0.0D)));
            register.registerProp(new DoubleProp("funcprec", "Function_precision", 3.8000000000000003E-011D, new DoubleRange(0.0D)));
            ChoiceProp2 prop = new ChoiceProp2("manualhessupd", "Manual_tuning_of_Hessian_updates", "off", new String[]{
                    "on", "off"
            }, new String[]{
                    "On", "Off"
            });
            prop.registerProp("on", new IntegerProp("hessupd", "Hessian_updates", 10, new IntRange(0)));
            register.registerProp(prop);
        }

        public static OptimizationAttribute getInstance()
        {
            return instance;
        }

        private static OptimizationAttribute instance = new OptimizationAttribute();

        private OptimizationAttribute()
        {
            super("optimization_solver", "Optimization_solver");
        }
    }

    /**
     * Fills the run state's primary result, which has to be set by the child attributes before it
     * is wrapped, and throws FlException when bounds exist, when no attribute is active, or when
     * LM meets a global objective.
     */
    @Override
    public void addProp(SolverRunState solverRunState)
    {
        // The run state is the only collector handed to each child operation.
        ISolverPropCollector stdcolls[] = new ISolverPropCollector[]{
                solverRunState
        };
        // Bounds are rejected before any child attribute runs, so nothing is collected for a model
        // that has any bound.
        if (feature.getModel().opt().bound().tags().length > 0)
            throw new FlException("Control_Variable_Bounds_are_not_yet_supported._Use_Pointwise_Inequality_Constraints_instead");
        boolean hasTransient = false;
        boolean hasStationary = false;
        for (Iterator iter = feature.feature().iterator(); iter.hasNext();)
        {
            // The child operation is executed before the active check below, so the execute call
            // runs for inactive children as well.
            PropFeature propfeat = (PropFeature)iter.next();
            ((SolverOperation)propfeat.getOperation()).execute(sequence, (SolverFeature)propfeat, stdcolls);
            if (!(propfeat instanceof SolverFeature) || !propfeat.isActive())
                continue;
            // The last active attribute decides between a stationary and a time-dependent run
            if (((SolverFeature)propfeat).getOperation() instanceof SolverStationaryAttribute)
            {
                hasStationary = true;
                hasTransient = false;
                continue;
            }
            // Any active attribute whose operation is not a SolverStationaryAttribute counts as
            // time-dependent.
            hasTransient = true;
            hasStationary = false;
        }

        if (!hasTransient && !hasStationary)
            throw new FlException("No_attribute_given_to_the_Optimization_solver");
        if (hasTransient && hasStationary)
            throw new FlException("Internal_error_optimization");
        // The new outer set replaces the primary result, and the values the children collected now
        // sit nested under "solprop".
        NativeArgs arg = new NativeArgs();
        NativeArgs solargs = solverRunState.getPrimaryResult();
        if (hasStationary)
        {
            arg.set("soltype", "static");
            // Only stationary runs drop an "initu" entry from the nested set; time-dependent runs
            // keep it.
            if (solargs.has("initu"))
                solargs.remove("initu");
        } else
        if (hasTransient)
            arg.set("soltype", "timedep");
        arg.set("solprop", solargs);
        solverRunState.setPrimaryResult(arg);
        // Lists property names that the final toProp call skips; manualhessupd and message are
        // always skipped, and each branch below adds more.
        ArrayList propList = new ArrayList();
        propList.add("manualhessupd");
        propList.add("message");
        // Builds three parallel arrays indexed like the constraint tags; with no tags, none of the
        // optconstr keys are set.
        String constrtags[] = feature.getModel().opt().gconstr().tags();
        if (constrtags.length > 0)
        {
            String cons[] = new String[constrtags.length];
            String ub[] = new String[constrtags.length];
            String lb[] = new String[constrtags.length];
            for (int i = 0; i < constrtags.length; i++)
            {
                cons[i] = feature.getModel().opt().gconstr(constrtags[i]).constr();
                ub[i] = feature.getModel().opt().gconstr(constrtags[i]).ubound();
                lb[i] = feature.getModel().opt().gconstr(constrtags[i]).lbound();
                if (feature.getModel().opt().gconstr(constrtags[i]).getDerivedFrom() != null)
                {
                    // For a constraint derived from another feature, the expression and both
                    // bounds are rewritten with complete names relative to that feature's scope,
                    // and then passed through checkRemoveRoot.
                    String root = feature.getModel().opt().gconstr(constrtags[i]).getDerivedFrom().scopeDot();
                    IVariableData varData = feature.getModel().physics().getVarData();
                    cons[i] = varData.replaceWithCompleteNames(cons[i], root);
                    ub[i] = varData.replaceWithCompleteNames(ub[i], root);
                    lb[i] = varData.replaceWithCompleteNames(lb[i], root);
                    cons[i] = varData.checkRemoveRoot(cons[i]);
                    ub[i] = varData.checkRemoveRoot(ub[i]);
                    lb[i] = varData.checkRemoveRoot(lb[i]);
                }
            }

            arg.set("optconstr", cons);
            arg.set("optconstrub", ub);
            arg.set("optconstrlb", lb);
        }
        // Any method value other than "snopt" takes this branch, and "lm" is the only other value
        // offered.
        if (!feature.getString("optsolver").equals("snopt"))
        {
            OptFeatureList objectives = feature.getModel().opt().objective();
            boolean allLSQ = true;
            for (Iterator iter = objectives.iterator(); iter.hasNext();)
            {
                PropFeature objective = (PropFeature)iter.next();
                allLSQ = allLSQ && objective.getOperationID().equals(OptOperationID.LEASTSQUARES.toString());
            }

            // Global objectives cannot be handled by the Levenberg-Marquardt solver
            boolean hasNonLSQObjs = false;
            for (Iterator iter = objectives.iterator(); iter.hasNext();)
            {
                PropFeature objective = (PropFeature)iter.next();
                hasNonLSQObjs = hasNonLSQObjs || objective.getOperationID().equals(OptOperationID.GLOBAL.toString());
            }

            // A single objective whose operation ID is GLOBAL is enough to reject the LM run.
            if (hasNonLSQObjs)
                throw new FlException("Unsupported_mix_of_objective_contributions_for_LM_solver.Disable_non_LSQ_objectives_or_use_SNOPT_and_try_again");
            // In the numeric case, "first" becomes gradorder 1 and any other value becomes 2, and
            // the raw string is then excluded; for an analytic gradient gradorder is not excluded,
            // so toProp copies it as it stands.
            arg.set("gradient", feature.getString("gradientlm"));
            if (feature.getString("gradientlm").equals("numeric"))
            {
                if (feature.getString("gradorder").equals("first"))
                    arg.set("gradorder", 1);
                else
                    arg.set("gradorder", 2);
                propList.add("gradorder");
            }
            // gradientlm has already been sent as "gradient", and the tolerances and Hessian
            // updates are kept out of the LM argument set.
            propList.add("gradientlm");
            propList.add("feastol");
            propList.add("majfeastol");
            propList.add("funcprec");
            propList.add("hessupd");
        } else
        {
            // The "all" choice maps to the token all_obj_contrib, which is also the default of
            // optobj; "manual" sends the user's expression. Both raw properties are then excluded,
            // so only this computed value is sent.
            String optobj = "";
            if ("all".equals(feature.getString("objcontrib")))
                optobj = "all_obj_contrib";
            else
                optobj = feature.getString("optobj");
            propList.add("optobj");
            arg.set("optobj", optobj);
            propList.add("objcontrib");
            // The SNOPT gradient choice is sent under the same "gradient" key that the LM branch
            // uses.
            arg.set("gradient", feature.getString("gradientsnopt"));
            propList.add("gradientsnopt");
            propList.add("manualstepcond");
            // The step condition expression is left out while the manual step condition checkbox
            // is off, so it is passed on only when the checkbox is on.
            if (!feature.getBoolean("manualstepcond"))
                propList.add("stepcond");
            // Optional SNOPT print output, enabled through system properties
            String printdir = System.getProperty("cs.snoptprintdir", "off");
            // Printing is on only when the cs.snoptprintdir system property is set to something
            // other than "off". An empty file name property turns it off again. An existing file
            // of that name is deleted first, and its absolute path is sent as "print".
            if (!printdir.equals("off"))
            {
                String printfile = System.getProperty("cs.snoptprintfile", "snoptout.txt");
                if (!printfile.equals(""))
                {
                    File printfull = new File(printdir, printfile);
                    if (printfull.exists())
                        printfull.delete();
                    arg.set("print", printfull.getAbsolutePath());
                }
            }
        }
        boolean probesActive = false;
        // && binds tighter than ||, so probes are active when selection is "all" and the model has
        // an active probe, or when it is "manual" and the probe list is non-empty. "all" with no
        // active probes gives false.
        if (feature.getString("probesel").equals("all") && feature.getModel().probe().getActiveList().size() > 0 || feature.getString("probesel").equals("manual") && feature.getStringArray("probes").length > 0)
            probesActive = true;
        // Callback info is added when plotting is "on" or probes are active, so a run with probes
        // but no plot still reports back.
        if (feature.getString("plot").equals("on") || probesActive)
            SolverAdaptionUtils.addCallbackInfo(feature, arg);
        // Plot, probe and description settings are always kept out of the copied properties, in
        // both method branches.
        propList.add("plot");
        propList.add("plotgroup");
        propList.add("probes");
        propList.add("probesel");
        propList.add("descr");
        propList.add("descractive");
        // All properties except the listed ones are written into the outer argument set after the
        // explicit values above.
        propSet.toProp(arg, propList);
    }


}
