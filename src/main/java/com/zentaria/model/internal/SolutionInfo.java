package com.zentaria.model.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the solutions of a sequence were computed for: the outer parameter values (for example
 * "t" or a parametric sweep) and the values of inner loops, in the order they were added.
 */
public class SolutionInfo {

    /**
     * Insertion order is kept, and toString follows it. Re-adding a name keeps that name's
     * original position.
     */
    private final Map<String, double[]> params = new LinkedHashMap<String, double[]>();
    private final Map<String, List<double[]>> loops = new LinkedHashMap<String, List<double[]>>();

    /** Sets the values of a parameter (replacing earlier values of that name). */
    public void add(final String name, final double[] values) {
        // values must not be null. The copy keeps later changes to the caller's array out.
        params.put(name, values.clone());
    }

    /** Adds everything the other info holds. */
    public void add(final SolutionInfo other) {
        // Adding the info to itself would append to its own loop lists while iterating them, which
        // throws ConcurrentModificationException.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, double[]> e : other.params.entrySet()) {
            // Parameters with the same name are replaced, but loop values are appended, so merging
            // the same info twice doubles them.
            add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, List<double[]>> e : other.loops.entrySet()) {
            for (double[] v : e.getValue()) {
                addToLoop(e.getKey(), v);
            }
        }
    }

    /** Appends one set of values of an inner loop parameter. */
    public void addToLoop(final String name, final double[] values) {
        List<double[]> l = loops.get(name);
        if (l == null) {
            l = new ArrayList<double[]>();
            loops.put(name, l);
        }
        l.add(values.clone());
    }

    /** Whether the solution holds every solution of the loops (true) or only the last level; nothing here reads it. */
    public void setNativeFull(final boolean full) {
    }

    public void clear() {
        params.clear();
        loops.clear();
    }

    /** The values of the parameter, or null. */
    public double[] get(final String name) {
        double[] v = params.get(name);
        // A copy is returned, so callers cannot change stored values.
        return v == null ? null : v.clone();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, double[]> e : params.entrySet()) {
            // For example, "p=[1.0, 2.0], t loop x2": loops show only how many value sets they
            // hold.
            b.append(b.length() > 0 ? ", " : "").append(e.getKey()).append('=').append(java.util.Arrays.toString(e.getValue()));
        }
        for (Map.Entry<String, List<double[]>> e : loops.entrySet()) {
            b.append(b.length() > 0 ? ", " : "").append(e.getKey()).append(" loop x").append(e.getValue().size());
        }
        return b.toString();
    }
}
