/*
 * An IntChoiceOptions taking its allowed integers and labels in matching order.
 */
package com.zentaria.nativeutil.properties;

public class IntegerChoices extends IntChoiceOptions {
    public IntegerChoices(int[] values, String[] labels) {
        super(values, labels);
    }
}
