/*
 * Passes the single minimum straight to DoubleRange's one-bound constructor.
 */
package com.zentaria.nativeutil.properties;

public class MinConstraint extends DoubleRange {
    public MinConstraint(double min) {
        super(min);
    }
}
