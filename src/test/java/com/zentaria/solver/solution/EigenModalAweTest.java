/*
 * Runs eigenvalue, modal and AWE solver sequences built by SolverExample and compares the stored
 * solutions with closed forms of the diagonal problem, where mode k has eigenvalue k and a unit
 * eigenvector. runBuilt executes a sequence and requires every node to end BUILT with no problems.
 * eigenModel uses it to leave an eigen solution sol1 in a model, and the modal tests read that
 * solution through the eigsol setting of a second sequence, sol2. Frequencies are given in hertz,
 * so the responses below use the squared angular frequency W2.
 */
package com.zentaria.solver.solution;

import com.zentaria.example.SolverExample;
import com.zentaria.model.applapi.LambdaInfo;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.util.exceptions.FlException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Eigenvalue, modal and AWE solves on the engine problem K = diag(1..5), f = 1, M = I. */
class EigenModalAweTest {

    private static final double W2 = Math.pow(2 * Math.PI * 0.1, 2);

    /** Runs the sequence and checks that every node ends BUILT without problem nodes. */
    private static Solution runBuilt(SolverSequence seq) {
        SolverExample.run(seq);
        for (PropFeature f : seq.feature()) {
            // The node tag serves as the assertion message, so a failure names the node.
            assertEquals(FEATURE_STATUS.BUILT, ((SolverFeature)f).getStatus(), f.tag());
            // problem() must yield no entries at all.
            assertFalse(((SolverFeature)f).problem().iterator().hasNext(), f.tag());
        }
        return seq.getSolution();
    }

    /** An eigen sequence sol1 whose solver follows the study step (neigs, shift). */
    private static Model eigenModel(int neigs, String shift) {
        Model model = SolverExample.buildModel("Eigenfrequency");
        model.study("std1").feature("step1").set("neigs", neigs);
        model.study("std1").feature("step1").set("shift", shift);
        SolverSequence seq = SolverExample.createSequence(model, "Eigenvalue");
        // control = step1 makes s1 take neigs and shift from the study step, and the first test
        // reads neigs back as "3" to confirm it.
        seq.feature("s1").set("control", "step1");
        // The model is returned rather than the sequence, so callers can fetch sol1 from it or add
        // a second sequence to it.
        runBuilt(seq);
        return model;
    }

    @Test
    void eigenvalueSolveTakesNeigsNearestStudyShift() {
        Model model = eigenModel(3, "4");
        SolverSequence seq = model.sol("sol1");
        assertEquals("3", seq.feature("s1").getString("neigs"));
        Solution sol = seq.getSolution();
        // With shift 4, the three nearest eigenvalues are 4 (distance 0), then 3 and 5 (distance 1
        // each), in that order.
        assertArrayEquals(new double[] {4, 3, 5}, sol.getLambdaReal(), 1e-12);
        // The first eigenvector belongs to eigenvalue 4, that is the fourth DOF, so it is a unit
        // vector at index 3.
        assertArrayEquals(new double[] {0, 0, 0, 1, 0}, sol.getVector(0), 1e-12);
        // The solution info keeps the same eigenvalues under the key lambda.
        assertArrayEquals(new double[] {4, 3, 5}, seq.getSolutioninfo().get("lambda"), 1e-12);
    }

    /** Physics offering one transform: description, lambda = transform(variable), inverse. */
    private static SolverSequence transformed(String description) {
        Model model = SolverExample.buildModel("Eigenfrequency");
        // The LambdaData arguments are the description, the lambda expression freq^2, the variable
        // freq and the inverse sqrt(lambda). Registering it under Eigenfrequency adds the
        // lowercase description to s1's transformval choices, after none.
        model.physics().create("ht", "comp1").getApp().getLambdaInfo().addLambdaData("Eigenfrequency",
            new LambdaInfo.LambdaData(description, "freq^2", "freq", "sqrt(lambda)"));
        SolverSequence seq = SolverExample.createSequence(model, "Eigenvalue");
        PropFeature s1 = seq.feature("s1");
        assertArrayEquals(new String[] {"none", description.toLowerCase()}, s1.getStringArray("transformval"));
        // Selecting the transform makes shift 2 a value of freq, so the solver searches near
        // lambda = 4.
        s1.set("transform", description.toLowerCase());
        s1.set("neigs", 3);
        s1.set("shift", "2");
        return seq;
    }

    @Test
    void transformMapsShiftAndEigenvaluesThroughPhysicsTransform() {
        // shift freq = 2 -> lambda 4; eigenvalues 4, 3, 5 are reported as freq = sqrt(lambda)
        Solution sol = runBuilt(transformed("Eigenfrequency"));
        assertArrayEquals(new double[] {2, Math.sqrt(3), Math.sqrt(5)}, sol.getLambdaReal(), 1e-12);
        // a transform whose value equals its variable name is matched only as a group head
        sol = runBuilt(transformed("Freq"));
        assertArrayEquals(new double[] {2, Math.sqrt(3), Math.sqrt(5)}, sol.getLambdaReal(), 1e-12);
    }

