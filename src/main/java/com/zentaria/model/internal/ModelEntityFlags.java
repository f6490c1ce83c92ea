package com.zentaria.model.internal;

/** Locks that can be put on an entity; an entity keeps them as their literals in getEntityFlags(). */
public enum ModelEntityFlags {
    NODEACTIVATE("nodeactivate"),
    NOREMOVE("noremove"),
    NORENAME("norename");

    /**
     * The text stored on entities, in lower case, unlike name().
     */
    private final String literal;

    ModelEntityFlags(final String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }
}
