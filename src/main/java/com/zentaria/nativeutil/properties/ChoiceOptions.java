/*
 * Stores its own copies of the values and labels given to setOptions and returns copies, so
 * changes to those arrays on either side do not reach the stored lists.
 */
package com.zentaria.nativeutil.properties;

/** A fixed list of allowed values with one label each. */
public class ChoiceOptions extends StringPropCheck {
    private String[] values;
    private String[] labels;

    public ChoiceOptions(String[] values, String[] labels) {
        setOptions(values, labels);
    }

    /** Replaces the offered values and labels. */
    public void setOptions(String[] values, String[] labels) {
        this.values = values == null ? new String[0] : values.clone();
        // Null labels make each value its own label; null values leave no choices.
        this.labels = labels == null ? this.values.clone() : labels.clone();
    }

    @Override
    public String[] getAllowedValues() {
        return this.values.clone();
    }

    @Override
    public String[] getDescriptions() {
        String[] d = new String[this.values.length];
        // Missing labels show as "#" plus the value: values {a,b} with labels {A} give {A, #b}.
        for (int i = 0; i < d.length; i++)
            d[i] = i < this.labels.length ? this.labels[i] : "#" + this.values[i];
        return d;
    }
}
