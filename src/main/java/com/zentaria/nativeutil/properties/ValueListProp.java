/*
 * A DoubleArrayProp under another name, forwarding name, description, text default and check
 * unchanged.
 */
package com.zentaria.nativeutil.properties;

public class ValueListProp extends DoubleArrayProp {
    public ValueListProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
