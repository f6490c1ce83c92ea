package com.zentaria.model.internal;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/** A study: its steps (study features). */
public class Study extends ModelEntity {

    private StudyFeatureList features;

    @Override
    public String getDefaultName() {
        return "Study";
    }

    public StudyFeatureList feature() {
        if (features == null) {
            features = addChild(new StudyFeatureList());
            features.setTag("feature");
        }
        return features;
    }

    public StudyFeature feature(final String tag) {
        return (StudyFeature)feature().get(tag);
    }

    /** The steps of the study (the same list as feature()). */
    public StudyFeatureList getFeature() {
        return feature();
    }

    /** The solution sequences linked to this study, in model order. */
    public EList<SolverSequence> getSolvers() {
        // A new list each call, empty when the study is not in a model. Matching resolves each
        // sequence's study tag, so a sequence linked to another study, or to none, is left out.
        EList<SolverSequence> l = new BasicEList<SolverSequence>();
        Model m = getModel();
        if (m != null) {
            for (SolverSequence s : m.sol()) {
                if (s.getStudy() == this) {
                    l.add(s);
                }
            }
        }
        return l;
    }

    /** Whether the solvers generate convergence plots: no plots are made here. */
    public boolean isGenConv() {
        return false;
    }
}
