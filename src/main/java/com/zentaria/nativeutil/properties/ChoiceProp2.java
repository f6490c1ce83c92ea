/*
 * An OptionGroupProp whose constructor only passes its five arguments through unchanged.
 */
package com.zentaria.nativeutil.properties;

public class ChoiceProp2 extends OptionGroupProp {
    public ChoiceProp2(String name, String description, String defaultValue, String[] values, String[] labels) {
        super(name, description, defaultValue, values, labels);
    }
}
