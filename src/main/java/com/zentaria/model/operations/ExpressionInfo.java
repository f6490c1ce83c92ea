package com.zentaria.model.operations;

/**
 * Information on how an expression property is evaluated: the element dimension it is evaluated
 * on and the property holding its description.
 */
public abstract class ExpressionInfo {
    private String descriptionProp;

    /** The name of the property holding the description of the expression. */
    public void setDescriptionProp(String propName) {
        // Only the property's name is stored, not the description text.
        this.descriptionProp = propName;
    }

    /** The element dimension the expression is evaluated on (-1: the highest of the geometry). */
    public abstract int resolveEdim();
}
