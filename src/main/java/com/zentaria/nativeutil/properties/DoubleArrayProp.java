/*
 * An ExpressionProp whose constructor calls setSingleValue(false) after the parent constructor has
 * stored name, default and check.
 */
package com.zentaria.nativeutil.properties;

/** A list of values ("0 0.5 1", "range(0,0.1,1)"). */
public class DoubleArrayProp extends ExpressionProp {
    public DoubleArrayProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
        setSingleValue(false);
    }
}
