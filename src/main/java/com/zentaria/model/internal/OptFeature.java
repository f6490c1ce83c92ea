/*
 * Holds an optimization item's expression and its lower and upper bounds as strings; each setter
 * calls touch and returns this, so calls can be chained.
 */
package com.zentaria.model.internal;

/** An optimization objective, bound or constraint: its expression and bounds. */
public class OptFeature extends PropFeature {

    /**
     * Empty, not null, until set.
     */
    private String constr = "";
    private String lbound = "";
    private String ubound = "";

    public String constr() {
        return constr;
    }

    public OptFeature constr(final String expr) {
        constr = expr;
        touch();
        return this;
    }

    public String lbound() {
        return lbound;
    }

    public OptFeature lbound(final String expr) {
        lbound = expr;
        touch();
        return this;
    }

    public String ubound() {
        return ubound;
    }

    public OptFeature ubound(final String expr) {
        ubound = expr;
        touch();
        return this;
    }
}
