/*
 * A ChoiceProp under another name; both constructors forward name, description, default text and
 * optional check unchanged.
 */
package com.zentaria.nativeutil.properties;

public class StringProp extends ChoiceProp {
    public StringProp(String name, String description, String defaultValue) {
        super(name, description, defaultValue);
    }

    public StringProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
