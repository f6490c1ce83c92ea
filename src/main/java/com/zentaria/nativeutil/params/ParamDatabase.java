package com.zentaria.nativeutil.params;

import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;
import java.util.List;

/**
 * Named parameters (name -> expression), such as the model's global parameters, and their
 * substitution into expressions.
 */
public interface ParamDatabase {

    /** The names of the parameters. */
    String[] varnames();

    /** The expression of the parameter, or null when there is none. */
    String get(String name);

    /**
     * The expressions with every parameter name replaced by its expression, repeated until no
     * parameter is left (a parameter defined through itself is an error). Names are whole
     * identifiers: "comp1.a", "a(" (a function call) and units in brackets are left alone. A
     * replacement that is not a plain number or name is put in parentheses: with a = "1+b" and
     * b = "2", "2*a" gives "2*(1+2)".
     *
     * @param only the parameters to replace, or null for all
     */
    default String[] resolve(final String[] only, final String[] expressions) {
        final List<String> allowed = only == null ? null : Arrays.asList(only);
        final String[] result = new String[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            String s = expressions[i];
            for (int round = 0; ; round++) {
                final String next = replaceOnce(s, allowed);
                // Stop once a pass changes nothing.
                if (next.equals(s)) {
                    break;
                }
                // Each round replaces one more level of nesting. More rounds than there are
                // parameters can only come from a cycle such as a = "b", b = "a".
                if (round > varnames().length) {
                    throw new FlException("Recursive_parameter_definition_in_X#" + expressions[i]);
                }
                s = next;
            }
            result[i] = s;
        }
        return result;
    }

    private String replaceOnce(final String s, final List<String> allowed) {
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            final char c = s.charAt(i);
            // Brackets are copied as they are, so "[m]" is never taken for a parameter m. An
            // unclosed '[' copies the rest of the text.
            if (c == '[') {
                final int end = s.indexOf(']', i);
                final int stop = end < 0 ? s.length() : end + 1;
                sb.append(s, i, stop);
                i = stop;
            }
            else if (Character.isLetter(c) || c == '_') {
                int j = i;
                // Dots belong to the name, so "comp1.a" is looked up as one name and never as
                // "comp1".
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                final String name = s.substring(i, j);
                final String value = get(name);
                // A name directly followed by '(' is a function call and is never replaced.
                final boolean call = j < s.length() && s.charAt(j) == '(';
                if (value != null && !call && (allowed == null || allowed.contains(name))) {
                    final String v = value.trim();
                    // Parentheses keep precedence: "2*a" with a = "1+b" becomes "2*(1+b)" and not
                    // "2*1+b".
                    sb.append(v.matches("[A-Za-z_][A-Za-z0-9_.]*|[0-9.]+([eE][+-]?[0-9]+)?") ? v : "(" + v + ")");
                }
                else {
                    sb.append(name);
                }
                i = j;
            }
            else if (Character.isDigit(c) || c == '.') {
                // a number, including an exponent such as 1e3, is never a name
                int j = i;
                // Letters after a digit stay in the number, so the "e3" in "1e3" is never looked
                // up as a name.
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                sb.append(s, i, j);
                i = j;
            }
            else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
