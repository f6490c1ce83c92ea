// Stand-in for the numerical engine's expression evaluator: evaluates scalar complex expressions
// (numbers with optional [unit], i, pi, variables of the mesh's variable scopes, + - * / ^,
// comparisons < <= > >= == != (1 when true, else 0), real, imag, abs, arg, conj, sqrt, exp, log,
// sin, cos, tan) and number lists with range(a,step,b). Bound to a solution vector, a dependent
// variable ("comp1.T" or "T") stands for its block of DOFs and t for the time.
package com.zentaria.nativemph.xmesh;

import com.zentaria.nativemph.post.PostData;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.List;

public class ExpressionEvaluator {

    private final Xmesh xmesh;
    private final int points;

    /**
     * Evaluation on the xmesh; coordinates and the point range (start, count) tell at how many
     * points the (here position-independent) expressions are wanted.
     */
    public ExpressionEvaluator(Xmesh xmesh, NativeArgs args, double[][] coordinates, int start, int count) {
        this.xmesh = xmesh;
        this.points = Math.max(0, count - start);
    }

    /** Evaluates each expression; row k of the result holds the real part of expression k. */
    public void evaluate(String[] expressions, NativeArgs args, PostData result, IUnitConverter converter) {
        double[][] values = new double[expressions.length][points];
        for (int k = 0; k < expressions.length; k++) {
            double re = new Parser(expressions[k], xmesh, converter).parseAll()[0];
            java.util.Arrays.fill(values[k], re);
        }
        result.setValues(values);
    }

    /** The value {re, im} of one expression; variables come from the xmesh's scopes (may be null). */
    public static double[] evaluateComplex(String expression, Xmesh xmesh) {
        return new Parser(expression, xmesh, null).parseAll();
    }

    /**
     * The values {re, im} with t and the dependent variables bound to the vector u: one value per
     * DOF of the largest block the expression names, one value when it names none (t NaN: unbound).
     */
    public static double[][] evaluateOn(String expression, Xmesh xmesh, double[] u, double t) {
        List<double[]> values = new ArrayList<>();
        for (int k = 0, points = 1; k < points; k++) {
            Parser p = new Parser(expression, xmesh, null);
            p.bind(u, t, k);
            values.add(p.parseAll());
            points = Math.max(points, p.points);
        }
        return values.toArray(new double[0][]);
    }

    /** The mean {re, im} of the values of {@link #evaluateOn} (a variable's value over its domain). */
    public static double[] evaluateMean(String expression, Xmesh xmesh, double[] u, double t) {
        double[][] values = evaluateOn(expression, xmesh, u, t);
        double[] mean = new double[2];
        for (double[] v : values) {
            mean[0] += v[0] / values.length;
            mean[1] += v[1] / values.length;
        }
        return mean;
    }

    /** The real values of a list such as "0 0.5 1", "1,2,3" or "range(0,0.1,1) 2". */
    public static double[] evaluateList(String list, Xmesh xmesh) {
        Parser p = new Parser(list, xmesh, null);
        List<Double> out = new ArrayList<>();
        p.skip();
        while (!p.atEnd()) {
            if (p.peekWord("range")) {
                p.pos += "range".length();
                p.expect('(');
                double a = p.expr()[0];
                p.expect(',');
                double step = p.expr()[0];
                p.expect(',');
                double b = p.expr()[0];
                p.expect(')');
                if (step == 0 || (b - a) / step < 0) {
                    throw new FlException("Invalid range in " + list);
                }
                int n = (int) Math.floor((b - a) / step + 1e-9);
                for (int i = 0; i <= n; i++) {
                    out.add(a + i * step);
                }
            } else {
                out.add(p.expr()[0]);
            }
            p.skip();
            if (!p.atEnd() && p.peek() == ',') {
                p.pos++;
                p.skip();
            }
        }
        double[] d = new double[out.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = out.get(i);
        }
        return d;
    }

