/*
 * Runs the stationary example sequence with an operation provider that substitutes
 * RecordingStationary. That operation records the settings passed to createAssembler and then
 * assembles as usual. solve builds a fresh model, lets a test reshape solver node s1 and its
 * attribute nodes, runs the sequence and returns the recorded settings. The field seq keeps the
 * sequence, so tests can check it afterwards through s1() and getSolution. Tests compare the
 * setting names and values the assembler receives with the node settings, and the solution with U.
 * Some tests build their own sequences to check the warnings and errors reported on the solver
 * node.
 */
package com.zentaria.solver.solution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.SolverOperationProvider;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Stationary solve through the host path of SolverExample: the settings of the attribute nodes as the
 * assembler receives them, and the solution the engine computes (K = diag(1..5), f = 1, so u_i = 1/i).
 */
class StationarySolveTest {

    /**
     * u_i = 1/i for K = diag(1..5) and f = 1. Most tests expect this result whatever solver setup
     * they use.
     */
    private static final double[] U = { 1, 1 / 2.0, 1 / 3.0, 1 / 4.0, 1 / 5.0 };

    /** The stationary operation, unchanged except that it keeps a copy of the settings handed to the assembler. */
    static class RecordingStationary extends SolverStationary {
        /**
         * Holds the settings from the last createAssembler call, and stays null if the operation
         * never assembled.
         */
        NativeArgs args;

        public RecordingStationary(final String name) {
            super(name);
        }

        @Override
        protected MatrixAssemblerBase createAssembler(final Xmesh x, final NativePropBuilder p, final NativePropBuilder r) {
            // args is set before delegating, so it exists even if the base method throws.
            args = new NativeArgs(p);
            return super.createAssembler(x, p, r);
        }
    }

    private SolverSequence seq;

    /** Builds the example sequence, lets setup change the solver node s1, runs it and returns the assembler's settings. */
    private NativeArgs solve(final Consumer<SolverFeature> setup) {
        final Model model = SolverExample.buildModel("Stationary");
        // Only operations named Stationary are replaced; every other solution operation comes from
        // the normal provider.
        model.setOperationProvider(OperationType.SOLUTION, new SolverOperationProvider() {
            @Override
            public IOperation create(final OperationType type, final String name) {
                return "Stationary".equals(name) ? new RecordingStationary(name) : super.create(type, name);
            }
        });
        // seq is assigned before setup and run, so s1() still works after a run that throws, which
        // the refused-solver test relies on.
        seq = SolverExample.createSequence(model, "Stationary");
        setup.accept(s1());
        SolverExample.run(seq);
        // The cast holds only because the provider above created s1's operation.
        return ((RecordingStationary)s1().getOperation()).args;
    }

    private SolverFeature s1() {
        return seq.feature("s1");
    }

    /** An Iterative solver under s1 with the given preconditioner in place of its default ILU. */
    private static SolverFeature iterative(final SolverFeature s1, final String preconditioner) {
        final SolverFeature it = (SolverFeature)s1.feature().create("i1", "Iterative");
        // Removing the default ilu1 leaves pc1 as the only preconditioner under i1.
        it.feature().remove("ilu1");
        it.feature().create("pc1", preconditioner);
        return it;
    }

    @Test
    void defaultStationarySolveGivesFOverKWithDirectSolverAndFullyCoupledSettings() {
        final NativeArgs args = solve(s1 -> { });
        assertEquals(FEATURE_STATUS.BUILT, s1().getStatus());
        // A new stationary solver gets the children d1, fc1 and aDef1, in that order.
        assertArrayEquals(new String[] { "d1", "fc1", "aDef1" }, s1().feature().tags());
        assertEquals("mumps", args.getString("linsolver"));
        assertEquals("auto", args.getString("nonlin"));
        assertEquals("onevery", args.getString("jtech"));
        // Exactly one dependent-variable entry is sent.
        assertEquals(1, args.getPropArray("variables").length);
        final Solution sol = seq.getSolution();
        assertEquals(1, sol.getNumSolutions());
        assertArrayEquals(U, sol.getVector(0), 1e-12);
        assertTrue(s1().getString("message").contains("s1"));
    }

