/*
 * A DoubleRange accepting plain numbers of at least min, unbounded above.
 */
package com.zentaria.nativeutil.properties;

public class DoubleMin extends DoubleRange {
    public DoubleMin(double min) {
        super(min);
    }
}