    @Test
    void modalFrequencySweepSuperposesOnlyTheStoredModes() {
        // Shift 0 keeps only modes 1, 2 and 3 in sol1.
        Model model = eigenModel(3, "0");
        SolverSequence seq = SolverExample.createSequence(model, "sol2", "Modal");
        seq.feature("s1").set("eigsol", "sol1");
        seq.feature("s1").set("plist", "0 0.1");
        Solution sol = runBuilt(seq);
        assertEquals(2, sol.getNumSolutions());
        // At 0 Hz each stored mode responds with 1/k, and modes 4 and 5, which are absent from
        // sol1, contribute zero.
        assertArrayEquals(new double[] {1, 0.5, 1.0 / 3, 0, 0}, sol.getVector(0), 1e-12);
        // At 0.1 Hz the three stored modes give 1/(k - W2).
        assertArrayEquals(new double[] {1 / (1 - W2), 1 / (2 - W2), 1 / (3 - W2), 0, 0}, sol.getVector(1), 1e-12);
    }

    /** Manual modes 1 and 3 with load factor 2; at 0.1 Hz the damping ratio enters the response (its real part is stored). */
    @Test
    void modalFrequencySweepHonoursModesLoadFactorAndDamping() {
        // All five modes are computed, so manual selection can pick from any of them.
        Model model = eigenModel(5, "0");
        SolverSequence seq = SolverExample.createSequence(model, "sol2", "Modal");
        PropFeature s1 = seq.feature("s1");
        s1.set("eigsol", "sol1");
        s1.set("plist", "0 0.1");
        s1.set("modeselection", "manual");
        s1.set("modes", "1 3");
        s1.set("loadfact", "2");
        s1.set("dampratio", "0.1");
        Solution sol = runBuilt(seq);
        // At 0 Hz only modes 1 and 3 respond, each scaled by the load factor: 2/1 and 2/3.
        assertArrayEquals(new double[] {2, 0, 2.0 / 3, 0, 0}, sol.getVector(0), 1e-12);
        double w = 2 * Math.PI * 0.1;
        double[] u = new double[5];
        for (int i : new int[] {1, 3}) {
            // Mode k = i has the complex denominator (k - W2) + j·2ζω√k with ζ = 0.1. The real
            // part of 2 divided by it is 2·re/(re² + im²).
            double re = i - W2;
            double im = 2 * 0.1 * w * Math.sqrt(i);
            u[i - 1] = 2 * re / (re * re + im * im);
        }
        assertArrayEquals(u, sol.getVector(1), 1e-12);
    }

    @Test
    void modalTransientFollowsModalDecay() {
        Model model = eigenModel(5, "0");
        SolverSequence seq = SolverExample.createSequence(model, "sol2", "Modal");
        seq.feature("s1").set("eigsol", "sol1");
        seq.feature("s1").set("analysistype", "transient");
        // range(0,0.5,1) gives the times 0, 0.5 and 1, hence three stored solutions.
        seq.feature("s1").set("tlist", "range(0,0.5,1)");
        Solution sol = runBuilt(seq);
        assertEquals(3, sol.getNumSolutions());
        for (int i = 0; i < 5; i++) {
            assertEquals((1 - Math.exp(-(i + 1))) / (i + 1), sol.getVector(2)[i], 1e-12);
        }
    }

    @Test
    void modalWithoutEigenpairSolutionFails() {
        Model model = eigenModel(2, "0");
        SolverSequence seq = SolverExample.createSequence(model, "sol2", "Modal");
        // No eigsol is set on sol2, so the run throws and s1 records the error.
        assertThrows(FlException.class, () -> SolverExample.run(seq));
        SolverFeature s1 = (SolverFeature)seq.feature("s1");
        assertEquals(FEATURE_STATUS.ERROR, s1.getStatus());
        String msg = s1.problem().iterator().next().getString("message");
        assertTrue(msg.contains("No eigenpair solution selected"), msg);
    }

    @Test
    void aweSweepStoresOneSolutionPerFrequency() {
        // AWE runs here with no eigen or stationary solution beforehand.
        SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "AWE");
        seq.feature("s1").set("plist", "0 0.1");
        Solution sol = runBuilt(seq);
        assertEquals(2, sol.getNumSolutions());
        // Unlike the modal sweep, all five DOFs respond at 0.1 Hz, each with 1/(k - W2).
        assertArrayEquals(new double[] {1 / (1 - W2), 1 / (2 - W2), 1 / (3 - W2), 1 / (4 - W2), 1 / (5 - W2)},
            sol.getVector(1), 1e-12);
    }

    @Test
    void aweIsLinearPerturbationAboutStoredLinearizationPoint() {
        Model model = SolverExample.buildModel("Stationary");
        runBuilt(SolverExample.createSequence(model, "Stationary"));   // sol1: u0 = 1/k
        SolverSequence seq = SolverExample.createSequence(model, "sol2", "AWE");
        PropFeature s1 = seq.feature("s1");
        s1.set("plist", "0.1");
        // The linearization point is read from sol1, and outsollinearized = u stores the point
        // plus the deviation.
        s1.set("linpmethod", "sol");
        s1.set("linpsol", "sol1");
        s1.set("outsollinearized", "u");
        double[] u = runBuilt(seq).getVector(0);
        for (int i = 0; i < 5; i++) {
            // For k = i + 1 this is du = 1/(k - W2) plus u0 = 1/k.
            assertEquals(1 / (i + 1 - W2) + 1.0 / (i + 1), u[i], 1e-12);
        }
        // storelinpoint forces the deviation du whatever outsollinearized says
        s1.set("storelinpoint", true);
        // Without u0 = 1, the first DOF is 1/(1 - W2).
        assertEquals(1 / (1 - W2), runBuilt(seq).getVector(0)[0], 1e-12);
    }
}