    @Test
    void iterativeSolverSendsEachPreconditionerAsPrefunWithItsSettings() {
        // Each case gives the preconditioner type, the prefun code the assembler receives, and one
        // setting key expected inside the prepar sub-properties.
        final String[][] cases = { { "ILU", "ilu", "droptol" }, { "Jacobi", "jac", "relax" }, { "SOR", "ssor", "sorblocked" },
            { "Vanka", "vanka", "vankarelax" } };
        for (final String[] c : cases) {
            final NativeArgs args = solve(s1 -> iterative(s1, c[0]));
            assertFalse(s1().feature("d1").isActive(), "a new linear solver deactivates the direct one");
            // With an Iterative node the main linear solver is GMRES, and the preconditioner is
            // sent separately as prefun with prepar.
            assertEquals("gmres", args.getString("linsolver"), c[0]);
            assertEquals(c[1], args.getString("prefun"));
            assertTrue(args.getSubProps("prepar").has(c[2]), c[0]);
            assertArrayEquals(U, seq.getSolution().getVector(0), 1e-12);
        }
    }

    @Test
    void preconditionerAsMainSolverIsSentFlatOrRefused() {
        // linsolver = precond makes Jacobi itself the main solver.
        final NativeArgs args = solve(s1 -> iterative(s1, "Jacobi").set("linsolver", "precond"));
        // Jacobi's name jac and its relax setting are sent at the top level, with no prefun or
        // prepar.
        assertEquals("jac", args.getString("linsolver"));
        assertFalse(args.has("prefun") || args.has("prepar"));
        assertTrue(args.has("relax"));
        // the error is raised in fc1 (which fetches the linear solver) and passed on by s1
        final FlException ex = assertThrows(FlException.class, () -> solve(s1 -> iterative(s1, "Vanka").set("linsolver", "precond")));
        assertEquals(FEATURE_STATUS.ERROR, s1().getStatus());
        // The message sits two causes below the thrown exception.
        assertEquals("Using_Vanka_as_main_solver_is_not_supported", ex.getCause().getCause().getMessage());
    }

    @Test
    void algebraicMultigridSendsSmoothersCoarseSolverAndOnlyActiveCoefficients() {
        final NativeArgs args = solve(s1 -> {
            final SolverFeature mg = (SolverFeature)iterative(s1, "Multigrid").feature("pc1");
            mg.set("prefun", "amg");
            // negcoupl is sent because negcouplactive is on, but the flag itself is not sent.
            mg.set("negcouplactive", true);
            mg.set("negcoupl", "0.5");
        });
        assertEquals("amg", args.getString("prefun"));
        final NativePropBuilder prepar = args.getSubProps("prepar");
        assertEquals(6, prepar.getInt("mglevels"), "one level more than the 5 set");
        // The recorded defaults are SOR before and SORU after smoothing, with MUMPS as the coarse
        // solver.
        assertEquals("sor", prepar.getString("presmooth"));
        assertEquals("soru", prepar.getString("postsmooth"));
        assertEquals("mumps", prepar.getString("csolver"));
        assertEquals(0.5, prepar.getDouble("negcoupl"));
        assertFalse(prepar.has("enrich") || prepar.has("negcouplactive"));
    }

    @Test
    void directSolverOutOfCoreGetsItsOwnSolverNameAndAFile() {
        final NativeArgs args = solve(s1 -> s1.feature("d1").set("ooc", "on"));
        // Out-of-core MUMPS is sent under a solver name of its own, together with a file name.
        assertEquals("mumps_ooc", args.getString("linsolver"));
        // delete returns true only if the file exists, so this checks that the file was created,
        // and it also removes the file.
        assertTrue(new File(args.getString("oocfilename")).delete());
    }

