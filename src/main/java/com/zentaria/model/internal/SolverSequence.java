package com.zentaria.model.internal;

import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

/**
 * A solution sequence: its features (study step, variables, solvers ...), the save point it
 * solves on, its solution and what the solution was computed for.
 */
public class SolverSequence extends ModelEntity {

    /** Attribute id of the solution native in attribute events. */
    public static final int SOLUTIONNATIVE = 18;
    /** Attribute id of the attached state (isAttached) in attribute events. */
    public static final int ATTACHED = 26;

    /**
     * Stays null until feature() is first called; feature() creates it and gives it the tag
     * "feature".
     */
    private SolverFeatureList features;
    private SavePoint savePoint;
    private SolutionNative solutionnative;
    private final SolutionInfo solutioninfo = new SolutionInfo();
    private SOLSEQ_TYPES solType = SOLSEQ_TYPES.SEQUENCE;
    private SOLVER_MODE solverMode = SOLVER_MODE.DONE;
    private String studyTag;
    private Model modelRef;

    @Override
    public String getDefaultName() {
        return "Solution";
    }

    /** The features of the sequence; only the operations the provider offers can be created. */
    public SolverFeatureList feature() {
        if (features == null) {
            features = addChild(new SolverFeatureList());
            features.setTag("feature");
        }
        return features;
    }

    public SolverFeature feature(final String tag) {
        return (SolverFeature)feature().get(tag);
    }

    /** The features of the sequence (the same list as feature()). */
    public SolverFeatureList getFeature() {
        return feature();
    }

    public SavePoint getSavePoint() {
        return savePoint;
    }

    public void setSavePoint(final SavePoint sp) {
        this.savePoint = sp;
    }

    /** The first xmesh of the save point, or null. */
    public Xmesh getXmesh() {
        return savePoint == null || savePoint.getXmesh() == null ? null : savePoint.getXmesh().getXmesh();
    }

    public SolutionNative getSolutionnative() {
        return solutionnative;
    }

    /**
     * Sets the solution, lets the checks that depend on a property naming this sequence recompute
     * their allowed values, and fires attribute event 18 with the old and new solution native.
     */
    public void setSolutionnative(final SolutionNative sn) {
        SolutionNative old = solutionnative;
        solutionnative = sn;
        Model model = getModel();
        // A sequence outside a model skips this loop and only fires the event. The field is set
        // first so the recomputed allowed values see the new solution.
        for (Iterator<EObject> it = model == null ? null : model.eAllContents(); it != null && it.hasNext(); ) {
            EObject o = it.next();
            if (o instanceof PropFeature) {
                for (String name : ((PropFeature)o).referencesTo(this)) {
                    ((PropFeature)o).updateAllowedValues(name);
                }
            }
        }
        // Fired last, after every referencing property was updated; it fires even when old and sn
        // are the same.
        fireAttribute(SOLUTIONNATIVE, old, sn);
    }

    /** The solution, getSolutionnative().getSolution() (null when there is none). */
    public Solution getSolution() {
        return solutionnative == null ? null : solutionnative.getSolution();
    }

    public SolutionInfo getSolutioninfo() {
        return solutioninfo;
    }

    public void clearSolution() {
        solutioninfo.clear();
        // Goes through setSolutionnative so dependent properties and listeners see the cleared
        // solution.
        setSolutionnative(null);
    }

    /**
     * Copies the solution, its info and the save point into the sequence with the tag, which is
     * created when there is none (a store node may still name a sequence that was removed).
     */
    public void copySolution(final String tag) {
        // Requires a model: getModel() must not be null here.
        SolverSequence target = getModel().sol(tag);
        if (target == null) {
            target = getModel().sol().create(tag);
        }
        // The target gets the same save point reference, while the solution native goes through
        // copy().
        target.setSavePoint(savePoint);
        // Clearing first makes the target's info match this one instead of adding to what it had.
        target.getSolutioninfo().clear();
        target.getSolutioninfo().add(solutioninfo);
        target.setSolutionnative(solutionnative == null ? null : solutionnative.copy());
    }

    public void setModelRef(final Model model) {
        this.modelRef = model;
    }

    /** The parameter values the stored solutions were computed for, as shown for a parametric store. */
    public String getParamToString() {
        return name() + " (" + solutioninfo + ")";
    }

    public SOLSEQ_TYPES getSolType() {
        return solType;
    }

    public void setSolType(final SOLSEQ_TYPES t) {
        // isAttached depends on solType, so it is compared before and after. The event fires only
        // when the attached state flips, and !was is the new value.
        boolean was = isAttached();
        solType = t;
        if (was != isAttached()) {
            fireAttribute(ATTACHED, was, !was);
        }
    }

    public void setSolverMode(final SOLVER_MODE m) {
        solverMode = m;
    }

    /** The study the sequence belongs to, or null. */
    public Study getStudy() {
        Model m = getModel();
        return studyTag == null || m == null ? null : m.study().get(studyTag);
    }

    /** The tag of the study the sequence belongs to, or null. */
    public String study() {
        return studyTag;
    }

    /** Links the sequence to the study with the tag. */
    public SolverSequence study(final String tag) {
        // As in setSolType, the event fires after touch() and only when linking or unlinking
        // changes the attached state.
        boolean was = isAttached();
        studyTag = tag;
        touch();
        if (was != isAttached()) {
            fireAttribute(ATTACHED, was, !was);
        }
        return this;
    }

    /** True for a sequence that a study runs (linked to a study and not a stored copy). */
    public boolean isAttached() {
        return studyTag != null && solType == SOLSEQ_TYPES.SEQUENCE;
    }

    /** True when the sequence holds more than one solution (one per adapted mesh). */
    public boolean isMulti() {
        // A single stored solution does not count as multi.
        return solutionnative != null && solutionnative.getSolutionGen().size() > 1;
    }

    /** {number of stored solutions, total number of solution vectors}. */
    public int[] getSizeMulti() {
        int n = solutionnative == null ? 0 : solutionnative.getSolutionGen().size();
        int total = 0;
        // 1-based to match getSize. Two stored solutions with 3 and 5 vectors give {2, 8}; no
        // solution native gives {0, 0}.
        for (int i = 1; i <= n; i++) {
            total += getSize(i)[1];
        }
        return new int[] { n, total };
    }

    /** {data size, number of solution vectors} of the i-th (1-based) stored solution. */
    public int[] getSize(final int i) {
        // Requires a solution native and 1 <= i <= number of stored solutions. The data size is
        // cast to int.
        Solution s = solutionnative.getSolutionGen().get(i - 1);
        return new int[] { (int)s.getDataSize(), s.getNumSolutions() };
    }
}
