package com.zentaria.util.classes;

/**
 * The caption text of a property in the settings layout.
 */
public class Caption {

    private String text = "";

    /** Sets the text (a resource key or literal) and returns this caption. */
    public Caption setText(final String text) {
        // Returns this so that calls can be chained.
        this.text = text;
        return this;
    }
}
