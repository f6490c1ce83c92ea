/*
 * Tests the log text, problem nodes, stored error and final status that a stationary solver run
 * leaves on its feature s1. Each test builds the example sequence, changes the model or hooks into
 * the solve, runs it and inspects s1. onSolutionStored injects behaviour into the solve through a
 * callback for solver tag "sol1/s1". postWarnings feeds warnings through the shared RunManager
 * singleton, which is reset after every test. problems turns the problem nodes into "operationID:
 * message" strings, and count counts log lines that contain a substring.
 */
package com.zentaria.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativeutil.SolutionUpdateHandler;
import com.zentaria.nativeutil.SolveCallbackRegistry;
import com.zentaria.nativeutil.SolverProgress;
import com.zentaria.nativeutil.runnable.FlRunInfo;
import com.zentaria.nativeutil.runnable.RunManager;
import com.zentaria.solver.solution.SolverSequenceNode;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Log lines, warnings, errors and the final status of a solver run (SolverOperation.execute). */
class RunLogTest {

    @AfterEach
    void resetRunManager() {
        // The RunManager singleton is shared by all tests, and some tests cancel it or post to it,
        // so it is reset after each one.
        RunManager.getInstance().reset();
    }

    /** A stationary run logs one start line and one time line (no repeated finally block) and ends BUILT. */
    @Test
    void stationaryRunLogsStartAndTimeOnce() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final ISolverPropCollector[] state = SolverExample.run(seq);
        final SolverFeature s1 = seq.feature("s1");
        assertEquals(FEATURE_STATUS.BUILT, s1.getStatus());
        final String[] log = s1.getString("message").split("\n");
        assertEquals(1, count(log, "started at"), Arrays.toString(log));
        assertEquals(1, Arrays.stream(log).filter(l -> l.matches("Solution time of Stationary Solver 1 \\(s1\\) in Solution 1 \\(sol1\\): \\d+ s")).count(),
            Arrays.toString(log));
        // Exactly two lines means the start line and the time line and nothing else.
        assertEquals(2, log.length, Arrays.toString(log));
        assertEquals(List.of(), problems(s1));
        // state[0] is the run state that run filled in; a successful run stores no error there.
        assertNull(((SolverRunState)state[0]).getError());
    }

    /** Warnings posted during the run: fewer than 10 give one node each, 10 or more one joined node. */
    @Test
    void warningsPostedDuringRunBecomeWarningNodes() {
        SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        // Three warnings are fewer than ten, so each one becomes its own problem node.
        onSolutionStored(() -> postWarnings(3));
        SolverExample.run(seq);
        SolverFeature s1 = seq.feature("s1");
        assertEquals(FEATURE_STATUS.WARNING, s1.getStatus());
        assertEquals(List.of("SolverWarning: w1", "SolverWarning: w2", "SolverWarning: w3"), problems(s1));

        seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        onSolutionStored(() -> postWarnings(10));
        SolverExample.run(seq);
        s1 = seq.feature("s1");
        assertEquals(FEATURE_STATUS.WARNING, s1.getStatus());
        // With ten warnings, the messages are joined by newlines into the message of a single
        // node.
        assertEquals(List.of("SolverWarning: w1\nw2\nw3\nw4\nw5\nw6\nw7\nw8\nw9\nw10"), problems(s1));
    }

    /** A field without degrees of freedom makes the engine set stop/msg: one error node, stored, not thrown. */
    @Test
    void nativeStopBecomesErrorNodeAndRunStateError() {
        final Model model = SolverExample.buildModel("Stationary");
        model.field().remove("T");
        // Re-creates T under comp1 with 0 as the last argument, which leaves the solve nothing to
        // solve for.
        model.modelNode().get("comp1").field("T", "T", 0);
        final SolverSequence seq = SolverExample.createSequence(model, "Stationary");
        final ISolverPropCollector[] state = SolverExample.run(seq);
        final SolverFeature s1 = seq.feature("s1");
        assertEquals(FEATURE_STATUS.ERROR, s1.getStatus());
        assertEquals(1, problems(s1).size(), problems(s1).toString());
        assertTrue(problems(s1).get(0).startsWith("SolverError: No degrees of freedom to solve for"), problems(s1).toString());
        // The run returns normally here; the failure is stored on the run state instead of being
        // thrown.
        final FlException err = ((SolverRunState)state[0]).getError();
        assertEquals("The_following_feature_has_encountered_a_problem", err.getMessage());
        // The solution-time line is still logged once, even though the run failed.
        assertEquals(1, count(s1.getString("message").split("\n"), "Solution time"));
    }

    /** The solver run without its study step throws in doExecute: ERROR, one error node, wrapped exception. */
    @Test
    void exceptionInDoExecuteIsWrappedAndRecorded() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final SolverFeature s1 = seq.feature("s1");
        // Calls execute directly with a fresh one-slot state array, outside the sequence run that
        // would first run the study step.
        final FlException ex = assertThrows(FlException.class,
            () -> ((SolverOperation)s1.getOperation()).execute(seq, s1, new ISolverPropCollector[1]));
        assertEquals("The_following_feature_has_encountered_a_problem", ex.getMessage());
        // the feature path leaves out the sequence tag
        assertTrue(ex.niceString().contains("Feature: Stationary Solver 1 (s1)\nError: No study step found."), ex.niceString());
        assertEquals(FEATURE_STATUS.ERROR, s1.getStatus());
        assertEquals(List.of("SolverError: No study step found."), problems(s1));
        // Even when doExecute throws, the time line appears exactly once.
        assertEquals(1, count(s1.getString("message").split("\n"), "Solution time"));
    }

    /** An error thrown inside the solve outranks the warnings posted before it: ERROR, both kinds of node. */
    @Test
    void errorOutranksWarnings() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        onSolutionStored(() -> {
            // The warnings are posted before the throw, so the error and both warnings become
            // nodes: 2 + 1 = 3.
            postWarnings(2);
            throw new FlException("Singular_matrix");
        });
        assertThrows(FlException.class, () -> SolverExample.run(seq));
        final SolverFeature s1 = seq.feature("s1");
        assertEquals(FEATURE_STATUS.ERROR, s1.getStatus());
        final List<String> p = problems(s1);
        assertEquals(3, p.size(), p.toString());
        assertEquals(2, p.stream().filter(s -> s.startsWith("SolverWarning")).count());
        // After the failed solve, the sequence's solution is the same object that v1 produced.
        assertSame(((SolverSequenceNode)seq.feature("v1").getOperation()).getSolution(), seq.getSolution(),
            "the solution from before the solver run (the initial values) is put back");
    }

    /** The host cancels while solving: "Canceled_computation", no error node, "Canceled" logged once. */
    @Test
    void cancelGivesCanceledComputation() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        onSolutionStored(() -> {
            // The run is marked canceled before the exception is thrown, so the result is
            // "Canceled_computation" and not an error node.
            RunManager.getInstance().cancel();
            throw new FlException("<CANCEL>Solver canceled");
        });
        final FlException ex = assertThrows(FlException.class, () -> SolverExample.run(seq));
        assertEquals("Canceled_computation", ex.getMessage());
        final SolverFeature s1 = seq.feature("s1");
        assertEquals(FEATURE_STATUS.ERROR, s1.getStatus());
        // The status is ERROR, but a cancel adds no problem node.
        assertEquals(List.of(), problems(s1));
        final String[] log = s1.getString("message").split("\n");
        assertEquals(1, count(log, "Canceled"), Arrays.toString(log));
    }

    private static void onSolutionStored(final Runnable action) {
        SolveCallbackRegistry.getInstance().addCallback(new SolutionUpdateHandler() {
            @Override
            public String getSolverTag() {
                // Matches solution sol1 and solver s1 of the example sequence.
                return "sol1/s1";
            }

            @Override
            public void updateProbesAndPlots(final SolverProgress progress) {
                // An exception thrown by the action escapes from this callback into the running
                // solve.
                action.run();
            }
        });
    }

    private static void postWarnings(final int n) {
        final String[] msgs = new String[n];
        for (int i = 0; i < n; i++) {
            // Messages are numbered from 1, so n = 3 gives w1, w2, w3.
            msgs[i] = "w" + (i + 1);
        }
        final FlRunInfo info = new FlRunInfo(false, true, false, null);
        // One int goes with each message, so both arrays have length n.
        info.setMessages(msgs, new int[n]);
        // The run picks up posted info as warnings; the tests above expect them under s1 as
        // SolverWarning nodes.
        RunManager.getInstance().post(info);
    }

    private static List<String> problems(final SolverFeature f) {
        final List<String> out = new ArrayList<>();
        for (final PropFeature p : f.problem()) {
            // For example, "SolverWarning: w1".
            out.add(p.getOperationID() + ": " + p.getString("message"));
        }
        return out;
    }

    private static long count(final String[] lines, final String part) {
        // This is a substring match, so any line containing the text counts, wherever it appears
        // in the line.
        return Arrays.stream(lines).filter(l -> l.contains(part)).count();
    }
}
