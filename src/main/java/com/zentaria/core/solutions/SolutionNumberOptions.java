package com.zentaria.core.solutions;

import com.zentaria.core.props.SolutionSource;
import com.zentaria.nativeutil.properties.ChoiceOptions;

/**
 * Choices of a solution number: the fixed choices ("auto", "all") followed by the numbers 1..n of
 * the solutions the source selects, each described by its parameter value. update() recomputes
 * the numbers; they depend on the given properties.
 */
public class SolutionNumberOptions extends ChoiceOptions {
    private final SolutionSource source;
    private final String[] fixedValues;
    private final String[] fixedLabels;

    public SolutionNumberOptions(SolutionSource source, String[] dependProps, String[] fixedValues, String[] fixedLabels) {
        super(fixedValues, fixedLabels);
        this.source = source;
        // Copies the arrays, so later changes to the caller's arrays do not alter the fixed
        // choices that update() rebuilds.
        this.fixedValues = fixedValues.clone();
        this.fixedLabels = fixedLabels.clone();
        setAllowedValuesDependProps(dependProps);
    }

    @Override
    public void updateAllowedValues() {
        update();
    }

    public void update() {
        int n = this.source.getSolutionCount();
        double[] params = this.source.getParameterValues();
        String[] values = new String[this.fixedValues.length + n];
        String[] labels = new String[values.length];
        for (int i = 0; i < this.fixedValues.length; i++) {
            values[i] = this.fixedValues[i];
            // A fixed value without a label is shown as "#" + value, so fixedLabels may be shorter
            // than fixedValues.
            labels[i] = i < this.fixedLabels.length ? this.fixedLabels[i] : "#" + this.fixedValues[i];
        }
        for (int k = 1; k <= n; k++) {
            // With the fixed choices {"auto", "all"}, solution 1 goes to index 2 with the value
            // "1".
            int i = this.fixedValues.length + k - 1;
            values[i] = Integer.toString(k);
            // Falls back to the number itself when the source reports fewer parameter values than
            // solutions.
            labels[i] = "#" + (k <= params.length ? Double.toString(params[k - 1]) : Integer.toString(k));
        }
        setOptions(values, labels);
    }
}
