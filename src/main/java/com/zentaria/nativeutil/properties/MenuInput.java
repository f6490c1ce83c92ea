/*
 * A ChoiceOptions built from value and label arrays, passed unchanged.
 */
package com.zentaria.nativeutil.properties;

public class MenuInput extends ChoiceOptions {
    public MenuInput(String[] values, String[] labels) {
        super(values, labels);
    }
}