    /** Recursive-descent parser over complex numbers {re, im}. */
    private static final class Parser {
        private final String s;
        private final Xmesh xmesh;
        private final IUnitConverter converter;
        private int pos;
        private int depth;
        private double[] u;
        private double t = Double.NaN;
        private int point;
        private int points = 1;

        Parser(String s, Xmesh xmesh, IUnitConverter converter) {
            this.s = s == null ? "" : s;
            this.xmesh = xmesh;
            this.converter = converter;
        }

        void bind(double[] u, double t, int point) {
            this.u = u;
            this.t = t;
            this.point = point;
        }

        double[] parseAll() {
            double[] v = comparison();
            skip();
            if (!atEnd()) {
                throw error();
            }
            return v;
        }

        FlException error() {
            return new FlException("Cannot evaluate expression: " + s);
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        boolean peekWord(String w) {
            return s.startsWith(w, pos) && s.indexOf('(', pos) == pos + w.length();
        }

        void expect(char c) {
            skip();
            if (atEnd() || peek() != c) {
                throw error();
            }
            pos++;
        }

        double[] comparison() {
            double[] v = expr();
            skip();
            for (String op : new String[] { "<=", ">=", "==", "!=", "<", ">" }) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    double a = v[0];
                    double b = expr()[0];
                    boolean r;
                    switch (op) {
                        case "<=": r = a <= b; break;
                        case ">=": r = a >= b; break;
                        case "==": r = a == b; break;
                        case "!=": r = a != b; break;
                        case "<": r = a < b; break;
                        default: r = a > b;
                    }
                    return new double[] { r ? 1 : 0, 0 };
                }
            }
            return v;
        }

        double[] expr() {
            double[] v = term();
            while (true) {
                skip();
                if (!atEnd() && (peek() == '+' || peek() == '-')) {
                    char op = s.charAt(pos++);
                    double[] w = term();
                    v = op == '+' ? new double[] { v[0] + w[0], v[1] + w[1] } : new double[] { v[0] - w[0], v[1] - w[1] };
                } else {
                    return v;
                }
            }
        }

        double[] term() {
            double[] v = unary();
            while (true) {
                skip();
                if (!atEnd() && (peek() == '*' || peek() == '/')) {
                    char op = s.charAt(pos++);
                    double[] w = unary();
                    v = op == '*' ? mul(v, w) : div(v, w);
                } else {
                    return v;
                }
            }
        }

        double[] unary() {
            skip();
            if (!atEnd() && (peek() == '-' || peek() == '+')) {
                char op = s.charAt(pos++);
                double[] v = unary();
                return op == '-' ? new double[] { -v[0], -v[1] } : v;
            }
            return power();
        }

        double[] power() {
            double[] v = primary();
            skip();
            if (!atEnd() && peek() == '^') {
                pos++;
                double[] e = unary();
                return pow(v, e);
            }
            return v;
        }

