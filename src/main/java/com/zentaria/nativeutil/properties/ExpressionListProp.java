/*
 * A DoubleArrayProp with no members of its own; it only forwards its constructor arguments.
 */
package com.zentaria.nativeutil.properties;

public class ExpressionListProp extends DoubleArrayProp {
    public ExpressionListProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
