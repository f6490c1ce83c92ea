package com.zentaria.model.internal;

import com.zentaria.nativemph.xmesh.ExpressionEvaluator;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.properties.StringArrayProp;

/**
 * A derived value ("expr", with descriptions "descr") of the data set's solution; a probe's
 * value has the probe's tag in "probetag".
 */
public class NumericalFeature extends ResultBaseFeature {

    void init(String type) {
        // A null type gives "Global".
        bind(type == null ? "Global" : type, 0, new String[] { "none" }, new StringArrayProp("expr", "Expressions", new String[0]),
             new StringArrayProp("descr", "Descriptions", new String[0]));
    }

    /**
     * The values {real parts, imaginary parts} of the expressions, evaluated by the engine's
     * evaluator on the last selected vector of the data set's solution, numbered over all the
     * solutions the sequence holds (a dependent variable gives the mean over its degrees of freedom).
     */
    public double[][] computeValues() {
        String[] expr = getStringArray("expr");
        double[][] res = new double[2][expr.length];
        SolverSequence seq = getSolutionSequence();
        Xmesh xmesh = seq == null ? null : seq.getXmesh();
        double[] u = null;
        if (seq != null && seq.getSolutionnative() != null) {
            int[] solnum = getSolutionNumbers(seq.getSizeMulti()[1]);
            // Only the last selected number counts; with none selected, n is 0, no solution
            // matches and u stays null.
            int n = solnum.length == 0 ? 0 : solnum[solnum.length - 1];
            for (Solution sol : seq.getSolutionnative().getSolutionGen()) {
                // n counts from 1 across the solutions: with 3 and 4 vectors, n=5 picks index 1 of
                // the second.
                if (n >= 1 && n <= sol.getNumSolutions()) {
                    u = sol.getVector(n - 1);
                    break;
                }
                n -= sol.getNumSolutions();
            }
        }
        for (int i = 0; i < expr.length; i++) {
            // NaN is passed to the evaluator as the fallback value.
            double[] v = ExpressionEvaluator.evaluateMean(expr[i], xmesh, u, Double.NaN);
            res[0][i] = v[0];
            // A value with no imaginary part gets 0.
            res[1][i] = v.length > 1 ? v[1] : 0;
        }
        return res;
    }
}
