package com.zentaria.model.internal;

/** A set of ODE states of a component; each state is one degree of freedom. */
public class Ode extends ModelEntity {

    private ModelNode node;
    private String[] states = new String[0];
    private boolean solveFor = true;
    private boolean control;
    private String[] xmeshVars;

    public Ode(final ModelNode node, final String[] states) {
        this.node = node;
        this.states = states.clone();
    }

    /** The state names (a new array each call). */
    public String[] expandedState() {
        return states.clone();
    }

    /** "comp1." for states of component comp1 ("" outside a component). */
    public String shortXmeshScopeDot() {
        return node == null ? "" : node.tag() + ".";
    }

    @Override
    public ModelNode getParentModel() {
        return node;
    }

    public boolean isSolveFor() {
        return solveFor;
    }

    public void setSolveFor(final boolean solveFor) {
        this.solveFor = solveFor;
    }

    public boolean isControlVariable() {
        return control;
    }

    public void setControlVariable(final boolean control) {
        this.control = control;
    }

    public String[] getXmeshVars() {
        return xmeshVars == null ? null : xmeshVars.clone();
    }

    public void setXmeshVars(final String[] vars) {
        xmeshVars = vars == null ? null : vars.clone();
    }
}
