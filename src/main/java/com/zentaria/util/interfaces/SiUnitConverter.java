/*
 * Converts unit strings to SI base units by parsing them into a factor, an offset and a vector of
 * base-unit powers. parse splits the text at '*' and '/', resolves each piece through named and
 * parsePower, and multiplies the pieces together. toBase applies the factor and offset, and
 * dimension prints the power vector. UNITS and PREFIXES are filled once in the static block and
 * only read afterwards.
 */
package com.zentaria.util.interfaces;

import com.zentaria.util.exceptions.FlException;

import java.util.HashMap;
import java.util.Map;

/**
 * Unit converter for the SI base unit system. A unit is a product of factors separated by '*'
 * or '/', each a named unit with an optional prefix (p, n, u, m, c, d, k, M, G, T) and an
 * optional integer power ("^2", "^-1"); "1" stands for no unit. Offset units (degC, degF) must
 * stand alone.
 */
public class SiUnitConverter implements IUnitConverter {

    /**
     * Order of every dim vector and of the dimension() output; a missing trailing power in a Unit
     * is padded with zero.
     */
    private static final String[] BASE = { "m", "kg", "s", "A", "K", "mol", "cd" };
    private static final Map<String, Unit> UNITS = new HashMap<>();
    private static final Map<Character, Double> PREFIXES = new HashMap<>();

    /** factor and offset to the base units, and the powers of the base units */
    private static final class Unit {
        final double factor;
        final double offset;
        final int[] dim;

        Unit(final double factor, final double offset, final int... dim) {
            this.factor = factor;
            this.offset = offset;
            this.dim = java.util.Arrays.copyOf(dim, BASE.length);
        }
    }

    static {
        UNITS.put("1", new Unit(1, 0));
        UNITS.put("m", new Unit(1, 0, 1));
        UNITS.put("g", new Unit(1e-3, 0, 0, 1));
        UNITS.put("s", new Unit(1, 0, 0, 0, 1));
        UNITS.put("A", new Unit(1, 0, 0, 0, 0, 1));
        UNITS.put("K", new Unit(1, 0, 0, 0, 0, 0, 1));
        UNITS.put("mol", new Unit(1, 0, 0, 0, 0, 0, 0, 1));
        UNITS.put("cd", new Unit(1, 0, 0, 0, 0, 0, 0, 0, 1));
        UNITS.put("min", new Unit(60, 0, 0, 0, 1));
        UNITS.put("h", new Unit(3600, 0, 0, 0, 1));
        UNITS.put("d", new Unit(86400, 0, 0, 0, 1));
        UNITS.put("Hz", new Unit(1, 0, 0, 0, -1));
        UNITS.put("N", new Unit(1, 0, 1, 1, -2));
        UNITS.put("Pa", new Unit(1, 0, -1, 1, -2));
        UNITS.put("bar", new Unit(1e5, 0, -1, 1, -2));
        UNITS.put("J", new Unit(1, 0, 2, 1, -2));
        UNITS.put("W", new Unit(1, 0, 2, 1, -3));
        UNITS.put("C", new Unit(1, 0, 0, 0, 1, 1));
        UNITS.put("V", new Unit(1, 0, 2, 1, -3, -1));
        UNITS.put("ohm", new Unit(1, 0, 2, 1, -3, -2));
        UNITS.put("L", new Unit(1e-3, 0, 3));
        UNITS.put("rad", new Unit(1, 0));
        UNITS.put("deg", new Unit(Math.PI / 180, 0));
        UNITS.put("degC", new Unit(1, 273.15, 0, 0, 0, 0, 1));
        // For degF, 1 degF is 5/9 K and 32 degF maps to 273.15 K, so toBase(212, "degF") = 117.78
        // + 255.37 = 373.15.
        UNITS.put("degF", new Unit(5.0 / 9.0, 273.15 - 32 * 5.0 / 9.0, 0, 0, 0, 0, 1));
        PREFIXES.put('p', 1e-12);
        PREFIXES.put('n', 1e-9);
        PREFIXES.put('u', 1e-6);
        PREFIXES.put('m', 1e-3);
        PREFIXES.put('c', 1e-2);
        PREFIXES.put('d', 1e-1);
        PREFIXES.put('k', 1e3);
        PREFIXES.put('M', 1e6);
        PREFIXES.put('G', 1e9);
        PREFIXES.put('T', 1e12);
    }

