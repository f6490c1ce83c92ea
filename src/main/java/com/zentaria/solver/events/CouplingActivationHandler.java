/*
 * When a feature becomes active, this handler makes it the only active coupling among its sibling
 * solver features, sets or clears their NODEACTIVATE and NOREMOVE flags, and then calls
 * LinearSolverHandler.activateLinearSolver for the feature. If the feature's operation is a
 * segregated step, the handler activates the feature that owns that step instead. Its own activate
 * and deactivate calls can raise more events, so the static updating flag makes any nested call do
 * nothing until the outer call ends. The event dispatch reaches applyActivation through
 * getInstance and onModelEntityEvent.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.operations.IOperation;
import com.zentaria.solver.solution.SolverCoupling;
import com.zentaria.solver.solution.SolverSegStepBase;
import com.zentaria.solver.solution.SolverTime;

import java.util.Iterator;

/**
 * Coupling activation handler.
 */
public class CouplingActivationHandler extends SolverEventHandler {

    /**
     * Eagerly created shared handler returned by getInstance; it is bound to the COUPLED_ACTIVE
     * event.
     */
    private static SolverEventHandler instance = new CouplingActivationHandler();
    /**
     * Static, so one flag is shared by every caller; it is true only while an applyActivation call
     * is running.
     */
    private static boolean updating = false;

    public CouplingActivationHandler() {
        super(SolverEvent.COUPLED_ACTIVE);
    }

    @Override
    public void onModelEntityEvent(SolverSequence solverSeq,  PropFeature propFeature, ModelEntityEvent event) {
        applyActivation(propFeature);
    }

    public static SolverEventHandler getInstance() {
        return instance;
    }

    /**
     * Applies coupling activation.
     * @param feature propFeature
     */
    public static void applyActivation(PropFeature feature) {
        // An inactive feature, or a call made while an update is in progress, is ignored. For
        // example, when active(false) is called on a sibling coupling below and that raises
        // another event, the nested call returns here at once.
        if (feature.isActiveFlag() && !updating) {
            // Guards against re-entrant calls caused by the updates made below
            try {
                updating = true;
                SolverFeatureList solFeatList = null;
                IOperation operation = feature.getOperation();
                PropFeature parentFeature = feature;
                // For a segregated step, the step sits in a SolverFeatureList whose container is
                // the owning feature. That owner's own container is the list that is scanned for
                // siblings.
                if (operation instanceof SolverSegStepBase) { // A segregated step activates its owning feature
                    feature.getEntityFlags().remove(ModelEntityFlags.NODEACTIVATE.getLiteral());
                    feature.getEntityFlags().remove(ModelEntityFlags.NOREMOVE.getLiteral());
                    parentFeature = (PropFeature) ((SolverFeatureList) feature.getContainer()).getContainer();
                    solFeatList = (SolverFeatureList) parentFeature.getContainer();
                    // The owner's flags are cleared before active(true) and added back after it,
                    // so the owner ends up active and carrying both flags.
                    parentFeature.getEntityFlags().remove(ModelEntityFlags.NODEACTIVATE.getLiteral());
                    parentFeature.getEntityFlags().remove(ModelEntityFlags.NOREMOVE.getLiteral());
                    parentFeature.active(true);
                    parentFeature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
                    parentFeature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
                } else {
                	// In this branch the feature itself is the coupling, and its list's container
                	// must be a SolverFeature, or the cast on the next line throws
                	// ClassCastException.
                	solFeatList = (SolverFeatureList) feature.getContainer();
                    SolverFeature sol = (SolverFeature) solFeatList.getContainer();
                    // If the owning solver's operation is not a SolverTime, both flags are added
                    // to the feature; if it is, both flags are cleared.
                    if (!(sol.getOperation() instanceof SolverTime)) { // Outside a time-dependent solver these are fixed
                        feature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
                        feature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
                    } else {
                        feature.getEntityFlags().remove(ModelEntityFlags.NODEACTIVATE.getLiteral());
                        feature.getEntityFlags().remove(ModelEntityFlags.NOREMOVE.getLiteral());
                    }
                }
                // Deactivate the other couplings owned by the same solver.
                if (solFeatList.getContainer() instanceof SolverFeature) {
                    // Every entry in the list must be a SolverFeature, or the cast throws.
                    for (Iterator it = solFeatList.iterator(); it.hasNext();) {
                        SolverFeature solFeat = (SolverFeature) it.next();
                        IOperation op = solFeat.getOperation();
                        // parentFeature is the feature itself outside the segregated case, so the
                        // newly activated coupling is skipped. Only entries whose operation is a
                        // SolverCoupling are deactivated, and their flags are cleared first.
                        if (!solFeat.equals(parentFeature) && op instanceof SolverCoupling) {
                            solFeat.getEntityFlags().remove(ModelEntityFlags.NODEACTIVATE.getLiteral());
                            solFeat.getEntityFlags().remove(ModelEntityFlags.NOREMOVE.getLiteral());
                            solFeat.active(false);
                        }
                    }
                }

                // Passes the original feature, not parentFeature, even when a segregated step
                // triggered this call.
                LinearSolverHandler.activateLinearSolver(feature);

            } finally {
                // Reset in finally so that an exception does not leave every later call ignored.
                updating = false;
            }
        }
    }
}
