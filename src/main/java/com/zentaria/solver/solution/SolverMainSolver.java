/*
 * Main linear solver node whose behaviour depends on the solver it sits under. addInit looks at
 * the parent's type to pick the view ID and to record whether the parent is non-coarse.
 * contributeProps lets the node contribute settings only when that flag is set, the feature is
 * active and no active coupling sibling exists. After creation under a time-dependent or
 * stationary solver, it points the linsolver of every active fully coupled sibling at itself.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.IOperation;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;

import java.util.Iterator;

public abstract class SolverMainSolver extends SolverLinear
{
    /**
     * False until addInit finds a parent that is a PropFeature but not a coarse solver.
     */
    boolean nonCoarse;

    public SolverMainSolver(String tag, AbstractSolverProps[] populator)
    {
        super(tag, populator);

        this.nonCoarse = false;
    }

    @Override
    public final boolean contributeProps()
    {
    boolean flag = (this.nonCoarse) && (this.feature.isActive());
    if (flag) {
        // an active coupling sibling takes over the settings
        for (Iterator itor = ((PropFeatureList)this.feature.getContainer()).iterator(); itor.hasNext(); ) { PropFeature pf = (PropFeature)itor.next();
        if ((pf.isActive()) && (SolverOperationID.isEntityOfType(pf, SolverCoupling.class)))
        return false; }
    }
    return flag;
    }

    @Override
    public final void addInit(SolverSequence ss, PropFeature feat) {
        ModelEntity parent = getParent(feat);
        // If the parent is not a PropFeature, neither the view ID nor nonCoarse changes.
        if ((parent instanceof PropFeature))
            if (SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
                setViewID("co");
                this.nonCoarse = false;
            } else {
                this.nonCoarse = true;
                // A non-coarse parent of any other type leaves the current view ID unchanged.
                if (SolverOperationID.isEntityOfType(parent, SolverTimeBase.class))
                    setViewID("time");
                else if (SolverOperationID.isEntityOfType(parent, SolverStationary.class))
                    setViewID("stat");
            }
    }

    @Override
    protected void addPostCreateInit(SolverSequence seq, PropFeature feat)
    {
        SolverFeature sf;
        if (!(feat instanceof SolverFeature))
            return;
        sf = (SolverFeature)feat;
        SolverFeatureList sfl = (SolverFeatureList)sf.getContainer();
        PrimitiveModelEntity parent = sfl.getContainer();
        if ((parent instanceof SolverFeature)) {
            IOperation parentOp = ((SolverFeature)parent).getOperation();
            // Example: creating this solver with tag "d1" under a stationary solver sets linsolver
            // to "d1" on each active fully coupled sibling; inactive siblings keep their value,
            // and under any other parent nothing changes.
            if (((parentOp instanceof SolverTimeBase)) || ((parentOp instanceof SolverStationary))) {
                Iterator itor = sfl.iterator();
                while (itor.hasNext()) {
                    PropFeature pf = (PropFeature)itor.next();
                    if ((((SolverFeature)pf).getOperation() instanceof SolverFullyCoupled) && (pf.isActive()))
                        pf.set("linsolver", feat.tag());
                }
            }
       }
    }
}
