/*
 * Evaluates a numeric expression with a recursive-descent parser that moves one shared position
 * through the text. evaluate builds a parser and calls sum, and fails unless only blanks remain
 * afterwards. sum handles + and -, product handles * and /, unary handles signs and ^, and primary
 * reads numbers, parenthesised parts, pi and function calls. A bracketed unit after a number or a
 * parenthesis goes through withUnit, which converts it only when a converter is given and
 * conversion is asked for. Every parse problem raises an FlException that carries the whole text.
 */
package com.zentaria.nativeutil;

import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Evaluates a numeric expression whose numbers or parenthesised parts may carry a unit in
 * brackets, e.g. "2.5[mm]", "1/(2[ms])", "300[degC]-10". It knows + - * / ^, unary signs,
 * parentheses, the constant pi and the functions sqrt, exp, log, log10, sin, cos, tan and abs.
 * Any other name is an error: resolve parameter names first (ParamDatabase.resolve).
 */
public final class UnitParser {

    private final String text;
    private final IUnitConverter converter;
    private final boolean convert;
    private int pos;

    private UnitParser(final String text, final IUnitConverter converter, final boolean convert) {
        this.text = text;
        this.converter = converter;
        this.convert = convert;
    }

    /**
     * The value of text in base units.
     *
     * @param converter      converts "[unit]" parts; with null they are taken as written
     * @param convertUnits   convertUnits[0] false: "[unit]" parts are taken as written
     */
    public static double evaluate(final String text, final IUnitConverter converter, final boolean[] convertUnits) {
        // Conversion is on only when there is a converter and convertUnits is null, empty or
        // starts with true, so a null converter turns it off whatever the array holds.
        final boolean convert = converter != null && (convertUnits == null || convertUnits.length == 0 || convertUnits[0]);
        final UnitParser p = new UnitParser(text, converter, convert);
        final double value = p.sum();
        p.skipBlanks();
        // Text left after a complete expression, such as the ')' in "2)", is an error rather than
        // being ignored.
        if (p.pos < text.length()) {
            throw p.error();
        }
        return value;
    }

    private FlException error() {
        return new FlException("Cannot_evaluate_X#" + this.text);
    }

    private void skipBlanks() {
        while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
            this.pos++;
        }
    }

    /**
     * Skips blanks, then consumes c only if it comes next; otherwise the position stays put, so
     * callers can try several operators in turn.
     */
    private boolean take(final char c) {
        skipBlanks();
        if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
            this.pos++;
            return true;
        }
        return false;
    }

    /**
     * Left-associative because each product is folded into v in a loop: "5-2-1" is (5-2)-1 = 2.
     */
    private double sum() {
        double v = product();
        while (true) {
            if (take('+')) {
                v += product();
            }
            else if (take('-')) {
                v -= product();
            }
            else {
                return v;
            }
        }
    }

    private double product() {
        double v = unary();
        while (true) {
            if (take('*')) {
                v *= unary();
            }
            else if (take('/')) {
                v /= unary();
            }
            else {
                return v;
            }
        }
    }

    /**
     * '^' binds tighter than a leading sign and is right-associative through the recursive unary
     * call: "-2^2" is -4, "2^3^2" is 2^9 = 512, and "2^-1" is 0.5.
     */
    private double unary() {
        if (take('-')) {
            return -unary();
        }
        if (take('+')) {
            return unary();
        }
        // The unit is applied to the base before the power, so in "3[mm]^2" the 3 is converted
        // first and the converted value is squared.
        final double base = withUnit(primary());
        if (take('^')) {
            return Math.pow(base, unary());
        }
        return base;
    }

    /** Applies a "[unit]" that follows a number or a parenthesis. */
    private double withUnit(final double value) {
        skipBlanks();
        if (this.pos < this.text.length() && this.text.charAt(this.pos) == '[') {
            // The unit runs from '[' to the first ']' after it, and an unclosed bracket is an
            // error.
            final int end = this.text.indexOf(']', this.pos);
            if (end < 0) {
                throw error();
            }
            final String unit = this.text.substring(this.pos + 1, end);
            this.pos = end + 1;
            return this.convert ? this.converter.toBase(value, unit) : value;
        }
        return value;
    }

    private double primary() {
        skipBlanks();
        if (take('(')) {
            final double v = sum();
            if (!take(')')) {
                throw error();
            }
            return v;
        }
        final int start = this.pos;
        // Digits and dots are read greedily, so "1.2.3" is taken as one token and rejected by
        // parseDouble.
        if (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.')) {
            while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.')) {
                this.pos++;
            }
            // An exponent is taken only when digits follow the 'e' and its optional sign; in "2e"
            // the number stops before the 'e', which then fails as leftover text.
            if (this.pos < this.text.length() && (this.text.charAt(this.pos) == 'e' || this.text.charAt(this.pos) == 'E')) {
                int p = this.pos + 1;
                if (p < this.text.length() && (this.text.charAt(p) == '+' || this.text.charAt(p) == '-')) {
                    p++;
                }
                if (p < this.text.length() && Character.isDigit(this.text.charAt(p))) {
                    this.pos = p;
                    while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos))) {
                        this.pos++;
                    }
                }
            }
            try {
                return Double.parseDouble(this.text.substring(start, this.pos));
            }
            catch (final NumberFormatException e) {
                throw error();
            }
        }
        // Digits were handled above, so a name starts with a letter or underscore, and a dot ends
        // it: "comp1.a" stops at "comp1".
        while (this.pos < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '_')) {
            this.pos++;
        }
        final String name = this.text.substring(start, this.pos);
        // Nothing readable at this point, such as the ')' in "2*)", is an error.
        if (name.isEmpty()) {
            throw error();
        }
        if (name.equals("pi")) {
            return Math.PI;
        }
        // Only pi may stand without parentheses; any other name must be a call, or it is reported
        // as unknown.
        if (!take('(')) {
            throw new FlException("Unknown_name_X_in_Y#" + name + "#" + this.text);
        }
        // A function takes exactly one argument; a comma, as in "sqrt(1,2)", makes take(')') fail.
        final double arg = sum();
        if (!take(')')) {
            throw error();
        }
        switch (name) {
            case "sqrt": return Math.sqrt(arg);
            case "exp": return Math.exp(arg);
            case "log": return Math.log(arg);
            case "log10": return Math.log10(arg);
            case "sin": return Math.sin(arg);
            case "cos": return Math.cos(arg);
            case "tan": return Math.tan(arg);
            case "abs": return Math.abs(arg);
            default: throw new FlException("Unknown_function_X_in_Y#" + name + "#" + this.text);
        }
    }
}
