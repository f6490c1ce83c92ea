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
    private final List<double[]> real = new ArrayList<double[]>();
    private final List<double[]> imag = new ArrayList<double[]>();
    private String[] columnHeaders = new String[0];
    private SOL_ANALYSIS_TYPES inputType = SOL_ANALYSIS_TYPES.NONE;
    private int nInput;

    public TableFeature() {
    }

    void init(String type) {
        String t = type == null ? "Table" : type;
        setOperation(new PostOperation(t, 0, new StringProp("probetag", "Probe", "none")), t);
    }

    public int getNRows() {
        return real.size();
    }

    public double[][] getReal() {
        return real.toArray(new double[0][]);
    }

    public void addRow(double[] row) {
        real.add(row.clone());
        imag.add(null);
        touch();
    }

    public void addRow(double[] row, double[] imagRow) {
        real.add(row.clone());
        imag.add(imagRow.clone());
        touch();
    }

    public void clearTableData() {
        real.clear();
        imag.clear();
        touch();
    }

    public String[] getColumnHeaders() {
        return columnHeaders.clone();
    }

    public void setColumnHeaders(String[] headers) {
        columnHeaders = headers.clone();
    }

    public void setInputType(SOL_ANALYSIS_TYPES type) {
        inputType = type;
    }

    public int getNInput() {
        return nInput;
    }

    public void setNInput(int n) {
        nInput = n;
    }
}
