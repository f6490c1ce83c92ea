package com.zentaria.model.internal;

import com.zentaria.nativemph.xmesh.Solution;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * The computed solutions of a sequence: normally one Solution, several when a solver stores one
 * per adapted mesh (each paired with an xmesh of the save point).
 */
public class SolutionNative extends PrimitiveModelEntity {

    private final EList<Solution> solutions = new BasicEList<Solution>();
    private Model modelRef;
    private SOL_ANALYSIS_TYPES analysisType = SOL_ANALYSIS_TYPES.NONE;

    public void setModelRef(final Model model) {
        this.modelRef = model;
    }

    /** The first solution, or null. */
    public Solution getSolution() {
        return solutions.isEmpty() ? null : solutions.get(0);
    }

    /** Makes the solution the only one. */
    public void setSolution(final Solution sol) {
        solutions.clear();
        if (sol != null) {
            solutions.add(sol);
        }
        // The analysis type is recomputed after every change.
        updateInfo();
    }

    public void addSolution(final Solution sol) {
        solutions.add(sol);
        updateInfo();
    }

    /** All solutions in the order they were stored. */
    public EList<Solution> getSolutionGen() {
        return solutions;
    }

    /** Derives the analysis type from the solutions held. */
    public void updateInfo() {
        Solution s = getSolution();
        if (s == null) {
            analysisType = SOL_ANALYSIS_TYPES.NONE;
        }
        else if (s.getLambdaReal() != null && s.getLambdaReal().length > 0) {
            analysisType = SOL_ANALYSIS_TYPES.EIGENVALUE;
        }
        else if ("Time".equals(s.getParamName())) {
            analysisType = SOL_ANALYSIS_TYPES.TIME;
        }
        else if (s.getNumSolutions() > 1 || solutions.size() > 1) {
            // Only the first solution's eigenvalues and parameter name are examined. Several
            // solutions, or several stored ones, give PARAMETRIC.
            analysisType = SOL_ANALYSIS_TYPES.PARAMETRIC;
        }
        else {
            analysisType = SOL_ANALYSIS_TYPES.STATIONARY;
        }
    }

    public SOL_ANALYSIS_TYPES getAnalysisType() {
        // Recomputed on every call, so it reflects the first solution's current state.
        updateInfo();
        return analysisType;
    }

    /** The names of the parameters the solutions are stored for ({"Time"}, the names of a sweep), empty if none. */
    public String[] getPName() {
        Solution s = getSolution();
        // For example, "a,b" gives {"a", "b"}. A null or empty name gives an empty array.
        return s == null || s.getParamName() == null || s.getParamName().length() == 0
            ? new String[0] : s.getParamName().split(",");
    }

    /** The parameter values (for example the output times) of all stored solutions. */
    public double[] getTListReal() {
        // The first pass sizes the array. For example, solutions with 3 and 2 values give 5
        // entries, in store order.
        int n = 0;
        for (Solution s : solutions) {
            n += s.getParameterValues() == null ? 0 : s.getParameterValues().length;
        }
        double[] t = new double[n];
        int k = 0;
        for (Solution s : solutions) {
            double[] p = s.getParameterValues();
            for (int i = 0; p != null && i < p.length; i++) {
                t[k++] = p[i];
            }
        }
        return t;
    }

    /** A new holder for the same solutions. */
    public SolutionNative copy() {
        SolutionNative c = new SolutionNative();
        c.modelRef = modelRef;
        // The Solution objects are shared, but the list is new, so adding to or clearing the copy
        // leaves this holder's list as it is.
        c.solutions.addAll(solutions);
        c.updateInfo();
        return c;
    }
}
