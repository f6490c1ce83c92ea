/*
 * Builds an IntChoiceOptions from parallel value and label arrays.
 */
package com.zentaria.nativeutil.properties;

public class IntOptions extends IntChoiceOptions {
    public IntOptions(int[] values, String[] labels) {
        super(values, labels);
    }
}
