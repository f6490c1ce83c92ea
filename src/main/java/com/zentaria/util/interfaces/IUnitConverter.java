package com.zentaria.util.interfaces;

/**
 * Converts between units written in brackets ("mm", "m/s^2", "degC", "1/s") and the model's base
 * unit system. Unknown units raise an FlException.
 */
public interface IUnitConverter {

    /** value given in unit, expressed in the base unit system ("2", "mm" gives 0.002). */
    double toBase(double value, String unit);

    /**
     * The dimension of unit as a product of SI base units in the order m, kg, s, A, K, mol, cd,
     * with zero exponents left out and "^1" not written: "N" gives "m*kg*s^-2", "mm" gives "m",
     * a dimensionless unit gives "1".
     */
    String dimension(String unit);
}
