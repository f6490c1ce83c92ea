/*
 * Passes the caller's min straight to DoubleRange's one-bound constructor.
 */
package com.zentaria.nativeutil.properties;

public class NonNegativeDouble extends DoubleRange {
    public NonNegativeDouble(double min) {
        super(min);
    }
}
