// Stand-in for the numerical engine's assemblers and solvers. They work on a small fixed model
// problem over the DOFs of the extended mesh: stiffness K = diag(1..n), load f = 1, mass M = I,
// no constraints. run() posts each "javawarnings" entry as a warning of the run, reads the
// settings bag and solves accordingly:
//   "out"                 matrices and vectors of the problem (assemble, eliminated, state space;
//                         a State Space call, known by its "input"/"output", only assembles)
//   "soltype"/"solprop"   one nested stationary or time-dependent solve (optimization)
//   "eigsol"              modal superposition of the given eigenvectors ("modes", load times
//                         "loadfact", "dampratio" in the frequency response, which stores its real part)
//   "neigs"               the neigs eigenvalues nearest "shift" with their eigenvectors
//   "tlist" + time keys   M u' + K u = f from the initial solution, one vector per output time,
//                         until "stopcond" holds
//   otherwise             K u = f, one vector per parameter value of "pname"/"plist"
// Stationary and time-dependent solves hold the DOFs of "variables" with solvefor off at "u".
// Frequency sweeps (modal with plist, StudyMatrixAssembler) solve (K - w^2 M) u = f, w = 2 pi p.
package com.zentaria.nativemph.assembly;

import com.zentaria.nativemph.cache.NativeCache;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.ExpressionEvaluator;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.SolveCallbackRegistry;
import com.zentaria.nativeutil.matrix.MatrixEntry;
import com.zentaria.nativeutil.matrix.VectorEntry;
import com.zentaria.nativeutil.runnable.FlRunInfo;
import com.zentaria.nativeutil.runnable.RunManager;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

public abstract class MatrixAssemblerBase {

    private static final List<String> STATE_SPACE_CODES = Arrays.asList("mc", "ma", "mb", "c", "x0");

    protected final Xmesh xmesh;
    protected final NativePropBuilder props;
    protected final NativePropBuilder results;
    protected final String tag;
    private Solution solution;
    private Solution initial;

    /**
     * @param props the settings (read)
     * @param results the results (written: matrices, "stop"/"msg" on failure, ...)
     * @param tag "sequence/feature" of the solver, for solve-time callbacks
     */
    protected MatrixAssemblerBase(Xmesh xmesh, NativePropBuilder props, NativePropBuilder results, String tag, boolean genConv) {
        this.xmesh = xmesh;
        this.props = props;
        this.results = results;
        this.tag = tag;
    }

    /** Starts from the given solution (continuation); run() fills a new output solution. */
    public void setInitialSolution(Solution init) {
        this.initial = init;
        newOutput();
    }

    /** Starts from the initial values; run() fills a new output solution. */
    public void initDefaultSolution() {
        this.initial = null;
        newOutput();
    }

    public void setSolution(Solution init) {
        setInitialSolution(init);
    }

    public void restore(Solution init) {
        setInitialSolution(init);
    }

    public void initDefault() {
        initDefaultSolution();
    }

    public void initialize() {
        initDefaultSolution();
    }

    private void newOutput() {
        solution = new Solution();
        solution.init(0, "", Solution.emptySolnum(), xmesh.getMeshCases()[0]);
    }

    /** The output solution (the same object before and after run()). */
    public Solution getSolution() {
        return solution;
    }

    public void run() {
        if (solution == null) {
            initDefaultSolution();
        }
        if (props.has("javawarnings")) {
            String[] warnings = Arrays.stream(props.getStringArray("javawarnings")).map(FlLocale::getString).toArray(String[]::new);
            FlRunInfo info = new FlRunInfo(false, true, false, tag);
            info.setMessages(warnings, new int[warnings.length]);
            RunManager.getInstance().post(info);
        }
        int n = xmesh.getNumDofs();
        if (n == 0) {
            results.set("stop", 1);
            results.set("msg", new String[] { "No degrees of freedom to solve for" });
            return;
        }
        double[] k = stiffness();
        if (props.has("out") || props.has("input") && props.has("output")) {
            assemble(k, props.has("out") ? props.getStringArray("out") : new String[0]);
            return;
        }
        NativePropBuilder settings = props;
        if (props.has("soltype")) {
            settings = new NativeArgs(props);
            if (props.has("solprop")) {
                NativePropBuilder inner = props.getSubProps("solprop");
                for (String key : inner.keys()) {
                    settings.store(key, inner.get(key));
                }
            }
        }
        if (keepSolution(settings) && initial != null) {
            for (int i = 0; i < initial.getNumSolutions(); i++) {
                solution.addVector(initial.getVector(i), initial.getParams(i));
            }
        }
        if (props.has("soltype") ? "timedep".equals(props.getString("soltype")) : isTimeDependent(settings)) {
            solveTime(settings, k);
        } else if (settings.has("eigsol")) {
            solveModal(settings, k);
        } else if (settings.has("neigs")) {
            solveEigen(settings, k);
        } else {
            solveStationary(settings, k);
        }
    }

