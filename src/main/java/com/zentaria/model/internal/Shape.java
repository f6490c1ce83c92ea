package com.zentaria.model.internal;

/** The shape functions of a field: the component names they discretize and their node count. */
public class Shape extends ModelEntity {

    private String[] components = new String[0];
    private int nodes;

    public Shape(final String[] components, final int nodes) {
        // The copy keeps later changes to the caller's array out of this object. components must
        // not be null.
        this.components = components.clone();
        this.nodes = nodes;
    }

    /** The names of the dependent-variable components, for example {"comp1.T"}. */
    public String[] fieldVariable() {
        // A copy is returned, so callers cannot change the names.
        return components.clone();
    }

    /** The number of nodes (degrees of freedom per component). */
    public int getNodeCount() {
        return nodes;
    }
}
