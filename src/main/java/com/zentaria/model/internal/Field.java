package com.zentaria.model.internal;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/** A dependent-variable field of a component, such as temperature "T", with its shapes. */
public class Field extends ModelEntity {

    private String field;
    private ModelNode node;
    private final EList<Shape> shapes = new BasicEList<Shape>();

    /** A field named fieldName in the component, with nodes degrees of freedom per component. */
    public Field(final ModelNode node, final String fieldName, final String[] components, final int nodes) {
        this.node = node;
        this.field = fieldName;
        // No components gives no shape, and appModeGrouping then skips the field.
        if (components.length > 0) {
            shapes.add(new Shape(components, nodes));
        }
    }

    /** The field name, for example "T". */
    public String field() {
        return field;
    }

    public EList<Shape> getShapes() {
        return shapes;
    }

    /** "comp1." for a field of component comp1 ("" outside a component). */
    public String shortScopeDot() {
        // Combined with field() to give names such as "comp1.T".
        return node == null ? "" : node.tag() + ".";
    }

    /** "root.comp1" for a field of component comp1. */
    public String scope() {
        return node == null ? "root" : "root." + node.tag();
    }

    @Override
    public ModelNode getParentModel() {
        // The parent is the component node, or null outside a component.
        return node;
    }

    /** Always solved for: the solve-for choice is made per study step and Variables node. */
    public boolean isSolveFor() {
        return true;
    }

    /** Never a control variable: nothing in this program declares one. */
    public boolean isControlVariable() {
        return false;
    }

    /** The internal xmesh variable names: none beside the component names. */
    public String[] getXmeshVars() {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }
}