    @Test
    void fullyCoupledDampingChoiceDecidesTheNonlinearSettings() {
        final NativeArgs args = solve(s1 -> {
            // Choosing hnlin is sent as dtech auto plus hnlin on, and initsteph reaches the
            // assembler under the name initstep.
            s1.feature("fc1").set("dtech", "hnlin");
            s1.feature("fc1").set("initsteph", "0.25");
        });
        assertEquals("auto", args.getString("dtech"));
        assertEquals("on", args.getString("hnlin"));
        assertEquals(0.25, args.getDouble("initstep"));
        assertFalse(args.has("initsteph"));
        // With constant damping, nterm takes fc1's ntermconst, and the hnlin-only settings are
        // dropped.
        final NativeArgs constant = solve(s1 -> s1.feature("fc1").set("dtech", "const"));
        assertEquals(constant.getString("nterm"), s1().feature("fc1").getString("ntermconst"));
        assertFalse(constant.has("hnlin") || constant.has("initstep"));
    }

    @Test
    void segregatedStepsEachAddAGroupAndOneEntryPerSubSetting() {
        final NativeArgs args = solve(s1 -> {
            // Adding se1 deactivates fc1. se1 already holds one step, and ss2 adds a second step
            // with 3 subiterations.
            final SolverFeature se = (SolverFeature)s1.feature().create("se1", "Segregated");
            se.feature().create("ss2", "SegregatedStep").set("subiter", "3");
        });
        assertFalse(s1().feature("fc1").isActive());
        final NativePropBuilder[] groups = args.getPropArray("seggrps");
        // The steps are sent as one seggrps entry each.
        assertEquals(2, groups.length);
        assertEquals("mumps", groups[1].getString("linsolver"));
        // subiter and subdamp hold one value per step, in step order: the default step's 1, then
        // ss2's 3.
        assertArrayEquals(new int[] { 1, 3 }, args.getInts("subiter"));
        assertEquals(2, args.getDoubles("subdamp").length);
        assertArrayEquals(U, seq.getSolution().getVector(0), 1e-12);
    }

    @Test
    void parametricSweepStoresOneSolutionPerParameterValue() {
        final NativeArgs args = solve(s1 -> {
            final PropFeature p = s1.feature().create("p1", "Parametric");
            // One parameter a over three values. Every solution still equals U, because a changes
            // neither K nor f here.
            p.set("pname", new String[] { "a" });
            p.set("plist", "1 2 3");
        });
        assertArrayEquals(new String[] { "a" }, args.getStringArray("pname"));
        final Solution sol = seq.getSolution();
        assertEquals(3, sol.getNumSolutions());
        for (int i = 0; i < 3; i++) {
            // getParams(i) holds the value of a for solution i, here i + 1.
            assertArrayEquals(new double[] { i + 1 }, sol.getParams(i));
            assertArrayEquals(U, sol.getVector(i), 1e-12);
        }
        // The solution info lists the swept values under the parameter name.
        assertArrayEquals(new double[] { 1, 2, 3 }, seq.getSolutioninfo().get("a"));
        // a Parametric node still without parameter names (its default) solves once
        solve(s1 -> s1.feature().create("p1", "Parametric"));
        assertEquals(FEATURE_STATUS.BUILT, s1().getStatus());
        assertArrayEquals(U, seq.getSolution().getVector(0), 1e-12);
    }

    /** A sweep over a parameter that the mesh uses runs with the parametric solvers' warning, stationary and time-dependent. */
    @Test
    void sweepOverAMeshParameterWarns() {
        final String[][] cases = { { "Stationary", "Stationary", "Parametric" }, { "Transient", "Time", "TimeParametric" } };
        for (final String[] c : cases) {
            final Model model = SolverExample.buildModel(c[0]);
            model.geom().create("geom1", "2");
            model.mesh().create("mesh1", "geom1").setMesh(new Mesh(2, 9, 8, true), 1);
            // The Scale feature takes a as its scale, so the mesh depends on the swept parameter.
            model.mesh("mesh1").feature().create("size1", "Scale").set("scale", "a");
            final SolverSequence s = SolverExample.createSequence(model, c[1]);
            final PropFeature p = s.feature("s1").feature().create("p1", c[2]);
            p.set("pname", new String[] { "a" });
            p.set("plist", "1 2");
            // Both runs complete, and the problem is reported as a single warning rather than an
            // error.
            SolverExample.run(s);
            final SolverFeature solver = s.feature("s1");
            assertEquals(FEATURE_STATUS.WARNING, solver.getStatus(), c[2]);
            assertEquals(1, solver.problem().size());
            assertEquals("SolverWarning", solver.problem().get(0).getOperationID());
            assertEquals("The parametric solver does not support geometry and mesh dependent parameters.",
                         solver.problem().get(0).getString("message"));
        }
    }

