/*
 * An IntRange with only a lower bound; the upper is Integer.MAX_VALUE.
 */
package com.zentaria.nativeutil.properties;

public class IntegerLowerBound extends IntRange {
    public IntegerLowerBound(int min) {
        super(min);
    }
}
