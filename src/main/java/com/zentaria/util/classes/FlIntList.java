/*
 * A growable int list in which values is the backing array and size the count in use, so slots
 * beyond size are spare capacity. add doubles the capacity when it is full, get checks bounds
 * against size, and removeAt shifts later entries down.
 */
package com.zentaria.util.classes;

/**
 * A growable list of int values.
 */
public class FlIntList {

    private int[] values;
    private int size;

    public FlIntList() {
        this.values = new int[8];
    }

    public FlIntList(final int[] values) {
        this.values = values.clone();
        this.size = values.length;
    }

    public void add(final int value) {
        if (this.size == this.values.length) {
            // Math.max(8, ...) matters for a list built from an empty array: 2 * 0 would leave
            // zero capacity and the store would fail.
            this.values = java.util.Arrays.copyOf(this.values, Math.max(8, 2 * this.size));
        }
        this.values[this.size++] = value;
    }

    public int get(final int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + this.size);
        }
        return this.values[index];
    }

    /** Removes the entry at index; later entries move down. */
    public void removeAt(final int index) {
        get(index);
        System.arraycopy(this.values, index + 1, this.values, index, this.size - index - 1);
        this.size--;
    }

    public int size() {
        return this.size;
    }

    public int[] toArray() {
        return java.util.Arrays.copyOf(this.values, this.size);
    }
}
