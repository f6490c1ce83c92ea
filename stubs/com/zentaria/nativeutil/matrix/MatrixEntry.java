// Stand-in for the numerical engine's sparse matrix handle: a real matrix in compressed sparse
// column form (row indices, column pointers, values), seen as a single block.
package com.zentaria.nativeutil.matrix;

import com.zentaria.util.exceptions.FlException;

public class MatrixEntry {

    private final int rows;
    private final int cols;
    private final int[] rowIndices;
    private final int[] colPointers;
    private final double[] values;

    /** Builds the matrix from (row, column, value) triplets; repeated positions are summed. */
    public MatrixEntry(int rows, int cols, int[] r, int[] c, double[] v) {
        this.rows = rows;
        this.cols = cols;
        java.util.TreeMap<Long, Double> sorted = new java.util.TreeMap<>();
        for (int k = 0; k < v.length; k++) {
            if (r[k] < 0 || r[k] >= rows || c[k] < 0 || c[k] >= cols) {
                throw new FlException("Matrix entry (" + r[k] + "," + c[k] + ") outside " + rows + "x" + cols);
            }
            sorted.merge((long) c[k] * rows + r[k], v[k], Double::sum);
        }
        rowIndices = new int[sorted.size()];
        values = new double[sorted.size()];
        colPointers = new int[cols + 1];
        int k = 0;
        for (java.util.Map.Entry<Long, Double> e : sorted.entrySet()) {
            int col = (int) (e.getKey() / rows);
            rowIndices[k] = (int) (e.getKey() % rows);
            values[k] = e.getValue();
            colPointers[col + 1]++;
            k++;
        }
        for (int j = 0; j < cols; j++) {
            colPointers[j + 1] += colPointers[j];
        }
    }

    public int getRowCount() {
        return rows;
    }

    public int getColumnCount() {
        return cols;
    }

    /** The number of stored nonzeros. */
    public int getElementCount() {
        return values.length;
    }

    /** {row indices, column pointers}. */
    public int[][] getIndices() {
        return new int[][] { rowIndices.clone(), colPointers.clone() };
    }

    /** The real parts of the nonzeros. */
    public double[] getValues() {
        return values.clone();
    }

    /** The imaginary parts of the nonzeros (zero: the matrices here are real). */
    public double[] getNonzeros() {
        return new double[values.length];
    }

    public boolean isReal() {
        return true;
    }

    public double[] getBlockValues(int i, int j) {
        checkBlock(i, j);
        return getValues();
    }

    public int[][] getBlockIndices(int i, int j) {
        checkBlock(i, j);
        return getIndices();
    }

    public double[] getBlockNonzeros(int i, int j) {
        checkBlock(i, j);
        return getNonzeros();
    }

    private static void checkBlock(int i, int j) {
        if (i != 0 || j != 0) {
            throw new FlException("No matrix block (" + i + "," + j + "); there is one block (0,0)");
        }
    }
}
