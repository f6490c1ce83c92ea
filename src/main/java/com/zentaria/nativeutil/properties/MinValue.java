/*
 * A DoubleRange built from only the minimum it is given.
 */
package com.zentaria.nativeutil.properties;

public class MinValue extends DoubleRange {
    public MinValue(double min) {
        super(min);
    }
}
