/*
 * Configures a Krylov iterative method (GMRES, FGMRES, conjugate gradients or BiCGStab) that works
 * either as a preconditioner or, in linsolver mode, as the main linear solver, and writes its
 * settings into the native arguments of a solver run. Two singleton property groups define the
 * method choice, its dependent options, a termination selector, an error factor and an error-check
 * switch. On creation the node gets an ILU child. getProps first collects the settings of every
 * child preconditioner and then adds the Krylov ones, which go under "prepar" unless the node is
 * in linsolver mode.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;

import java.util.ArrayList;
import java.util.Iterator;

public class SolverKrylovPreconditioner extends SolverPreconditioner {
    public String getDescription() { return "Krylov_preconditioner"; }

    @Override
    public String[] getAllowedSubOperations()
    {
        // Only preconditioner operations may be added beneath this node, and getProps treats each
        // child as a SolverPreconditioner.
        return SolverOperationID.preconditionerNames;
    }

    public SolverKrylovPreconditioner(String tag) {
        super(tag, new AbstractSolverProps[] {
        KrylovOption.getInstance(),
        ErrorCheckOption.getInstance()
        });
    }

    @Override
    protected void addPostCreateInit(SolverSequence seq, PropFeature feat) {
    // A new Krylov node gets an ILU child at once, created with ILU's default op code and primary
    // name; a feature that is not a SolverFeature gets no child.
    if (feat instanceof SolverFeature)
        ((SolverFeature)feat).feature().create(SolverOperationID.ID.ILU.getDefaultOpCode(), SolverOperationID.ID.ILU.getPrimaryName());
    }

    @Override
    protected ArrayList<String> getPropNames()
    {
    // In linsolver mode the list holds "prefun" twice.
    ArrayList names = new ArrayList();
    names.add("prefun");
    if (this.linsolverMode)
        names.add("prefun");
    return names;
    }

    @Override
    public void getProps(SolverRunState rs)
    {
    NativeArgs mainArgs = rs.getPrimaryResult();
    // getPropNames gives one or two "prefun" entries and one more is added here, so toProp never
    // copies the node's own "prefun"; both branches below write it explicitly instead.
    ArrayList names = getPropNames();
    names.add("prefun");
    if (this.linsolverMode) {
        // used as the main linear solver: the chosen Krylov method becomes the linear solver
        mainArgs.putString("prefun", "none");
        mainArgs.putString("linsolver", this.feature.getString("prefun"));
        // Children write into the same run state as this node, so their settings land beside
        // "linsolver" in the main arguments.
        for (Iterator itor = this.feature.feature().iterator(); itor.hasNext(); ) {
        PropFeature pf = (PropFeature)itor.next();
        SolverPreconditioner sp = (SolverPreconditioner)pf.getOperation();
        sp.getProps(this.sequence, (SolverFeature)pf, rs, false);
        }
        // This runs after the children; the names listed are left out, so "prefun" keeps the value
        // set above or by the children.
        this.propSet.toProp(mainArgs, names);
    } else {
        // used as a preconditioner: the child settings go into a nested argument set
        mainArgs.putString("prefun", this.feature.getString("prefun"));
        // A fresh run state wraps childArgs so that children write into the nested set rather than
        // the main one; there "prefun" starts as "none" and a child may overwrite it.
        NativeArgs childArgs = new NativeArgs();
        SolverRunState childRs = new SolverRunState();
        childRs.setPrimaryResult(childArgs);
        childArgs.putString("prefun", "none");
        for (Iterator itor = this.feature.feature().iterator(); itor.hasNext(); ) {
        PropFeature pf = (PropFeature)itor.next();
        SolverPreconditioner sp = (SolverPreconditioner)pf.getOperation();
        sp.getProps(this.sequence, (SolverFeature)pf, childRs, false);
        }
        // The Krylov settings also go into the nested set, not the main arguments, and only after
        // that is the set attached under "prepar".
        this.propSet.toProp(childArgs, names);
        mainArgs.setArgs("prepar", childArgs);
    }
    }

    /**
     * Singleton group labelled Error, collapsed by default, holding only the errorchk choice of
     * auto (the default), on or off.
     */
    private static class ErrorCheckOption extends AbstractSolverProps {
        private static ErrorCheckOption instance = new ErrorCheckOption();

        private ErrorCheckOption()
        {
        super("error", "Error");
        this.defaultExpanded = false;
        }

        public static ErrorCheckOption getInstance()
        {
        return instance; }
        @Override
        public void addProps(PropertyRegistry reg, PropFeature feat) {
        reg.registerProp(new ChoiceProp("errorchk", "Validate_error_estimate", "auto", new String[] { "auto", "on", "off" }, new String[] { "Automatic", "Yes", "No" }));
        }
    }

    private static class KrylovOption
        extends AbstractSolverProps
    {
        private static KrylovOption instance = new KrylovOption();

        private KrylovOption()
        {
        super("krylov", "General");
        }

        public static KrylovOption getInstance() {
        return instance;
        }

        @Override
        public void addProps(PropertyRegistry reg, PropFeature feat) {
        // gmres is the default method; the restart count is tied to gmres and fgmres, and the
        // preconditioning type to gmres, bicgstab and cg but not fgmres.
        ChoiceProp propFun = new ChoiceProp("prefun", "Solver", "gmres", new String[] { "gmres", "fgmres", "cg", "bicgstab" }, new String[] { "GMRES", "FGMRES", "Conjugate_gradients", "BiCGStab" });

        Property restartProp = SolverProperties.restartIterationsProperty();
        propFun.registerProp("gmres", restartProp);
        propFun.registerProp("fgmres", restartProp);

        Property preconTypeProp = SolverProperties.preconditioningTypeProperty();
        propFun.registerProp("gmres", preconTypeProp);
        propFun.registerProp("bicgstab", preconTypeProp);
        propFun.registerProp("cg", preconTypeProp);

        reg.registerProp(propFun);

        ChoiceProp stop;
        // Under a coarse solver the termination selector is built with "tol", elsewhere with
        // "iter".
        if (SolverOperationID.isEntityOfType(SolverKrylovPreconditioner.getParent(feat), SolverCoarse.class)) {
            stop = SolverProperties.terminationSelector("tol");
        } else {
            stop = SolverProperties.terminationSelector("iter");
        }

        reg.registerProp(stop);
        }

        @Override
        public void addExtraProps(PropertyRegistry reg, PropFeature feat)
        {
        // Extra props hold only the error factor, with 1.0 as its value.
        reg.registerProp(SolverProperties.errorFactorProperty(1.0D));
        }
        }
}
