package com.zentaria.model.internal;

/** A coordinate frame of a geometry: its tag and coordinate names. */
public class Frame {
    private final String tag;
    private final String[] coord;

    public Frame(String tag, String[] coord) {
        this.tag = tag;
        // Copied both in and out, so neither array can change the coordinate names.
        this.coord = coord.clone();
    }

    public String tag() {
        return tag;
    }

    /** The coordinate names, one per space dimension. */
    public String[] coord() {
        return coord.clone();
    }
}
