package com.zentaria.model.internal;

/** The variable groups of a model (model.variable()). */
public class ExprList extends ModelEntityList<Expr> {

    @Override
    protected Expr newEntity(final String tag, final String type) {
        // The tag and type are ignored, and every group starts empty.
        return new Expr();
    }
}
