/*
 * A DoubleRange requiring plain numbers within min and max, both inclusive.
 */
package com.zentaria.nativeutil.properties;

public class DoubleBounds extends DoubleRange {
    public DoubleBounds(double min, double max) {
        super(min, max);
    }
}
