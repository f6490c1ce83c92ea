/*
 * A DoubleProp under another name whose constructors forward unchanged: a text default, or a
 * numeric default with a check.
 */
package com.zentaria.nativeutil.properties;

public class QuantityProp extends DoubleProp {
    public QuantityProp(String name, String description, String defaultValue) {
        super(name, description, defaultValue);
    }

    public QuantityProp(String name, String description, double defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
