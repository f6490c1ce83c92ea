/*
 * Checks plotting and probe updates during solver runs. A recording PlotRenderService is
 * registered with ServiceManager, every node's SolverOperation then registers its
 * plot-while-solving renderer, and only after that does the sequence run. The recorder keeps the
 * renderer tags and one string per updatePlot call, and its onPlot hook lets a test inspect the
 * plot group and the solution at the moment of each plot. Helpers add a plot group reading sol1
 * through a Solution data set, and a probe whose value comes from a Global numerical feature.
 * Tests compare the plot calls, the solnum selections and the probe table rows; the service
 * registration is cleared after each test.
 */
package com.zentaria.solver.solution;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaria.clientserver.util.ServiceManager;
import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.*;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativeutil.PlotCallback;
import com.zentaria.nativeutil.PlotRenderService;
import com.zentaria.nativeutil.data.RenderPostData;
import com.zentaria.solver.SolverOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlotWhileSolvingTest {

    /** Renderer stand-in of the host: records (target, result tag, vectors per plot) of each call. */
    static class RecordingRenderService extends PlotRenderService {
        /**
         * One entry per updatePlot call: the target, the result tag and data[0].length, joined by
         * colons.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Tags of the renderers added to the service, in the order they were added.
         */
        final List<String> renderers = new ArrayList<>();
        /**
         * Runs after the base updatePlot has handled a call; it does nothing unless a test
         * replaces it.
         */
        Runnable onPlot = () -> { };

        @Override
        public synchronized void addRenderer(PlotCallback renderer) {
            renderers.add(renderer.getTag());
            super.addRenderer(renderer);
        }

        @Override
        public void updatePlot(RenderPostData[][] data, String target, String resultTag) {
            calls.add(target + ":" + resultTag + ":" + data[0].length);
            super.updatePlot(data, target, resultTag);
            onPlot.run();
        }
    }

    /**
     * JUnit creates a new test instance for each test method, so each test starts with empty
     * lists.
     */
    private final RecordingRenderService render = new RecordingRenderService();

    @AfterEach
    void tearDown() {
        // Registering null under the service name replaces the recorder, so a later test does not
        // render into it.
        ServiceManager.INSTANCE.registerService(PlotRenderService.class.getName(), null);
    }

    /** Plot group pg1 (of the given type) with a plot reading the Solution data set of sol1. */
    private static ResultFeature plotGroup(Model model, String type) {
        DatasetFeature ds = model.result().dataset().create("dset1", "Solution");
        ds.set("solution", "sol1");
        ResultFeature pg = (ResultFeature)model.result().getFeature().create("pg1", type);
        pg.set("data", "dset1");
        // A 1D plot group gets a LineGraph lngr1; any other type gets a Surface surf1.
        pg.feature().create(type.endsWith("1D") ? "lngr1" : "surf1", type.endsWith("1D") ? "LineGraph" : "Surface");
        return pg;
    }

    /** Probe ppb1 whose value is the numerical feature pev1 evaluating expr. */
    private static ProbeFeature probe(Model model, String expr) {
        ProbeFeature p = model.probe().create("ppb1", "PointProbe");
        NumericalFeature n = model.result().numerical().create("pev1", "Global");
        // probetag links the numerical feature to the probe, and its expression gives the value
        // written to the probe's table.
        n.set("probetag", "ppb1");
        n.set("expr", new String[] { expr });
        return p;
    }

    private void registerAndRun(SolverSequence seq) {
        // The recorder is registered before any operation registers its renderer, and both steps
        // come before the run.
        ServiceManager.INSTANCE.registerService(PlotRenderService.class.getName(), render);
        for (PropFeature f : seq.feature()) {
            ((SolverOperation)f.getOperation()).registerPlotWhileSolvingRenderer(seq, (SolverFeature)f);
        }
        SolverExample.run(seq);
    }

    @Test
    void parametricSweepPlotsEachSolutionAndAddsProbeRows() {
        Model model = SolverExample.buildModel("Stationary");
        SolverSequence seq = SolverExample.createSequence(model, "Stationary");
        ResultFeature pg = plotGroup(model, "PlotGroup1D");
        probe(model, "2*3");
        // p1 sweeps freq over 0.5, 1 and 2 and plots each solution into pg1.
        SolverFeature p1 = (SolverFeature)seq.feature("s1").feature().create("p1", "Parametric");
        p1.set("pname", new String[] { "freq" });
        p1.set("plist", "0.5 1 2");
        p1.set("plot", "on");
        p1.set("plotgroup", "pg1");
        registerAndRun(seq);

        assertEquals(FEATURE_STATUS.BUILT, ((SolverFeature)seq.feature("s1")).getStatus());
        // There is a single renderer, tagged with the path of the Parametric node p1.
        assertEquals(List.of("sol1/s1/p1"), render.renderers);
        // Each parameter value triggers one plot, and the data entry count grows by one each time:
        // 1, 2, then 3.
        assertEquals(List.of("sol1/s1/p1:pg1:1", "sol1/s1/p1:pg1:2", "sol1/s1/p1:pg1:3"), render.calls);
        // After the run, pg1 selects all three solution numbers.
        assertArrayEquals(new String[] { "1", "2", "3" }, pg.getStringArray("solnum"));
        TableFeature tb = model.result().table(model.probe().get("ppb1").getString("table"));
        // Each row is the parameter value followed by the probe value 2*3 = 6.
        assertArrayEquals(new double[][] { { 0.5, 6 }, { 1, 6 }, { 2, 6 } }, tb.getReal());
    }

    @Test
    void timeDependentRunShowsEachStoredSolution() {
        Model model = SolverExample.buildModel("Transient");
        SolverSequence seq = SolverExample.createSequence(model, "Time");
        ResultFeature pg = plotGroup(model, "PlotGroup2D");
        SolverFeature t1 = seq.feature("s1");
        t1.set("tlist", "0 0.5 1");
        t1.set("plot", "on");
        t1.set("plotgroup", "pg1");
        probe(model, "1/4");
        List<String> shown = new ArrayList<>();
        // At each plot, records pg1's selected solution numbers and how many solutions the
        // sequence holds at that moment.
        render.onPlot = () -> shown.add(String.join(" ", pg.getStringArray("solnum")) + "/" + seq.getSolution().getNumSolutions());
        registerAndRun(seq);
        // Each plot shows every solution stored so far, and one more is stored per output time.
        assertEquals(List.of("1/1", "2/2", "3/3"), shown);
        TableFeature tb = model.result().table(model.probe().get("ppb1").getString("table"));
        // Each row pairs an output time with the probe value 1/4.
        assertArrayEquals(new double[][] { { 0, 0.25 }, { 0.5, 0.25 }, { 1, 0.25 } }, tb.getReal());
    }

    /**
     * A probe of the field T (or comp1.T) is computed on the solution of each output time: the mean of T over
     * its nodes; with time adaption the solutions are numbered over all its intervals.
     */
    @Test
    void probeOfTheFieldIsComputedFromEachStoredSolution() {
        for (String expr : new String[] { "T", "2*comp1.T" }) {
            Model model = SolverExample.buildModel("Transient");
            SolverSequence seq = SolverExample.createSequence(model, "Time");
            seq.feature("s1").set("tlist", "0 0.5 1");
            // The 2*comp1.T case also turns on time adaption on the 2D mesh mesh1 of geom1, and
            // the study step is set to use that mesh.
            boolean adaption = expr.startsWith("2");
            if (adaption) {
                model.geom().create("geom1", "2");
                model.mesh().create("mesh1", "geom1").setMesh(new Mesh(2, 9, 8, false), 1);
                model.study("std1").feature("step1").set("mesh", new String[] { "geom1", "mesh1" });
                seq.feature("s1").feature().create("ta1", "TimeAdaption").set("timeadapgeom", "geom1");
            }
            probe(model, expr);
            registerAndRun(seq);
            assertEquals(FEATURE_STATUS.BUILT, ((SolverFeature)seq.feature("s1")).getStatus());
            double[][] rows = model.result().table(model.probe().get("ppb1").getString("table")).getReal();
            Solution sol = seq.getSolution();
            // The adaption case doubles T, so its probe value is twice the mean.
            double scale = adaption ? 2 : 1;
            // The mean of the last stored vector is the probe's value at the final time.
            double last = Arrays.stream(sol.getVector(sol.getNumSolutions() - 1)).average().getAsDouble();
            assertEquals(scale * last, rows[rows.length - 1][1], 1e-12, expr);
            // Row counts are checked only without adaption. There, the three output times give one
            // row each, and row j is the mean of solution j.
            if (!adaption) {
                assertEquals(3, rows.length);
                for (int j = 0; j < 3; j++) {
                    assertEquals(Arrays.stream(sol.getVector(j)).average().getAsDouble(), rows[j][1], 1e-12);
                }
            }
        }
    }

    @Test
    void manualProbesFillOnlyTheirTableAndRedrawTheProbePlotWithoutPlotGroup() {
        Model model = SolverExample.buildModel("Transient");
        SolverSequence seq = SolverExample.createSequence(model, "Time");
        probe(model, "1");
        // ppb2 shares window2 with the probe plot pg2 created below.
        model.probe().create("ppb2", "PointProbe").set("window", "window2");
        NumericalFeature n2 = model.result().numerical().create("pev2", "Global");
        n2.set("probetag", "ppb2");
        n2.set("expr", new String[] { "3-1" });
        ResultFeature probePlot = (ResultFeature)model.result().getFeature().create("pg2", "PlotGroup1D");
        probePlot.set("window", "window2");
        probePlot.set("probetag", "ppb2");
        SolverFeature t1 = seq.feature("s1");
        t1.set("tlist", "0 1");
        // Manual selection limits probe evaluation to ppb2.
        t1.set("probesel", "manual");
        t1.set("probes", new String[] { "ppb2" });
        registerAndRun(seq);

        // t1 has no plotgroup, yet a renderer is registered for s1, so that the probe plot of the
        // selected probe can be redrawn.
        assertEquals(List.of("sol1/s1"), render.renderers);
        // pg2 is redrawn once for each of the two output times, with no solution data entries.
        assertEquals(List.of("sol1/s1:pg2:0", "sol1/s1:pg2:0"), render.calls);
        // An empty table name shows that ppb1 was never evaluated.
        assertEquals("", model.probe().get("ppb1").getString("table"));
        TableFeature tb = model.result().table(model.probe().get("ppb2").getString("table"));
        // Each row pairs time 0 or 1 with 3-1 = 2.
        assertArrayEquals(new double[][] { { 0, 2 }, { 1, 2 } }, tb.getReal());
    }

    @Test
    void nothingIsRegisteredForAPlotGroupOfAnotherSequenceWithoutProbes() {
        Model model = SolverExample.buildModel("Stationary");
        SolverSequence seq = SolverExample.createSequence(model, "Stationary");
        ResultFeature pg = plotGroup(model, "PlotGroup1D");
        // Pointing dset1 at sol2 makes pg1 a plot of a different sequence.
        model.result().dataset().get("dset1").set("solution", "sol2");
        SolverFeature p1 = (SolverFeature)seq.feature("s1").feature().create("p1", "Parametric");
        p1.set("pname", new String[] { "freq" });
        p1.set("plist", "1 2");
        p1.set("plot", "on");
        p1.set("plotgroup", "pg1");
        // Turning probes off as well leaves nothing to update while solving.
        p1.set("probesel", "none");
        registerAndRun(seq);

        assertEquals(FEATURE_STATUS.BUILT, ((SolverFeature)seq.feature("s1")).getStatus());
        // The sweep still stores two solutions, even though nothing was registered or plotted.
        assertEquals(2, seq.getSolution().getNumSolutions());
        assertTrue(render.renderers.isEmpty());
        assertTrue(render.calls.isEmpty());
        // pg1 gets no solution numbers.
        assertArrayEquals(new String[0], pg.getStringArray("solnum"));
    }
}
