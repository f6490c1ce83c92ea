package com.zentaria.nativeutil;

import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Rewrites expressions for the native side.
 */
public final class ExpressionUtil {

    private ExpressionUtil() {
    }

    /**
     * The expression with its units converted to the base unit system: a number followed by
     * "[unit]" becomes the converted number ("2[mm]" gives "0.002", "20[degC]" gives "293.15"),
     * any other "[unit]" becomes a factor ("(a+b)[mm]" gives "(a+b)*0.001"). Everything else is
     * kept.
     *
     * @param convertUnits convertUnits[0] false (or a null converter): the expression is returned
     *                     unchanged
     */
    public static String convertExpression(final String expr, final IUnitConverter converter, final boolean[] convertUnits) {
        // A null or empty convertUnits array means convert.
        if (converter == null || (convertUnits != null && convertUnits.length > 0 && !convertUnits[0])) {
            return expr;
        }
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            final char c = expr.charAt(i);
            if (c != '[') {
                sb.append(c);
                i++;
                continue;
            }
            // The first ']' closes the unit, so nested brackets are not handled: "[a[b]]" gives
            // the unit "a[b".
            final int end = expr.indexOf(']', i);
            if (end < 0) {
                throw new FlException("Unbalanced_brackets_in_X#" + expr);
            }
            final String unit = expr.substring(i + 1, end);
            // The number is taken from the text already copied to sb, so blanks between it and '['
            // are dropped along with it.
            final int numStart = numberStart(sb);
            if (numStart >= 0) {
                final double value = Double.parseDouble(sb.substring(numStart));
                sb.setLength(numStart);
                // An offset unit is converted whole: "20[degC]" gives "293.15".
                sb.append(number(converter.toBase(value, unit)));
            }
            else {
                // A unit whose zero is not the base zero (an offset such as degC) cannot be
                // applied as a plain factor.
                final double zero = converter.toBase(0, unit);
                if (zero != 0) {
                    throw new FlException("Offset_unit_X_must_follow_a_number#" + unit);
                }
                final double factor = converter.toBase(1, unit);
                // A factor of 1 adds nothing: "x[m]" stays "x".
                if (factor != 1) {
                    sb.append('*').append(number(factor));
                }
            }
            i = end + 1;
        }
        return sb.toString();
    }

    /** Where a plain number at the end of sb starts, or -1 when sb does not end in one. */
    private static int numberStart(final CharSequence sb) {
        int j = sb.length();
        // Trailing blanks are skipped so that "2 [mm]" still converts as a number.
        while (j > 0 && " \t".indexOf(sb.charAt(j - 1)) >= 0) {
            j--;
        }
        final int end = j;
        while (j > 0) {
            final char c = sb.charAt(j - 1);
            // A sign counts as part of the number only after e/E that follows a digit, as in
            // "1e-3". Otherwise "a-2" would be read as "-2".
            final boolean expSign = (c == '+' || c == '-') && j > 1 && (sb.charAt(j - 2) == 'e' || sb.charAt(j - 2) == 'E')
                    && j > 2 && Character.isDigit(sb.charAt(j - 3));
            if (Character.isDigit(c) || c == '.' || c == 'e' || c == 'E' || expSign) {
                j--;
            }
            else {
                break;
            }
        }
        // Digits that end a name belong to that name, so "x2[mm]" gives "x2*0.001" and not
        // "x0.002".
        if (j == end || (j > 0 && (Character.isLetter(sb.charAt(j - 1)) || sb.charAt(j - 1) == '_'))) {
            return -1;
        }
        final String s = sb.subSequence(j, end).toString();
        // The scan also accepts text such as "e5", "1.2.3" or "1e", which is no number and is
        // refused here.
        if (!s.matches("([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?")) {
            return -1;
        }
        return j;
    }

    private static String number(final double v) {
        // Integral values below 1e15 print without ".0", so 1000.0 gives "1000". Others use
        // Double.toString, which gives "1.0E-4" for 0.0001.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    /**
     * The expression without blanks and with doubled signs folded: "-2*pi*i*--5" gives
     * "-2*pi*i*5", "a+-b" gives "a-b".
     */
    public static String normalize(final String expr) {
        // Every whitespace character is removed, including any inside names or quoted text.
        String s = expr.replaceAll("\\s+", "");
        String prev;
        // The passes repeat until nothing changes, because one pass can create a new pair: "a-+-b"
        // gives "a--b", then "a+b".
        do {
            prev = s;
            s = s.replace("--", "+").replace("+-", "-").replace("-+", "-").replace("++", "+");
            s = s.replace("*+", "*").replace("/+", "/").replace("(+", "(").replace("^+", "^");
        } while (!s.equals(prev));
        // A leading plus is dropped, so "--5" gives "5".
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        return s;
    }
}
