package com.zentaria.model.internal;

/** A set of ODE states of a component; each state is one degree of freedom. */
public class Ode extends ModelEntity {

    private ModelNode node;
    private String[] states = new String[0];

    public Ode(final ModelNode node, final String[] states) {
        this.node = node;
        // Copied, so later changes to the caller's array have no effect.
        this.states = states.clone();
    }

    /** The state names (a new array each call). */
    public String[] expandedState() {
        return states.clone();
    }

    /** "comp1." for states of component comp1 ("" outside a component). */
    public String shortXmeshScopeDot() {
        // Example: states of comp1 give "comp1.".
        return node == null ? "" : node.tag() + ".";
    }

    @Override
    public ModelNode getParentModel() {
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

    /** The internal xmesh variable names: none beside the state names. */
    public String[] getXmeshVars() {
        return null;
    }
}
