package com.zentaria.model.internal.physics;

import com.zentaria.model.internal.ModelEntity;

/** A field a physics interface solves for: the field name and its component names. */
public class PhysicsField extends ModelEntity {
    private String field;
    private String[] components = new String[0];

    public PhysicsField(String field, String[] components) {
        this.field = field;
        // The array is copied, so later changes by the caller do not reach this field. A null
        // array throws NullPointerException.
        this.components = components.clone();
    }

    /** The field name, for example "T". */
    public String field() {
        return field;
    }

    /** The field name, as the discretization info is asked for it. */
    public String getField() {
        return field;
    }

    public String[] component() {
        // Returns a copy, so callers cannot change the stored names.
        return components.clone();
    }
}
