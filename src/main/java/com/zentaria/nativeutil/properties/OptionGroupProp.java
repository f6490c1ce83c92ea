package com.zentaria.nativeutil.properties;

/** A choice built from value and label arrays. */
public class OptionGroupProp extends ChoiceProp {
    public OptionGroupProp(String name, String description, String defaultValue, String[] values, String[] labels) {
        // Everything is passed to ChoiceProp unchanged; the default is not checked here.
        super(name, description, defaultValue, values, labels);
    }
}