    /** Frequency sweeps answer this with true (see StudyMatrixAssembler). */
    protected boolean isFrequencySweep() {
        return false;
    }

    private static boolean isTimeDependent(NativePropBuilder s) {
        return s.has("tlist") && !s.has("eigsol") && (s.has("tsteps") || s.has("odesolver") || s.has("timemethod"));
    }

    private static boolean keepSolution(NativePropBuilder s) {
        return s.has("keepsol") && "on".equals(s.getString("keepsol"));
    }

    /** The diagonal of K, kept in the engine cache per extended mesh. */
    private double[] stiffness() {
        double[] k = NativeCache.getInstance().get(xmesh);
        if (k == null || k.length != xmesh.getNumDofs()) {
            k = IntStream.rangeClosed(1, xmesh.getNumDofs()).asDoubleStream().toArray();
            NativeCache.getInstance().put(xmesh, k);
        }
        return k;
    }

    /** The values of a list setting: a number array or an expression such as "range(0,0.1,1)". */
    private double[] list(NativePropBuilder s, String key) {
        Object v = s.get(key);
        if (v instanceof String) {
            return ExpressionEvaluator.evaluateList((String) v, xmesh);
        }
        return s.has(key) ? s.getDoubles(key) : new double[0];
    }

    private double scalar(NativePropBuilder s, String key, double dflt) {
        Object v = s.get(key);
        if (v instanceof String) {
            return ExpressionEvaluator.evaluateComplex((String) v, xmesh)[0];
        }
        return s.has(key) ? s.getDouble(key) : dflt;
    }

    /** The last vector of the named solution setting, or zero. */
    private double[] vectorOf(NativePropBuilder s, String key) {
        double[] u = new double[xmesh.getNumDofs()];
        if (s.hasSolution(key) && s.getSolution(key).getNumSolutions() > 0) {
            Solution sol = s.getSolution(key);
            double[] v = sol.getVector(sol.getNumSolutions() - 1);
            System.arraycopy(v, 0, u, 0, Math.min(v.length, u.length));
        }
        return u;
    }

