/*
 * An IntRange where both inclusive bounds, min and max, are given.
 */
package com.zentaria.nativeutil.properties;

public class IntInterval extends IntRange {
    public IntInterval(int min, int max) {
        super(min, max);
    }
}
