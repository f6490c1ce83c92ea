/*
 * Base for solver steps that couple to a main solver. postCreateInit first runs the subclass hook,
 * then for fully coupled or segregated step operations searches a surrounding feature list for
 * active main solver entities and writes the tag it finds into the feature's 'linsolver' property.
 * It then applies the activation state through CouplingActivationHandler. addEventHandlers
 * registers handlers for later changes of 'linsolver' and of the active flag.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.events.CouplingActivationHandler;
import com.zentaria.solver.events.LinSolverChangeHandler;

import java.util.Iterator;

public abstract class SolverCoupling extends SolverStandardAttributeNode {

    public SolverCoupling(String description, AbstractSolverProps[] aspectProps) {
        super(description, aspectProps);
    }

    /**
     * Registers a handler for changes of the linsolver property and a handler for activation changes.
     */
    @Override
    public void addEventHandlers(ModelEventManager modelEvents, SolverSequence sequence, SolverFeature feat) {
        String name = "linsolver";
        String handler = LinSolverChangeHandler.getInstance().getEvent().toString();
        modelEvents.addPropertyEventHandler(feat, PROPERTY_EVENT_TYPES.PROPERTY, name, feat, handler, false);
        CouplingActivationHandler activationHandler = (CouplingActivationHandler) CouplingActivationHandler.getInstance();
        modelEvents.addEntityEventHandler(feat, ENTITY_EVENT_TYPES.ACTIVE, feat, activationHandler.getEvent().toString(), false);
    }

    /**
     * Hook for subclasses, run at the start of postCreateInit.
     */
    @Override
    protected void addPostCreateInit(SolverSequence sequence, PropFeature feature) {
    }

    /**
     * Final so subclasses cannot reorder the fixed sequence of hook, linsolver lookup and
     * activation; they extend it only through addPostCreateInit.
     */
    @Override
    public final void postCreateInit(SolverSequence sequence, SolverFeature feat) {
        addPostCreateInit(sequence, feat);
        // A fully coupled step looks among its own siblings, the entries of the list that contains
        // it.
        if(SolverOperationID.isOperationOfType(this, SolverFullyCoupled.class)) {
            PropFeatureList fList = (PropFeatureList)feat.getContainer();
            Iterator iterator = fList.iterator();
            while(iterator.hasNext()) {
                PropFeature cFeat = (PropFeature)iterator.next();
                // The loop never breaks, so with several active main solvers the last one in list
                // order sets 'linsolver'; with none, the property keeps its previous value.
                if(cFeat.isActive() && SolverOperationID.isEntityOfType(cFeat, SolverMainSolver.class)) {
                    feat.set("linsolver", cFeat.tag());
                }
            }
        } else if(SolverOperationID.isOperationOfType(this, SolverSegStep.class)) {
            // A segregated step sits one level deeper: its list belongs to a parent entity, and
            // the main solvers are searched in that parent's own list, reached by two getContainer
            // calls.
            SolverFeatureList seg = (SolverFeatureList)feat.getContainer();
            SolverFeatureList sList = (SolverFeatureList)seg.getContainer().getContainer();
            Iterator i;
            PropFeature sf;
            for(i = sList.iterator(); i.hasNext();) {
                sf = (PropFeature)i.next();
                if(sf.isActive() && SolverOperationID.isEntityOfType(sf, SolverMainSolver.class)) {
                    feat.set("linsolver", sf.tag());
                }
            }
        }
        // Runs for every operation type, including ones matching neither branch, and only after
        // 'linsolver' has been set.
        CouplingActivationHandler.applyActivation(feat);
    }
}