    /** The parameter steps: one row of values (one per name of "pname") per step; none: one empty row. */
    private double[][] parameterSteps(NativePropBuilder s) {
        double[] plist = list(s, "plist");
        int names = s.has("pname") ? Math.max(1, s.getStringArray("pname").length) : 1;
        if (plist.length == 0) {
            return new double[][] { new double[0] };
        }
        if (plist.length % names != 0) {
            throw new FlException("Parameter list of " + plist.length + " values for " + names + " parameters");
        }
        double[][] steps = new double[plist.length / names][];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = Arrays.copyOfRange(plist, i * names, (i + 1) * names);
        }
        return steps;
    }

    /** Sets the DOFs of the variables not solved for (solvefor off) to their values in "u". */
    private void hold(NativePropBuilder s, double[] x) {
        if (!s.has("variables")) {
            return;
        }
        double[] given = vectorOf(s, "u");
        for (NativePropBuilder v : s.getPropArray("variables")) {
            if (v.has("solvefor") && "off".equals(v.getString("solvefor"))) {
                for (String comp : v.getStringArray("comp")) {
                    int[] dofs = xmesh.getDofs(comp);
                    for (int i = 0; dofs != null && i < dofs.length; i++) {
                        x[dofs[i]] = given[dofs[i]];
                    }
                }
            }
        }
    }

    /** Stores one vector (u or du about "ulinpoint", as "outsol" asks) and tells the callbacks. */
    private void store(NativePropBuilder s, double[] x, double[] params) {
        double[] lin = vectorOf(s, "ulinpoint");
        boolean linper = s.has("nonlin") && "linper".equals(s.getString("nonlin"));
        boolean du = s.has("outsol") && "du".equals(s.getString("outsol"));
        double[] out = x.clone();
        for (int i = 0; i < out.length; i++) {
            if (linper && !du) {
                out[i] += lin[i];
            } else if (!linper && du) {
                out[i] -= lin[i];
            }
        }
        solution.addVector(out, params);
        SolveCallbackRegistry.getInstance().solutionStored(tag, solution.getNumSolutions());
    }

    private void solveStationary(NativePropBuilder s, double[] k) {
        if (s.has("pname") && s.getStringArray("pname").length > 0
            && (solution.getParamName() == null || solution.getParamName().isEmpty())) {
            // A sweep names its parameters in the solution, comma-separated
            solution.setParamName(String.join(",", s.getStringArray("pname")));
        }
        for (double[] p : parameterSteps(s)) {
            double w = isFrequencySweep() && p.length > 0 ? 2 * Math.PI * p[0] : 0;
            double[] u = new double[k.length];
            for (int i = 0; i < k.length; i++) {
                double a = k[i] - w * w;
                if (a == 0) {
                    fail("Singular matrix at parameter value " + p[0]);
                    return;
                }
                u[i] = 1.0 / a;
            }
            hold(s, u);
            store(s, u, p);
        }
    }

    private void solveTime(NativePropBuilder s, double[] k) {
        double[] tlist = list(s, "tlist");
        if (tlist.length == 0) {
            fail("Empty list of output times");
            return;
        }
        boolean initOnly = s.has("tsteps") && "init".equals(s.getString("tsteps"))
                || s.has("timemethod") && "init".equals(s.getString("timemethod"));
        double[] u0 = initial != null && initial.getNumSolutions() > 0
                ? Arrays.copyOf(initial.getVector(initial.getNumSolutions() - 1), k.length)
                : vectorOf(s, "init");
        String stop = s.has("stopcond") ? s.getString("stopcond").trim() : "";
        for (double[] p : parameterSteps(s)) {
            int first = keepSolution(s) && initial != null && initial.getNumSolutions() > 0
                    && initial.getTimes()[initial.getNumSolutions() - 1] == tlist[0] ? 1 : 0;
            for (int j = first; j < (initOnly ? 1 : tlist.length); j++) {
                double dt = tlist[j] - tlist[0];
                double[] u = new double[k.length];
                for (int i = 0; i < k.length; i++) {
                    double ustat = 1.0 / k[i];
                    u[i] = ustat + (u0[i] - ustat) * Math.exp(-k[i] * dt);
                }
                hold(s, u);
                if (!stop.isEmpty() && stopHolds(stop, u, tlist[j])) {
                    if (j == first) {
                        throw new FlException("Stop_condition_fulfilled_for_initial_values");
                    }
                    break;
                }
                double[] params = new double[p.length + 1];
                params[0] = tlist[j];
                System.arraycopy(p, 0, params, 1, p.length);
                store(s, u, params);
            }
        }
        if (tlist.length > 1) {
            results.set("timestep", Math.abs(tlist[tlist.length - 1] - tlist[tlist.length - 2]));
        }
    }

    /**
     * A stop condition holds when, with t and the dependent variables bound to u, a comparison is
     * true or a difference form (such as "quality-0.2") is negative at any of its values.
     */
    private boolean stopHolds(String condition, double[] u, double t) {
        boolean comparison = condition.matches(".*[<>=].*");
        for (double[] v : ExpressionEvaluator.evaluateOn(condition, xmesh, u, t)) {
            if (comparison ? v[0] != 0 : v[0] < 0) {
                return true;
            }
        }
        return false;
    }

    private void solveEigen(NativePropBuilder s, double[] k) {
        int neigs = s.getInt("neigs");
        double shift = scalar(s, "shift", 0);
        if (neigs < 1) {
            fail("The number of eigenvalues must be positive");
            return;
        }
        Integer[] order = new Integer[k.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingDouble(i -> Math.abs(k[i] - shift)));
        int m = Math.min(neigs, k.length);
        double[] re = new double[m];
        for (int j = 0; j < m; j++) {
            re[j] = k[order[j]];
            double[] phi = new double[k.length];
            phi[order[j]] = 1;
            solution.addVector(phi, new double[] { re[j] });
            SolveCallbackRegistry.getInstance().solutionStored(tag, solution.getNumSolutions());
        }
        solution.setLambda(re, new double[m], 1);
    }

    /** Superposition of the eigenvectors of "eigsol" (modal stiffness from K), per time or frequency. */
    private void solveModal(NativePropBuilder s, double[] k) {
        Solution eig = s.getSolution("eigsol");
        if (eig == null || eig.getNumSolutions() == 0) {
            fail("No eigenvectors in the eigenpair solution");
            return;
        }
        int[] chosen = s.has("modes") ? s.getInts("modes") : IntStream.range(0, eig.getNumSolutions()).toArray();
        int modes = chosen.length;
        double loadfact = s.has("loadfact") ? s.getDouble("loadfact") : 1;
        double[] damp = s.has("dampratio") ? s.getDoubles("dampratio") : new double[0];
        double[][] phi = new double[modes][];
        double[] lambda = new double[modes];
        double[] load = new double[modes];
        for (int j = 0; j < modes; j++) {
            phi[j] = Arrays.copyOf(eig.getVector(chosen[j]), k.length);
            double mass = 0;
            double stiff = 0;
            for (int i = 0; i < k.length; i++) {
                mass += phi[j][i] * phi[j][i];
                stiff += k[i] * phi[j][i] * phi[j][i];
                load[j] += phi[j][i];
            }
            if (mass == 0) {
                fail("Eigenvector " + (j + 1) + " is zero");
                return;
            }
            lambda[j] = stiff / mass;
            load[j] *= loadfact / mass;
        }
        boolean inTime = s.has("tlist") && !s.has("plist");
        double[][] steps = inTime ? Arrays.stream(list(s, "tlist")).mapToObj(t -> new double[] { t }).toArray(double[][]::new)
                : parameterSteps(s);
        double t0 = steps.length > 0 && steps[0].length > 0 ? steps[0][0] : 0;
        for (double[] p : steps) {
            double[] u = new double[k.length];
            for (int j = 0; j < modes; j++) {
                double q;
                if (inTime) {
                    q = load[j] / lambda[j] * (1 - Math.exp(-lambda[j] * (p[0] - t0)));
                } else {
                    // the real part of load / (lambda - w^2 + 2i zeta w sqrt(lambda)); zeta per mode, the last for the rest
                    double w = p.length > 0 ? 2 * Math.PI * p[0] : 0;
                    double re = lambda[j] - w * w;
                    double im = damp.length == 0 ? 0 : 2 * damp[Math.min(j, damp.length - 1)] * w * Math.sqrt(lambda[j]);
                    q = load[j] * re / (re * re + im * im);
                }
                for (int i = 0; i < k.length; i++) {
                    u[i] += q * phi[j][i];
                }
            }
            store(s, u, p);
        }
    }

    /** Puts the requested matrices and vectors into the results (keys: the lower-case codes). */
    private void assemble(double[] k, String[] codes) {
        int n = k.length;
        boolean stateSpace = Arrays.stream(codes).anyMatch(c -> STATE_SPACE_CODES.contains(c.toLowerCase(Locale.ENGLISH)));
        int nin = count(props, "input");
        String[] outputs = Arrays.stream(props.has("output") ? props.getStringArray("output") : new String[0])
                .filter(x -> !x.trim().isEmpty()).toArray(String[]::new);
        int nout = outputs.length;
        double[] ones = new double[n];
        Arrays.fill(ones, 1);
        int[] diag = IntStream.range(0, n).toArray();
        for (String code : codes) {
            String c = code.toLowerCase(Locale.ENGLISH);
            switch (c) {
                case "k": case "kc":
                    results.set(c, new MatrixEntry(n, n, diag, diag, k));
                    break;
                case "ma":
                    results.set(c, new MatrixEntry(n, n, diag, diag, Arrays.stream(k).map(x -> -x).toArray()));
                    break;
                case "e": case "ec": case "mc": case "null": case "nullf":
                    results.set(c, new MatrixEntry(n, n, diag, diag, ones));
                    break;
                case "dc":
                    results.set(c, new MatrixEntry(n, n, new int[0], new int[0], new double[0]));
                    break;
                case "d":
                    results.set(c, stateSpace ? new MatrixEntry(nout, nin, new int[0], new int[0], new double[0])
                            : new MatrixEntry(n, n, new int[0], new int[0], new double[0]));
                    break;
                case "n": case "np":
                    results.set(c, new MatrixEntry(0, n, new int[0], new int[0], new double[0]));
                    break;
                case "nf":
                    results.set(c, new MatrixEntry(n, 0, new int[0], new int[0], new double[0]));
                    break;
                case "mb":
                    // the derivative of the load f = 1 with respect to each input: f depends on no parameter
                    results.set(c, new MatrixEntry(n, nin, new int[0], new int[0], new double[0]));
                    break;
                case "c":
                    results.set(c, outputMatrix(outputs, n));
                    break;
                case "l": case "lc": case "uscale":
                    results.set(c, new VectorEntry(n, 1, ones, true));
                    break;
                case "ud":
                    results.set(c, new VectorEntry(n, 1, new double[n], true));
                    break;
                case "x0":
                    results.set(c, new VectorEntry(n, 1, vectorOf(props, "u"), true));
                    break;
                case "m": case "mp": case "mlb": case "mub":
                    results.set(c, new VectorEntry(0, 1, new double[0], true));
                    break;
                default:
                    throw new FlException("Unknown matrix " + code);
            }
        }
    }

    /**
     * C: row j the derivative of output j (the mean of its expression, see the evaluator) with
     * respect to each DOF, by central differences about "u".
     */
    private MatrixEntry outputMatrix(String[] outputs, int n) {
        double[] x = vectorOf(props, "u");
        int rows = outputs.length;
        int[] r = new int[rows * n];
        int[] c = new int[rows * n];
        double[] v = new double[rows * n];
        double h = 1e-4;
        for (int i = 0; i < n; i++) {
            double[] up = x.clone();
            double[] down = x.clone();
            up[i] += h;
            down[i] -= h;
            for (int j = 0; j < rows; j++) {
                r[i * rows + j] = j;
                c[i * rows + j] = i;
                v[i * rows + j] = (ExpressionEvaluator.evaluateMean(outputs[j], xmesh, up, Double.NaN)[0]
                        - ExpressionEvaluator.evaluateMean(outputs[j], xmesh, down, Double.NaN)[0]) / (2 * h);
            }
        }
        return new MatrixEntry(rows, n, r, c, v);
    }

    private static int count(NativePropBuilder s, String key) {
        return s.has(key) ? (int) Arrays.stream(s.getStringArray(key)).filter(x -> !x.trim().isEmpty()).count() : 0;
    }

    /**
     * The refinement mark (1: refine) of each element of the mesh, as "tpfun"/"tppar" select them,
     * ranked by an error indicator from u: the change of each variable over the element's share of
     * its DOFs. fltpworst: indicator at least tppar times the largest; fltpqty: the fraction tppar
     * of the elements; fltpft: as many as make the element count grow by the factor tppar.
     */
    protected int[] refinementMarks(Mesh mesh, double[] u) {
        int m = mesh.getNumElements();
        double[] indicator = new double[m];
        for (String name : xmesh.getFieldNames()) {
            int[] dofs = xmesh.getDofs(name);
            for (int e = 0; e < m; e++) {
                indicator[e] += Math.abs(valueAt(u, dofs, (e + 1.0) / m) - valueAt(u, dofs, (double) e / m));
            }
        }
        double par = props.getDouble("tppar");
        double worst = Arrays.stream(indicator).max().orElse(0);
        long count;
        switch (props.getString("tpfun")) {
            case "fltpworst":
                count = Arrays.stream(indicator).filter(x -> x >= par * worst).count();
                break;
            case "fltpqty":
                count = Math.round(par * m);
                break;
            default:
                count = Math.round((par - 1) * m / ((1 << Math.max(mesh.getSdim(), 1)) - 1));
        }
        Integer[] order = new Integer[m];
        for (int e = 0; e < m; e++) {
            order[e] = e;
        }
        Arrays.sort(order, Comparator.comparingDouble(e -> -indicator[e]));
        int[] marks = new int[m];
        for (int j = 0; j < Math.min(Math.max(count, 0), m); j++) {
            marks[order[j]] = 1;
        }
        return marks;
    }

    /** The value of u at relative position x (0..1) along the DOFs, linear between neighbours. */
    private static double valueAt(double[] u, int[] dofs, double x) {
        double pos = x * (dofs.length - 1);
        int lo = (int) Math.floor(pos);
        int hi = Math.min(lo + 1, dofs.length - 1);
        return (1 - (pos - lo)) * u[dofs[lo]] + (pos - lo) * u[dofs[hi]];
    }

    /** Reports a failure of the problem through "stop"/"msg". */
    private void fail(String message) {
        results.set("stop", 1);
        results.set("msg", new String[] { message });
    }

    /** A copy of the output solution as it is now. */
    protected Solution copyOfSolution() {
        Solution copy = new Solution();
        copy.init(0, solution.getParamName(), Solution.emptySolnum(), xmesh.getMeshCases()[0]);
        for (int i = 0; i < solution.getNumSolutions(); i++) {
            copy.addVector(solution.getVector(i), solution.getParams(i));
        }
        copy.setLambda(solution.getLambdaReal(), solution.getLambdaImag(), solution.getLambdaBlock().length);
        return copy;
    }
}