        double[] primary() {
            skip();
            if (atEnd()) {
                throw error();
            }
            char c = peek();
            if (c == '(') {
                pos++;
                double[] v = comparison();
                expect(')');
                return v;
            }
            if (Character.isDigit(c) || c == '.') {
                return number();
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '.')) {
                    pos++;
                }
                String name = s.substring(start, pos);
                skip();
                if (!atEnd() && peek() == '(') {
                    pos++;
                    double[] a = expr();
                    expect(')');
                    return function(name, a);
                }
                return variable(name);
            }
            throw error();
        }

        double[] number() {
            int start = pos;
            while (pos < s.length() && (Character.isDigit(peek()) || peek() == '.')) {
                pos++;
            }
            if (pos < s.length() && (peek() == 'e' || peek() == 'E')) {
                int save = pos++;
                if (pos < s.length() && (peek() == '+' || peek() == '-')) {
                    pos++;
                }
                if (pos < s.length() && Character.isDigit(peek())) {
                    while (pos < s.length() && Character.isDigit(peek())) {
                        pos++;
                    }
                } else {
                    pos = save;
                }
            }
            double x;
            try {
                x = Double.parseDouble(s.substring(start, pos));
            } catch (NumberFormatException ex) {
                throw error();
            }
            boolean imaginary = false;
            if (pos < s.length() && (peek() == 'i' || peek() == 'j')
                    && (pos + 1 == s.length() || !Character.isLetterOrDigit(s.charAt(pos + 1)))) {
                pos++;
                imaginary = true;
            }
            skip();
            if (!atEnd() && peek() == '[') {
                int end = s.indexOf(']', pos);
                if (end < 0) {
                    throw error();
                }
                String unit = s.substring(pos + 1, end).trim();
                pos = end + 1;
                if (converter != null && !unit.isEmpty()) {
                    x = converter.toBase(x, unit);
                }
            }
            return imaginary ? new double[] { 0, x } : new double[] { x, 0 };
        }

        double[] variable(String name) {
            if (name.equals("i") || name.equals("j")) {
                return new double[] { 0, 1 };
            }
            if (name.equals("pi")) {
                return new double[] { Math.PI, 0 };
            }
            if (name.equals("t") && !Double.isNaN(t)) {
                return new double[] { t, 0 };
            }
            int[] dofs = u == null || xmesh == null ? null : xmesh.getDofs(name);
            if (dofs != null && dofs.length > 0) {
                points = Math.max(points, dofs.length);
                return new double[] { u[dofs[Math.min(point, dofs.length - 1)]], 0 };
            }
            String value = xmesh == null ? null : xmesh.getVariable(name);
            if (value == null) {
                throw new FlException("Undefined variable: " + name);
            }
            if (++depth > 20) {
                throw new FlException("Recursive variable: " + name);
            }
            try {
                Parser p = new Parser(value, xmesh, converter);
                p.bind(u, t, point);
                double[] v = p.parseAll();
                points = Math.max(points, p.points);
                return v;
            } finally {
                depth--;
            }
        }

        static double[] function(String name, double[] a) {
            switch (name) {
                case "real": return new double[] { a[0], 0 };
                case "imag": return new double[] { a[1], 0 };
                case "abs": return new double[] { Math.hypot(a[0], a[1]), 0 };
                case "arg": return new double[] { Math.atan2(a[1], a[0]), 0 };
                case "conj": return new double[] { a[0], -a[1] };
                case "sqrt": return pow(a, new double[] { 0.5, 0 });
                case "exp": return exp(a);
                case "log": return log(a);
                case "sin": return new double[] { Math.sin(a[0]) * Math.cosh(a[1]), Math.cos(a[0]) * Math.sinh(a[1]) };
                case "cos": return new double[] { Math.cos(a[0]) * Math.cosh(a[1]), -Math.sin(a[0]) * Math.sinh(a[1]) };
                case "tan": return div(function("sin", a), function("cos", a));
                default: throw new FlException("Unknown function: " + name);
            }
        }

        static double[] mul(double[] a, double[] b) {
            return new double[] { a[0] * b[0] - a[1] * b[1], a[0] * b[1] + a[1] * b[0] };
        }

        static double[] div(double[] a, double[] b) {
            double d = b[0] * b[0] + b[1] * b[1];
            return new double[] { (a[0] * b[0] + a[1] * b[1]) / d, (a[1] * b[0] - a[0] * b[1]) / d };
        }

        static double[] exp(double[] a) {
            double m = Math.exp(a[0]);
            return new double[] { m * Math.cos(a[1]), m * Math.sin(a[1]) };
        }

        static double[] log(double[] a) {
            return new double[] { Math.log(Math.hypot(a[0], a[1])), Math.atan2(a[1], a[0]) };
        }

        static double[] pow(double[] a, double[] e) {
            if (a[1] == 0 && e[1] == 0 && (a[0] >= 0 || e[0] == Math.rint(e[0]))) {
                return new double[] { Math.pow(a[0], e[0]), 0 };
            }
            if (a[0] == 0 && a[1] == 0) {
                return new double[] { 0, 0 };
            }
            return exp(mul(e, log(a)));
        }
    }
}
