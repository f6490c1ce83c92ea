// Stand-in for the numerical engine's solution object: the stored solution vectors of one
// solver run with their parameter values (times, parameters) and eigenvalues.
package com.zentaria.nativemph.xmesh;

import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class Solution {

    private final List<double[]> vectors = new ArrayList<>();
    private final List<double[]> params = new ArrayList<>();
    private double[] lambdaReal = new double[0];
    private double[] lambdaImag = new double[0];
    private int lambdaBlock = 1;
    private String paramName = "";
    private int fileIndex = -1;
    private boolean initialized = false;

    /** The solution numbers of an empty selection. */
    public static int[] emptySolnum() {
        return new int[0];
    }

    /**
     * Starts over with one zero vector of length dofCount for each entry of solnum, on the given
     * mesh case. With an empty solnum the solution holds no vector and stands for zero.
     */
    public void init(int dofCount, String paramName, int[] solnum, int meshCase) {
        vectors.clear();
        params.clear();
        for (int i = 0; i < solnum.length; i++) {
            vectors.add(new double[dofCount]);
            params.add(new double[] { solnum[i] });
        }
        this.paramName = paramName;
        this.initialized = true;
    }

    /** The stand-in keeps no solution index. */
    public void setIndex(int index) {
    }

    /** Stores one solution vector with its parameter values (t and/or p1..pn, may be empty). */
    public void addVector(double[] u, double[] paramValues) {
        vectors.add(u.clone());
        params.add(paramValues.clone());
        initialized = true;
    }

    public double[] getVector(int i) {
        if (i < 0 || i >= vectors.size()) {
            throw new FlException("Solution number " + (i + 1) + " does not exist");
        }
        return vectors.get(i).clone();
    }

    public double[] getParams(int i) {
        return params.get(i).clone();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** A solution is valid once it holds at least one vector. */
    public boolean isValid() {
        return !vectors.isEmpty();
    }

    public int getNumSolutions() {
        return vectors.size();
    }

    public int getSolutionCount() {
        return getNumSolutions();
    }

    public int getSolnumLength() {
        return getNumSolutions();
    }

    public int getCount() {
        return getNumSolutions();
    }

    /** -1: the data is held in memory, not in a file. */
    public int getFileIndex() {
        return fileIndex;
    }

    /** The number of stored values. */
    public long getDataSize() {
        long n = 0;
        for (double[] v : vectors) {
            n += v.length;
        }
        return n;
    }

    public void setParamName(String name) {
        this.paramName = name;
    }

    public String getParamName() {
        return paramName;
    }

    /** The parameter values of all stored vectors, one block (t, p1..pn) after the other. */
    public double[] getParameterValues() {
        int n = 0;
        for (double[] p : params) {
            n += p.length;
        }
        double[] out = new double[n];
        int k = 0;
        for (double[] p : params) {
            System.arraycopy(p, 0, out, k, p.length);
            k += p.length;
        }
        return out;
    }

    /** The first parameter value (the time of a time-dependent run) of each stored vector. */
    public double[] getTimes() {
        double[] t = new double[params.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = params.get(i).length > 0 ? params.get(i)[0] : 0;
        }
        return t;
    }

    /** Stores the eigenvalues; blockLength values belong to one reported eigenvalue. */
    public void setLambda(double[] re, double[] im, int blockLength) {
        lambdaReal = re.clone();
        lambdaImag = im.clone();
        lambdaBlock = blockLength;
    }

    public double[] getLambdaReal() {
        return lambdaReal.clone();
    }

    public double[] getLambdaImag() {
        return lambdaImag.clone();
    }

    /** The positions within one block of eigenvalues (its length is the block length). */
    public int[] getLambdaBlock() {
        int[] block = new int[lambdaBlock];
        for (int i = 0; i < block.length; i++) {
            block[i] = i;
        }
        return block;
    }

    /** Replaces the eigenvalues by the given complex numbers ("1.5", "2-3i", ...). */
    public void setLambdaValues(String[] values) {
        double[] re = new double[values.length];
        double[] im = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            double[] c = ExpressionEvaluator.evaluateComplex(values[i], null);
            re[i] = c[0];
            im[i] = c[1];
        }
        setLambda(re, im, 1);
    }

    /** The stand-in keeps no display name or description of the eigenvalues. */
    public void setLambdaName(String name) {
    }

    public void setLambdaDescription(String description) {
    }
}
