package com.zentaria.util.methods;

/**
 * Complex number to text, e.g. "1.5-2.0i".
 */
public final class ComplexFormat {

    private ComplexFormat() {
    }

    /**
     * @param re            real part
     * @param im            imaginary part
     * @param imaginaryUnit written after the imaginary part ("i" or "j")
     * @param exact         true: every digit, so the text reads back to the same doubles;
     *                      false: six significant digits
     */
    public static String format(final double re, final double im, final String imaginaryUnit, final boolean exact) {
        final String r = exact ? Double.toString(re) : NumberFormatter.format(re, 6);
        // This is also true for -0.0, so only the real part is printed.
        if (im == 0) {
            return r;
        }
        final String i = (exact ? Double.toString(Math.abs(im)) : NumberFormatter.format(Math.abs(im), 6)) + imaginaryUnit;
        // A zero real part prints only the imaginary term, so re 0 and im -2 with "i" and exact
        // give "-2.0i".
        if (re == 0) {
            return im < 0 ? "-" + i : i;
        }
        return r + (im < 0 ? "-" : "+") + i;
    }
}
