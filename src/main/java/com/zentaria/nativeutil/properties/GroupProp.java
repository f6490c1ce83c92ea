package com.zentaria.nativeutil.properties;

/** A property made of other properties (a handle with alternatives, a per-entity group). */
public abstract class GroupProp extends Property {
    /**
     * Adds nothing to Property; the members come from subclasses overriding getChildren.
     */
    protected GroupProp(String name, String description, Object defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
