package com.zentaria.model.opt;

/** Operation ids of objective contributions of an optimization. */
public enum OptOperationID {
    LEASTSQUARES("LeastSquares"), GLOBAL("Global");

    private final String id;

    OptOperationID(String id) {
        this.id = id;
    }

    /** The operation id of the objective feature. */
    @Override
    public String toString() {
        // Gives the id rather than the constant name, so LEASTSQUARES gives "LeastSquares".
        return id;
    }
}
