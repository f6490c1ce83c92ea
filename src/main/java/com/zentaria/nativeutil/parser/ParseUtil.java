package com.zentaria.nativeutil.parser;

import com.zentaria.nativeutil.UnitParser;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses property values: single numeric expressions (see UnitParser) and lists of them. The
 * property name only goes into error messages.
 */
public final class ParseUtil {

    private ParseUtil() {
    }

    /** The value of text in base units; converter may be null (units taken as written). */
    public static double parseValue(final String text, final String propName, final IUnitConverter converter) {
        try {
            return UnitParser.evaluate(text, converter, new boolean[] { true });
        }
        catch (final FlException e) {
            // The evaluator's error is kept as the cause.
            final FlException ex = new FlException("Invalid_value_X_for_property_Y#" + text + "#" + propName, e);
            throw ex;
        }
    }

    /** Same as parseValue. */
    public static double evaluate(final String text, final String propName, final IUnitConverter converter) {
        return parseValue(text, propName, converter);
    }

    /** One number or numeric expression without unit conversion. */
    public static double parseDouble(final String text) {
        // With no converter, "[unit]" parts are taken as written.
        return UnitParser.evaluate(text, null, new boolean[] { false });
    }

    /** Same as parseDoubleArray. */
    public static double[] parse(final String text, final String propName) {
        return parseDoubleArray(text, propName);
    }

    /** A list of values separated by blanks or commas, e.g. "0.1 0.2, 1/3" or "range(0,0.1,1) 2". */
    public static double[] parseDoubleArray(final String text, final String propName) {
        return parseDoubleArray(text, propName, null);
    }

    /**
     * parseDoubleArray with "[unit]" parts converted by converter (may be null). An item
     * range(a,step,b) stands for a, a+step, ... up to b (down to b for a negative step).
     */
    public static double[] parseDoubleArray(final String text, final String propName, final IUnitConverter converter) {
        final List<Double> values = new ArrayList<>();
        for (final String item : splitList(text)) {
            // The commas inside "range(...)" do not split the item, because splitList ignores
            // separators within parentheses.
            if (item.startsWith("range(") && item.endsWith(")")) {
                final String[] args = splitList(item.substring(6, item.length() - 1));
                if (args.length != 3) {
                    throw new FlException("Invalid_value_X_for_property_Y#" + item + "#" + propName);
                }
                final double a = parseValue(args[0], propName, converter);
                final double step = parseValue(args[1], propName, converter);
                final double b = parseValue(args[2], propName, converter);
                // A zero step, or a step pointing away from b, is rejected. range(0,-1,5) would
                // never reach 5.
                if (step == 0 || (b - a) / step < 0) {
                    throw new FlException("Invalid_value_X_for_property_Y#" + item + "#" + propName);
                }
                // The 1e-9 absorbs rounding. For range(0,0.1,0.3), (0.3-0)/0.1 is
                // 2.9999999999999996; floor without it gives 2 and would drop the last value.
                final long n = (long) Math.floor((b - a) / step + 1e-9);
                for (long i = 0; i <= n; i++) {
                    // Each value is computed as a + i*step, not by repeated addition, so rounding
                    // does not build up. The last value may still differ slightly from b.
                    values.add(a + i * step);
                }
            }
            else {
                values.add(parseValue(item, propName, converter));
            }
        }
        final double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /** A list of whole numbers separated by blanks or commas. */
    public static int[] parseIntArray(final String text, final String propName) {
        // No converter here: units are taken as written.
        final double[] values = parseDoubleArray(text, propName);
        final int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values that are not whole, NaN, or larger in magnitude than Integer.MAX_VALUE are
            // rejected, including Integer.MIN_VALUE.
            if (values[i] != Math.rint(values[i]) || Math.abs(values[i]) > Integer.MAX_VALUE) {
                throw new FlException("Integer_expected_in_property_X#" + propName);
            }
            result[i] = (int) values[i];
        }
        return result;
    }

    /**
     * Splits a list at blanks and commas outside parentheses and brackets. A piece that starts
     * with '[', '*', '/' or '^', or follows a piece ending in an operator, belongs to the previous
     * one, so "2 [m]" and "1 + 2" stay single values while "1 -2" gives two.
     */
    static String[] splitList(final String text) {
        final List<String> pieces = new ArrayList<>();
        int depth = 0;
        int start = 0;
        // One step past the end acts as a blank, which flushes the last piece.
        for (int i = 0; i <= text.length(); i++) {
            final char c = i < text.length() ? text.charAt(i) : ' ';
            if (c == '(' || c == '[') {
                depth++;
            }
            else if (c == ')' || c == ']') {
                depth--;
            }
            else if (depth == 0 && (c == ',' || Character.isWhitespace(c) || i == text.length())) {
                final String piece = text.substring(start, i).trim();
                if (!piece.isEmpty()) {
                    pieces.add(piece);
                }
                start = i + 1;
            }
        }
        final List<String> merged = new ArrayList<>();
        for (final String p : pieces) {
            final int last = merged.size() - 1;
            // "1 + 2" splits into "1", "+", "2". The lone "+" joins "1", then "2" joins "1+"
            // because it ends in an operator.
            final boolean loneSign = p.length() == 1 && "+-".indexOf(p.charAt(0)) >= 0;
            // "1 -2" stays two values: "-2" is not a lone sign and "1" does not end in an
            // operator.
            if (last >= 0 && (loneSign || "[*/^".indexOf(p.charAt(0)) >= 0 || "+-*/^".indexOf(merged.get(last).charAt(merged.get(last).length() - 1)) >= 0)) {
                merged.set(last, merged.get(last) + p);
            }
            else {
                merged.add(p);
            }
        }
        return merged.toArray(new String[0]);
    }
}
