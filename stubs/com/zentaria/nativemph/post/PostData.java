// Stand-in for the numerical engine's evaluation result: one row of values per expression.
package com.zentaria.nativemph.post;

public class PostData {

    private double[][] values;

    /** Space for rows expressions at points points (filled by the evaluator). */
    public PostData(int rows, int points) {
        this.values = new double[rows][points];
    }

    public void setValues(double[][] values) {
        this.values = values;
    }

    public double[][] getValues() {
        return values;
    }
}
