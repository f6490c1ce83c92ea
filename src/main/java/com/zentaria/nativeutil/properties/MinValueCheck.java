/*
 * Another DoubleRange made from a minimum alone, passed on unchanged.
 */
package com.zentaria.nativeutil.properties;

public class MinValueCheck extends DoubleRange {
    public MinValueCheck(double min) {
        super(min);
    }
}