    @Override
    public double toBase(final double value, final String unit) {
        final Unit u = parse(unit);
        // The offset is nonzero only for a lone degC or degF: toBase(20, "degC") gives 293.15.
        return value * u.factor + u.offset;
    }

    @Override
    public String dimension(final String unit) {
        final int[] dim = parse(unit).dim;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < BASE.length; i++) {
            if (dim[i] != 0) {
                // Exponent 1 is written bare, others with '^': N, with powers (1, 1, -2), prints
                // m*kg*s^-2.
                sb.append(sb.length() > 0 ? "*" : "").append(BASE[i]).append(dim[i] != 1 ? "^" + dim[i] : "");
            }
        }
        return sb.length() > 0 ? sb.toString() : "1";
    }

    private static Unit parse(final String unit) {
        // Spaces are removed, so "m / s" parses as m/s; empty text means dimensionless.
        final String text = unit.replace(" ", "");
        if (text.isEmpty()) {
            return UNITS.get("1");
        }
        double factor = 1;
        final int[] dim = new int[BASE.length];
        int sign = 1;
        int start = 0;
        int count = 0;
        Unit single = null;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '*' || text.charAt(i) == '/') {
                final String piece = text.substring(start, i);
                final int hat = piece.indexOf('^');
                // The sign comes from the separator before this piece only: "m/s^2" gives s power
                // -2, and "kg/m*s" means kg*s/m.
                final int power = sign * (hat < 0 ? 1 : parsePower(piece.substring(hat + 1), unit));
                final Unit u = named(hat < 0 ? piece : piece.substring(0, hat), unit);
                factor *= Math.pow(u.factor, power);
                for (int k = 0; k < dim.length; k++) {
                    dim[k] += power * u.dim[k];
                }
                single = power == 1 ? u : null;
                count++;
                sign = i < text.length() && text.charAt(i) == '/' ? -1 : 1;
                start = i + 1;
            }
        }
        // A lone offset unit keeps its offset; every other result gets offset 0.
        if (count == 1 && single != null && single.offset != 0) {
            return single;
        }
        return new Unit(factor, 0, dim);
    }

    private static int parsePower(final String text, final String unit) {
        try {
            // Parentheses are dropped so "s^(-1)" reads as -1; a power like "m^x" raises
            // Unknown_unit_X.
            return Integer.parseInt(text.replace("(", "").replace(")", ""));
        }
        catch (final NumberFormatException e) {
            throw new FlException("Unknown_unit_X#" + unit);
        }
    }

    private static Unit named(final String name, final String unit) {
        final Unit u = UNITS.get(name);
        if (u != null) {
            // Offset units pass only as the whole unit text: "degC" is accepted, "degC/s" is
            // rejected.
            if (u.offset != 0 && !name.equals(unit.trim())) {
                throw new FlException("Offset_unit_X_must_stand_alone#" + name);
            }
            return u;
        }
        // Exact table names win first ("min" is minutes). Otherwise a prefix is tried: "kg"
        // becomes k times g, giving factor 1e3 * 1e-3 = 1.
        if (name.length() > 1 && PREFIXES.containsKey(name.charAt(0))) {
            final Unit base = UNITS.get(name.substring(1));
            // No prefix is applied to offset units or to "1", so "kdegC" and "k1" are unknown.
            if (base != null && base.offset == 0 && !name.substring(1).equals("1")) {
                return new Unit(PREFIXES.get(name.charAt(0)) * base.factor, 0, base.dim);
            }
        }
        throw new FlException("Unknown_unit_X#" + unit);
    }
}