    @Test
    void previousSolutionUnderParametricKeepsTheLinearSolverAndSendsVariableNames() {
        final NativeArgs args = solve(s1 -> {
            final PropFeature p = s1.feature().create("p1", "Parametric");
            p.set("pname", new String[] { "a" });
            p.set("plist", "1 2");
            // PreviousSolution is given the name comp1_T, and the assembler receives it as
            // comp1.T.
            p.feature().create("ps1", "PreviousSolution").set("prevcomp", new String[] { "comp1_T" });
        });
        // The default MUMPS solver is still sent with PreviousSolution present.
        assertEquals("mumps", args.getString("linsolver"));
        assertArrayEquals(new String[] { "comp1.T" }, args.getStringArray("prevcomp"));
    }

    @Test
    void sensitivitySendsFunctionAndMethodButNotItsDescription() {
        final NativeArgs args = solve(s1 -> {
            s1.feature().create("sens1", "Sensitivity").set("sensfunc", "comp1.T");
            s1.feature("sens1").set("sensmethod", "adjoint");
        });
        assertEquals("comp1.T", args.getString("sensfunc"));
        assertEquals("adjoint", args.getString("sensmethod"));
        // The Sensitivity node's description settings stay on the node.
        assertFalse(args.has("descr") || args.has("descractive"));
    }

    @Test
    void stationaryAdaptionRefinesOnTheChosenGeometryAndStoresTheAdaptedSolution() {
        final NativeArgs args = solve(s1 -> {
            final Model model = s1.getModel();
            model.geom().create("geom1", "2");
            model.mesh().create("mesh1", "geom1").setMesh(new Mesh(2, 9, 8, true), 1);
            // geomnum names the geometry by its tag, and the assembler receives the geometry
            // number, 1.
            s1.feature().create("a1", "Adaption").set("geomnum", "geom1");
        });
        assertEquals(1, args.getInt("geomnum"));
        assertEquals("stationary", args.getString("solver"));
        assertEquals("fltpft", args.getString("tpfun"));
        final SolverFeature a1 = s1().feature("a1");
        // a1 stores the tags of the adapted solution and the adapted mesh it creates.
        final SolverSequence adapted = seq.getModel().sol(a1.getString("adapsol"));
        assertArrayEquals(U, adapted.getSolution().getVector(0), 1e-12);
        // ngen = 2 (the default in 2D) generations, each refining as many elements as grow the count by 1.7: 8, 14, 23
        assertEquals(23, seq.getModel().mesh(a1.getString("adapmesh")).getMesh().getNumElements());
        // The sequence's own solution also equals U.
        assertArrayEquals(U, seq.getSolution().getVector(0), 1e-12);
    }

    @Test
    void solverWithoutVariablesReportsTheMissingStep() {
        final SolverSequence s = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        // Removing the dependent-variables node v1 leaves the solver nothing to solve for.
        s.feature().remove("v1");
        final SolverFeature solver = s.feature("s1");
        final FlException ex = assertThrows(FlException.class, () -> SolverExample.run(s));
        // The thrown exception wraps the error, and its cause carries the message key.
        assertEquals("No_dependent_variables_found", ex.getCause().getMessage());
        assertEquals(FEATURE_STATUS.ERROR, solver.getStatus());
        final PropFeature problem = solver.problem().iterator().next();
        // The recorded problem is a SolverError with a message.
        assertEquals("SolverError", problem.getOperationID());
        assertFalse(problem.getString("message").isEmpty());
    }
}
