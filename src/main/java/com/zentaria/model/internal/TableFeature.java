package com.zentaria.model.internal;

import com.zentaria.core.results.PostOperation;
import com.zentaria.nativeutil.properties.StringProp;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of numbers: rows of real values, with imaginary parts where a row has them; the first
 * getNInput() columns are inputs (parameters), the others results.
 */
public class TableFeature extends PropFeature {
    /**
     * real and imag always have the same length; imag holds null for a row added without imaginary
     * parts.
     */
    private final List<double[]> real = new ArrayList<double[]>();
    private final List<double[]> imag = new ArrayList<double[]>();
    private int nInput;

    void init(String type) {
        String t = type == null ? "Table" : type;
        // A null type gives an operation of type "Table".
        setOperation(new PostOperation(t, 0, new StringProp("probetag", "Probe", "none")), t);
    }

    public int getNRows() {
        return real.size();
    }

    public double[][] getReal() {
        // A new outer array, but its rows are the stored arrays themselves.
        return real.toArray(new double[0][]);
    }

    public void addRow(double[] row) {
        // Cloned, so later changes to the caller's array do not reach the table.
        real.add(row.clone());
        imag.add(null);
        touch();
    }

    public void addRow(double[] row, double[] imagRow) {
        real.add(row.clone());
        // imagRow must not be null; a real-only row goes through addRow(row).
        imag.add(imagRow.clone());
        touch();
    }

    public void clearTableData() {
        real.clear();
        imag.clear();
        touch();
    }

    /** Nothing here shows the table, so the column headers and the input type are not kept. */
    public void setColumnHeaders(String[] headers) {
    }

    public void setInputType(SOL_ANALYSIS_TYPES type) {
    }

    public int getNInput() {
        return nInput;
    }

    public void setNInput(int n) {
        nInput = n;
    }
}
