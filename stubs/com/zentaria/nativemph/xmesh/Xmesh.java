// Stand-in for the numerical engine's extended mesh: the degrees of freedom of the dependent
// variables (one block of DOFs per variable name), the geometries' meshes, variable scopes for
// evaluation, and the creation of solutions on these DOFs from other solutions.
package com.zentaria.nativemph.xmesh;

import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public class Xmesh {

    private final String[] names;
    private final int[] dofsPerName;
    private final int[] offsets;
    private final List<String> geomTags = new ArrayList<>();
    private final List<Mesh> meshes = new ArrayList<>();
    private final LinkedHashMap<Integer, Map<String, String>> scopes = new LinkedHashMap<>();
    private int nextScope = 1;

    /**
     * @param names the dependent-variable component names (field components, ODE states)
     * @param dofsPerName the number of DOFs of each name
     */
    public Xmesh(String[] names, int[] dofsPerName) {
        if (names.length != dofsPerName.length) {
            throw new FlException("Xmesh: " + names.length + " names but " + dofsPerName.length + " DOF counts");
        }
        this.names = names.clone();
        this.dofsPerName = dofsPerName.clone();
        this.offsets = new int[names.length + 1];
        for (int i = 0; i < names.length; i++) {
            if (dofsPerName[i] < 0) {
                throw new FlException("Xmesh: negative DOF count for " + names[i]);
            }
            offsets[i + 1] = offsets[i] + dofsPerName[i];
        }
    }

    /** Adds a geometry (tag) with its mesh; geometries are numbered from 1 in the order added. */
    public void addGeometry(String tag, Mesh mesh) {
        geomTags.add(tag);
        meshes.add(mesh);
    }

    public int getNumDofs() {
        return offsets[names.length];
    }

    public boolean isValid() {
        return names.length > 0;
    }

    /** True when there is something to solve for. */
    public boolean isInitialized() {
        return getNumDofs() > 0;
    }

    /** The DOF count of each multigrid level, top level first (here only the top level). */
    public int[] getDofCounts() {
        return new int[] { getNumDofs() };
    }

    /** The DOF numbers 0..n-1. */
    public int[] getDofs() {
        int[] d = new int[getNumDofs()];
        for (int i = 0; i < d.length; i++) {
            d[i] = i;
        }
        return d;
    }

    /** The DOF numbers of a dependent variable ("comp1.T", or "T" for a name ending in ".T"), or null. */
    public int[] getDofs(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name) || names[i].endsWith("." + name)) {
                return IntStream.range(offsets[i], offsets[i + 1]).toArray();
            }
        }
        return null;
    }

    /** Marks a DOF (the stand-in keeps no DOF states; it checks the number). */
    public void setDofState(int dof, int state) {
        if (dof < 0 || dof >= getNumDofs()) {
            throw new FlException("No DOF " + dof);
        }
    }

    /** The mesh cases; there is one (number 0). */
    public int[] getMeshCases() {
        return new int[] { 0 };
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    /** The components of each field; here each name is a field of one component. */
    public String[][] getFieldComponents() {
        String[][] comps = new String[names.length][];
        for (int i = 0; i < names.length; i++) {
            comps[i] = new String[] { names[i] };
        }
        return comps;
    }

    public String[] getTags() {
        return geomTags.toArray(new String[0]);
    }

    /** The pair id of each geometry; 0 means unpaired (there are no pairs here). */
    public int[] getPairIds() {
        return new int[geomTags.size()];
    }

    /** The 1-based number of the geometry tag, 0 when absent. */
    public int getIndex(String tag) {
        return geomTags.indexOf(tag) + 1;
    }

    public String getTag(int index) {
        checkGeom(index);
        return geomTags.get(index - 1);
    }

    /** The spatial frame of geometry index (1-based). */
    public String getFrameTag(int index) {
        checkGeom(index);
        return "spatial" + index;
    }

    /** The mesh of geometry geomNum (1-based; 0 also means the first) on mesh case meshCase. */
    public Mesh getMesh(int geomNum, int meshCase) {
        int i = Math.max(geomNum, 1);
        checkGeom(i);
        if (meshCase != 0) {
            throw new FlException("No mesh case " + meshCase);
        }
        return meshes.get(i - 1);
    }

    /** Replaces the mesh of geometry geomNum (1-based), as mesh refinement does. */
    public void setMesh(int geomNum, Mesh mesh) {
        checkGeom(geomNum);
        meshes.set(geomNum - 1, mesh);
    }

    private void checkGeom(int index) {
        if (index < 1 || index > geomTags.size()) {
            throw new FlException("No geometry number " + index + " in the extended mesh");
        }
    }

    public int createVariableScope() {
        int id = nextScope++;
        scopes.put(id, new HashMap<>());
        return id;
    }

    public void setVariable(int scope, String name, String value) {
        Map<String, String> vars = scopes.get(scope);
        if (vars == null) {
            throw new FlException("No variable scope " + scope);
        }
        vars.put(name, value);
    }

    public void removeVariableScope(int scope) {
        if (scopes.remove(scope) == null) {
            throw new FlException("No variable scope " + scope);
        }
    }

    /** The value of a variable in the newest scope that defines it, or null. */
    public String getVariable(String name) {
        String value = null;
        for (Map<String, String> vars : scopes.values()) {
            if (vars.containsKey(name)) {
                value = vars.get(name);
            }
        }
        return value;
    }

    /**
     * A solution on these DOFs. From "init" (a solution to map) or "u" (the solution the initial
     * values are taken from), defined on "xmesh" (default: this one): the vectors "solnum"
     * (0-based; default the last one), or the one interpolated at time "t". Values move between
     * meshes by variable name; a variable the source lacks starts at 0. With neither "init" nor
     * "u" the result is the initial value (zero).
     */
    public Solution createSolution(NativeArgs args) {
        Solution source = null;
        if (args.has("init")) {
            source = args.getSolution("init");
        } else if (args.has("u")) {
            source = args.getSolution("u");
        }
        Xmesh from = args.has("xmesh") ? (Xmesh) args.get("xmesh") : this;
        Solution out = new Solution();
        out.init(0, source == null ? "" : source.getParamName(), Solution.emptySolnum(), 0);
        if (source == null || source.getNumSolutions() == 0) {
            out.addVector(new double[getNumDofs()], new double[0]);
            return out;
        }
        if (args.has("t")) {
            double t = args.getDouble("t");
            out.addVector(map(interpolate(source, t), from), new double[] { t });
            return out;
        }
        int[] solnum = args.has("solnum") ? args.getInts("solnum") : new int[] { source.getNumSolutions() - 1 };
        for (int s : solnum) {
            out.addVector(map(source.getVector(s), from), source.getParams(s));
        }
        return out;
    }

    /** Same as {@link #createSolution}: the given solution carried over to these DOFs. */
    public Solution interpolate(NativeArgs args) {
        return createSolution(args);
    }

    private static double[] interpolate(Solution sol, double t) {
        double[] times = sol.getTimes();
        int n = times.length;
        if (n == 1 || t <= times[0]) {
            return sol.getVector(0);
        }
        for (int i = 1; i < n; i++) {
            if (t <= times[i]) {
                double w = times[i] == times[i - 1] ? 1 : (t - times[i - 1]) / (times[i] - times[i - 1]);
                double[] a = sol.getVector(i - 1);
                double[] b = sol.getVector(i);
                for (int k = 0; k < a.length; k++) {
                    a[k] = (1 - w) * a[k] + w * b[k];
                }
                return a;
            }
        }
        return sol.getVector(n - 1);
    }

    /** Moves a vector on the DOFs of from onto these DOFs, variable by variable. */
    private double[] map(double[] u, Xmesh from) {
        double[] out = new double[getNumDofs()];
        if (from == this || Arrays.equals(from.names, names) && Arrays.equals(from.dofsPerName, dofsPerName)) {
            System.arraycopy(u, 0, out, 0, Math.min(u.length, out.length));
            return out;
        }
        List<String> fromNames = Arrays.asList(from.names);
        for (int i = 0; i < names.length; i++) {
            int j = fromNames.indexOf(names[i]);
            if (j < 0 || from.dofsPerName[j] == 0) {
                continue;
            }
            int m = from.dofsPerName[j];
            for (int k = 0; k < dofsPerName[i]; k++) {
                // the same relative position in the other block (linear between neighbours)
                double x = dofsPerName[i] == 1 ? 0 : (double) k * (m - 1) / (dofsPerName[i] - 1);
                int lo = (int) Math.floor(x);
                int hi = Math.min(lo + 1, m - 1);
                double w = x - lo;
                out[offsets[i] + k] = (1 - w) * u[from.offsets[j] + lo] + w * u[from.offsets[j] + hi];
            }
        }
        return out;
    }
}
