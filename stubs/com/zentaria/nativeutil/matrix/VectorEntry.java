// Stand-in for the numerical engine's vector handle: n rows by m columns, stored column by
// column (real values; interleaved (re, im) pairs when complex), seen as a single block.
package com.zentaria.nativeutil.matrix;

import com.zentaria.util.exceptions.FlException;

public class VectorEntry {

    private final int n;
    private final int m;
    private final double[] values;
    private final boolean real;

    public VectorEntry(int n, int m, double[] values, boolean real) {
        if (values.length != n * m * (real ? 1 : 2)) {
            throw new FlException("Vector of size " + n + "x" + m + " given " + values.length + " values");
        }
        this.n = n;
        this.m = m;
        this.values = values.clone();
        this.real = real;
    }

    /** {n} for a single column, {n, m} otherwise. */
    public int[] getSize() {
        return m == 1 ? new int[] { n } : new int[] { n, m };
    }

    public double[] getValues() {
        return values.clone();
    }

    public boolean isReal() {
        return real;
    }

    /** Column entry of block block (there is one block, 0). */
    public double[] getBlock(int block, int entry) {
        if (block != 0 || entry < 0 || entry >= m) {
            throw new FlException("No vector block (" + block + "," + entry + ")");
        }
        int w = real ? 1 : 2;
        return java.util.Arrays.copyOfRange(values, entry * n * w, (entry + 1) * n * w);
    }
}
