package com.zentaria.solver.solution;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaria.example.SolverExample;
import com.zentaria.geommesh.geom.Geom;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.MeshSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationProvider;
import com.zentaria.solver.SolverRunState;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Time-dependent solves of a "Transient" study step (problem M u' + K u = f, K = diag(1..5), u(0) = 0). */
class TimeDependentSolveTest {

    /** A transient model with geometry geom1 meshed by mesh1, which the study step uses. */
    private static Model transientModel() {
        Model model = SolverExample.buildModel("Transient");
        model.geom().create("geom1", "2");
        model.mesh().create("mesh1", "geom1");
        // The study step's mesh list holds geometry and mesh tags in pairs.
        model.study("std1").feature("step1").set("mesh", new String[] { "geom1", "mesh1" });
        return model;
    }

    /** Runs one child attribute of s1 with a fresh run state, as the solver's addProp does. */
    private static SolverRunState childProps(SolverSequence seq, SolverFeature child) {
        // A fresh run state collects only this child's primary and secondary results.
        SolverRunState rs = new SolverRunState();
        ((SolverOperation)child.getOperation()).execute(seq, child, new ISolverPropCollector[] { rs });
        assertEquals(FEATURE_STATUS.BUILT, child.getStatus());
        return rs;
    }

    @ParameterizedTest
    @ValueSource(strings = { "Time", "TimeDiscrete", "TimeExplicit", "Plugflow" })
    void transientSolverStoresOneSolutionPerOutputTime(String op) {
        SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Transient"), op);
        SolverExample.run(seq);
        for (PropFeature f : seq.feature()) {
            assertEquals(FEATURE_STATUS.BUILT, ((SolverFeature)f).getStatus(), f.tag());
        }
        Solution sol = seq.getSolution();
        // The default output times are 0, 0.1, ..., 1, which gives 11 solutions.
        assertEquals(11, sol.getNumSolutions());
        // Plug flow steps in volume rather than time, so its parameter name differs.
        assertEquals(op.equals("Plugflow") ? "Volume" : "Time", sol.getParamName());
        double[] t = seq.getSolutioninfo().get("t");
        assertArrayEquals(sol.getTimes(), t, 0);
        for (int j = 0; j < 11; j++) {
            assertEquals(0.1 * j, t[j], 1e-12);
            for (int i = 0; i < 5; i++) {
                double k = i + 1;
                // This is the exact solution of u' + k u = 1 with u(0) = 0. For example, k = 1 and
                // t = 1 give 1 - e^-1 = 0.632.
                assertEquals((1 - Math.exp(-k * t[j])) / k, sol.getVector(j)[i], 1e-12);
            }
        }
    }

    /** Output times come from the solver's list expression; storing solver steps is not "native full"; a bad range fails in the study step. */
    @Test
    void outputTimesFollowTheSolverTimeList() {
        Model model = SolverExample.buildModel("Transient");
        SolverSequence seq = SolverExample.createSequence(model, "Time");
        // range(0.5, 0.25, 1) expands to 0.5, 0.75, 1, so the list is 0, 0.5, 0.75, 1, 2.
        seq.feature("s1").set("tlist", "0 range(0.5, 0.25, 1) 2");
        seq.feature("s1").set("tout", "tsteps");
        SolverExample.run(seq);
        assertEquals(FEATURE_STATUS.BUILT, seq.feature("s1").getStatus());
        assertArrayEquals(new double[] { 0, 0.5, 0.75, 1, 2 }, seq.getSolution().getTimes(), 1e-12);
        assertArrayEquals(new double[] { 0, 0.5, 0.75, 1, 2 }, seq.getSolutioninfo().get("t"), 1e-12);
        assertEquals(0, model.param().varnames().length, "t is removed again after the compile");

        SolverSequence bad = SolverExample.createSequence(SolverExample.buildModel("Transient"), "Time");
        // A zero step is rejected while the study step compiles, so the error and the expression
        // land on st1 and no solution is made.
        bad.feature("s1").set("tlist", "range(0,0,1)");
        assertThrows(RuntimeException.class, () -> SolverExample.run(bad));
        SolverFeature st1 = bad.feature("st1");
        assertEquals(FEATURE_STATUS.ERROR, st1.getStatus());
        assertTrue(st1.problem().get(0).getString("message").contains("range(0,0,1)"));
        assertNull(bad.getSolution());
    }

    /** A stop condition ends the stored times once it holds (T_1 = 1 - exp(-t) passes 0.5 at t = 0.69); holding at t0 is an error. */
    @Test
    void stopConditionEndsTheRunOnceItHolds() {
        // The conditions are a comparison on T, a comparison on t, a difference form (which holds
        // once it is negative), and one that holds at t = 0.
        String[] conditions = { "comp1.T>0.5", "t>=0.35", "0.25-t-0", "T<=0" };
        // With times 0.1 apart: T_1 > 0.5 first holds at 0.7, which stores 0..0.6 (7 times). t >=
        // 0.35 holds at 0.4, which stores 4 times. 0.25 - t < 0 holds at 0.3, which stores 3
        // times.
        int[] stored = { 7, 4, 3, 0 };
        for (int c = 0; c < conditions.length; c++) {
            SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Transient"), "Time");
            seq.feature("s1").feature().create("sc1", "StopCondition").set("stopcond", conditions[c]);
            // A count of 0 marks the condition that holds at the initial values, since u(0) = 0
            // satisfies T <= 0.
            if (stored[c] == 0) {
                assertThrows(FlException.class, () -> SolverExample.run(seq));
                SolverFeature s1 = seq.feature("s1");
                assertEquals(FEATURE_STATUS.ERROR, s1.getStatus());
                assertEquals("Stop condition fulfilled for initial values.", s1.problem().get(0).getString("message"));
                continue;
            }
            SolverExample.run(seq);
            assertEquals(FEATURE_STATUS.BUILT, seq.feature("s1").getStatus(), conditions[c]);
            assertEquals(stored[c], seq.getSolution().getNumSolutions(), conditions[c]);
        }
    }

    /**
     * Remeshing whose quality condition (here 1 - T above a minimum) never fails solves the whole range in one
     * interval and keeps the save point's mesh; when it fails, the run remeshes the host's geometry from the
     * solution, retries, and, as the quality does not recover, ends with the mesh-quality error.
     */
    @Test
    void autoRemeshRemeshesWhenTheQualityConditionFails() {
        Model model = transientModel();
        SolverSequence seq = SolverExample.createSequence(model, "Time");
        SolverFeature ar = (SolverFeature)seq.feature("s1").feature().create("ar1", "AutoRemesh");
        ar.set("autoremeshgeom", "geom1");
        ar.set("stopexpr", "1-T");
        // Switched off for the first run, so remeshing starts from a stored solution.
        ar.active(false);
        SolverExample.run(seq);          // the first run gives the sequence the solution remeshing starts from
        ar.active(true);
        SolverExample.run(seq);
        assertEquals(FEATURE_STATUS.BUILT, seq.feature("s1").getStatus());
        assertEquals(11, seq.getSolution().getNumSolutions());
        assertNotNull(seq.getXmesh(), "save point keeps its xmesh when no remesh happened");
        assertEquals(11, seq.getSolutioninfo().get("t").length);
        // The remeshing sequence keeps all 11 times when no remesh splits the range.
        assertEquals(11, model.sol(ar.getString("tadapsol")).getSolution().getNumSolutions());
        // The run leaves the study step's mesh list as it was.
        assertArrayEquals(new String[] { "geom1", "mesh1" }, model.study("std1").feature("step1").getStringArray("mesh"));

        // A non-simplex mesh with 9 vertices and 8 elements; geom1 is then built from it.
        model.mesh("mesh1").setMesh(new Mesh(2, 9, 8, false), 1);
        model.geom("geom1").setGeom(new Geom(model.mesh("mesh1").getMesh()));
        // This makes the condition 1-T-0.5, which turns negative once T passes 0.5 near t = 0.69,
        // so the quality fails.
        ar.set("stopval", "0.5");
        assertThrows(FlException.class, () -> SolverExample.run(seq));
        assertEquals("The requested mesh quality could not be achieved.", seq.feature("s1").problem().get(0).getString("message"));
        // The deformation geometry created for remeshing starts from geom1 itself, not from a
        // copy.
        assertSame(model.geom("geom1"), model.geom("autodeform1").getUndefGeom());
        MeshSequence remeshed = model.mesh(ar.getStringArray("tadapmesh")[0]);
        assertEquals(8, remeshed.getMesh().getNumElements());
        // The mesh list is unchanged even after a failed remesh.
        assertArrayEquals(new String[] { "geom1", "mesh1" }, model.study("std1").feature("step1").getStringArray("mesh"));
    }

    /**
     * Time adaption solves interval by interval, each on the simplex start mesh refined where the element
     * selection asks (by default the growth rate 1.7: 4 of the 16 triangles), and keeps every interval's
     * solution; another selection (elements within 0.3 of the worst) gives other meshes.
     */
    @Test
    void timeAdaptionSolvesIntervalsOnAdaptedMeshes() {
        Model model = transientModel();
        // 8 quadrilaterals, which split into 16 triangles as the simplex start mesh.
        model.mesh("mesh1").setMesh(new Mesh(2, 9, 8, false), 1);
        SolverSequence seq = SolverExample.createSequence(model, "Time");
        SolverFeature ta = (SolverFeature)seq.feature("s1").feature().create("ta1", "TimeAdaption");
        ta.set("timeadapgeom", "geom1");
        SolverExample.run(seq);
        assertEquals(FEATURE_STATUS.BUILT, seq.feature("s1").getStatus());
        List<Solution> gens = model.sol(ta.getString("tadapsol")).getSolutionnative().getSolutionGen();
        assertEquals(10, gens.size(), "default interval length is a tenth of the range");
        String[] meshes = ta.getStringArray("tadapmesh");
        assertEquals(10, meshes.length);
        for (int j = 0; j < 10; j++) {
            Solution g = gens.get(j);
            double t = g.getTimes()[g.getNumSolutions() - 1];
            assertArrayEquals(new double[] { 0.1 * j, 0.1 * (j + 1) }, g.getTimes(), 1e-12);
            for (int i = 0; i < 5; i++) {
                // Each interval starts from the previous one's end, so its last vector matches the
                // exact solution at its end time.
                assertEquals((1 - Math.exp(-(i + 1) * t)) / (i + 1), g.getVector(g.getNumSolutions() - 1)[i], 1e-12);
            }
            MeshSequence m = model.mesh(meshes[j]);
            // Growth factor 1.7 on 16 triangles marks round(0.7 * 16 / 3) = 4 elements. Each
            // splits into 4, giving 16 - 4 + 16 = 28.
            assertEquals(16 - 4 + 4 * 4, m.getMesh().getNumElements(), "quads split into triangles, then refined");
        }
        assertArrayEquals(new String[] { "geom1", "mesh1" }, model.study("std1").feature("step1").getStringArray("mesh"));

        ta.set("elselect", "worst");
        ta.set("worstpar", "0.3");
        SolverExample.run(seq);
        assertEquals(FEATURE_STATUS.BUILT, seq.feature("s1").getStatus());
        // All 16 elements are within 0.3 of the worst, so all split: 64.
        assertEquals(16 * 4, model.mesh(ta.getStringArray("tadapmesh")[0]).getMesh().getNumElements(), "early on u varies evenly");
        // 12 elements are marked, giving 16 - 12 + 48 = 52.
        assertEquals(16 - 12 + 12 * 4, model.mesh(ta.getStringArray("tadapmesh")[9]).getMesh().getNumElements(), "later 12 are within 0.3");

        // compiled again, the adapted sequence maps each stored solution onto an xmesh on that solution's own mesh
        SolverSequence adapted = model.sol(ta.getString("tadapsol"));
        // The save point and solutions are taken before the recompile, so they can be compared
        // with what it produces.
        SavePoint stored = adapted.getSavePoint();
        Xmesh storedXmesh = stored.getXmeshnativeGen().get(0).getXmesh();
        List<Solution> storedSols = new ArrayList<>(adapted.getSolutionnative().getSolutionGen());
        // Adding a study step makes the next run compile the adapted sequence again.
        PropFeature st = adapted.feature().create("st1", "StudyStep");
        st.set("study", "std1");
        st.set("studystep", "step1");
        SolverExample.run(adapted);
        assertEquals(FEATURE_STATUS.BUILT, st.getStatus());
        assertSame(storedXmesh, stored.getXmeshnativeGen().get(0).getXmesh(), "the earlier save point keeps its xmeshes");
        List<Solution> mapped = adapted.getSolutionnative().getSolutionGen();
        assertEquals(10, mapped.size());
        for (int j = 0; j < 10; j++) {
            assertSame(model.mesh(ta.getStringArray("tadapmesh")[j]).getMesh(), adapted.getSavePoint().getXmesh(j).getXmesh().getMesh(1, 0));
            assertArrayEquals(storedSols.get(j).getTimes(), mapped.get(j).getTimes(), 0);
            assertArrayEquals(storedSols.get(j).getVector(1), mapped.get(j).getVector(1), 0);
        }
    }

    /** Settings that the stop condition, remeshing and time adaption hand to the engine. */
    @Test
    void childAttributesHandTheirSettingsToTheEngine() {
        Model model = transientModel();
        SolverSequence seq = SolverExample.createSequence(model, "Time");
        SolverFeature s1 = seq.feature("s1");

        SolverFeature sc = (SolverFeature)s1.feature().create("sc1", "StopCondition");
        sc.set("stopcond", "root.comp1.T>0.5");
        // The "root." prefix is dropped before the condition reaches the engine.
        assertEquals("comp1.T>0.5", childProps(seq, sc).getPrimaryResult().getString("stopcond"));

        SolverFeature ar = (SolverFeature)s1.feature().create("ar1", "AutoRemesh");
        ar.set("stopval", "0.3");
        SolverRunState rs = childProps(seq, ar);
        // Remeshing hands its quality as a difference form, stopexpr minus stopval, which holds
        // once negative.
        assertEquals(ar.getString("stopexpr") + "-0.3", rs.getPrimaryResult().getString("stopcond"));
        assertEquals(0, rs.getPrimaryResult().getInt("stopcondwarn"));
        // geomnum is 1 because the step's mesh list names one geometry.
        assertEquals(1, rs.getSecondaryResult().getInt("geomnum"));
        assertNotNull(model.sol(ar.getString("tadapsol")));

        SolverFeature ta = (SolverFeature)s1.feature().create("ta1", "TimeAdaption");
        ta.set("elselect", "worst");
        ta.set("worstpar", "0.25");
        NativeArgs local = childProps(seq, ta).getSecondaryResult();
        assertEquals(1, local.getInt("geomnum"));
        // The "worst" selection maps to fltpworst, and worstpar becomes its parameter tppar.
        assertEquals("fltpworst", local.getString("tpfun"));
        assertEquals(0.25, local.getDouble("tppar"), 0);
        assertEquals(ta.getString("maxt"), local.getString("maxt"));
        assertFalse(local.has("timeadapgeom") || local.has("samplepts"), "excluded names stay out");
        assertNotNull(model.sol(ta.getString("tadapsol")));
        assertNotNull(model.mesh(ta.getStringArray("tadapmesh")[0]));
    }

    /** Makes the model's Time solvers hand their settings and results to hook before each assembler is created. */
    private static void onTimeAssembler(Model model, BiConsumer<NativePropBuilder, NativePropBuilder> hook) {
        // Only "Time" solvers get the hook; every other operation comes from the normal provider.
        model.setOperationProvider(OperationType.SOLUTION, new SolverOperationProvider() {
            @Override
            public IOperation create(OperationType type, String name) {
                return !"Time".equals(name) ? super.create(type, name) : new SolverTime(name) {
                    @Override
                    protected MatrixAssemblerBase createAssembler(Xmesh x, NativePropBuilder p, NativePropBuilder r) {
                        // Runs before the assembler exists, so the hook can read the settings and
                        // set results such as "stop".
                        hook.accept(p, r);
                        return super.createAssembler(x, p, r);
                    }
                };
            }
        });
    }

    /** Manual time steps written with a global parameter reach the engine as numbers. */
    @Test
    void manualTimeStepsResolveGlobalParameters() {
        Model model = SolverExample.buildModel("Transient");
        NativeArgs[] args = new NativeArgs[1];
        // Keeps the settings of the last Time solver created.
        onTimeAssembler(model, (p, r) -> args[0] = new NativeArgs(p));
        model.param().set("dt", "0.1");
        SolverSequence seq = SolverExample.createSequence(model, "Time");
        SolverFeature s1 = seq.feature("s1");
        s1.set("timemethod", "genalpha");
        s1.set("tstepsgenalpha", "manual");
        s1.set("timestepgenalpha", "dt 2*dt");
        SolverExample.run(seq);
        // With dt = 0.1, "dt 2*dt" reaches the engine as 0.1 and 0.2.
        assertArrayEquals(new double[] { 0.1, 0.2 }, args[0].getDoubles("timestep"), 1e-12);
    }

    /**
     * Stepping back, when remeshing retries an interval or time adaption repeats an interval that the engine
     * failed, extends the mesh with the adapted geometry's earlier mesh also when that geometry is not the
     * first one in the study step's mesh list.
     */
    @Test
    void steppingBackRestoresTheMeshOfTheAdaptedGeometry() {
        for (String node : new String[] { "AutoRemesh", "TimeAdaption" }) {
            Model model = SolverExample.buildModel("Transient");
            List<Mesh> used = new ArrayList<>();        // geom1's mesh in the sequence's extended mesh at each solve
            int[] failing = { 0 };
            onTimeAssembler(model, (p, r) -> {
                used.add(model.sol("sol1").getSavePoint().getXmesh().getXmesh().getMesh(2, 0));
                if (used.size() == failing[0]) {
                    r.set("stop", 1);               // the engine reports that this solve failed
                }
            });
            model.geom().create("geom0", "2");
            model.mesh().create("mesh0", "geom0");
            // geom0 comes first in the mesh list, so taking the first geometry's mesh would show
            // up as mesh0.
            model.mesh("mesh0").setMesh(new Mesh(2, 4, 3, true), 1);
            model.geom().create("geom1", "2");
            model.mesh().create("mesh1", "geom1");
            model.mesh("mesh1").setMesh(new Mesh(2, 9, 8, false), 1);
            model.geom("geom1").setGeom(new Geom(model.mesh("mesh1").getMesh()));
            model.study("std1").feature("step1").set("mesh", new String[] { "geom0", "mesh0", "geom1", "mesh1" });
            SolverSequence seq = SolverExample.createSequence(model, "Time");
            SolverFeature f = (SolverFeature)seq.feature("s1").feature().create("n1", node);
            if (node.equals("AutoRemesh")) {
                f.set("autoremeshgeom", "geom1");
                f.set("stopexpr", "1-T");
                f.set("stopval", "0.5");
                f.active(false);
                SolverExample.run(seq);
                f.active(true);
                // Forgets the solves of the run without remeshing.
                used.clear();
                assertThrows(FlException.class, () -> SolverExample.run(seq));   // the retried interval remeshes again
            } else {
                f.set("timeadapgeom", "geom1");
                failing[0] = 6;         // the third interval fails (each interval: a sampling solve, then its solve)
                SolverExample.run(seq);
            }
            // At least one solve ran after the failing one, which is the repeated interval.
            assertTrue(used.size() > failing[0]);
            for (int k = 0; k < used.size(); k++) {
                // No solve may see geom0's mesh in place of the adapted geometry's mesh.
                assertNotSame(model.mesh("mesh0").getMesh(), used.get(k), node + ", solve " + (k + 1));
            }
        }
    }
}
