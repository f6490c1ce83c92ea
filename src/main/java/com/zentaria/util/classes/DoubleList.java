package com.zentaria.util.classes;

import java.util.Arrays;

/**
 * A growable list of double values.
 */
public class DoubleList {

    private double[] values = new double[8];
    private int size;

    public void add(final double value) {
        // Capacity starts at 8 and doubles when full, so 2 * size is never zero here.
        if (this.size == this.values.length) {
            this.values = Arrays.copyOf(this.values, 2 * this.size);
        }
        this.values[this.size++] = value;
    }

    public double[] toArray() {
        // Only the filled part is copied.
        return Arrays.copyOf(this.values, this.size);
    }

    /** The values as an array for the native side (same content as toArray). */
    public double[] toNativeArray() {
        return toArray();
    }
}
