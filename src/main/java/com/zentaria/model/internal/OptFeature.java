package com.zentaria.model.internal;

/** An optimization objective, bound or constraint: its expression and bounds. */
public class OptFeature extends PropFeature {

    private String constr = "";
    private String lbound = "";
    private String ubound = "";
    private ModelEntity derivedFrom;

    public OptFeature() {
    }

    public OptFeature(final String constr, final String lbound, final String ubound, final ModelEntity derivedFrom) {
        this.constr = constr;
        this.lbound = lbound;
        this.ubound = ubound;
        this.derivedFrom = derivedFrom;
    }

    public String constr() {
        return constr;
    }

    public String lbound() {
        return lbound;
    }

    public String ubound() {
        return ubound;
    }

    @Override
    public ModelEntity getDerivedFrom() {
        return derivedFrom;
    }
}
