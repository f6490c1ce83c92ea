package com.zentaria.model.internal.physics;

/** Physical quantities whose dimension unit checks ask for. */
public enum PhysicalQuantityID {
    /**
     * dimension() returns exactly this string; for example, TIME gives "s".
     */
    TIME("s"), VOLUME("m^3"), DIMENSIONLESS("1");

    private final String unit;

    PhysicalQuantityID(String unit) {
        this.unit = unit;
    }

    /** The dimension of the quantity, given by its SI unit. */
    public String dimension() {
        return unit;
    }
}
