package com.zentaria.solver.solution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.solver.SolverRunState;
import com.zentaria.util.exceptions.FlException;

import org.junit.jupiter.api.Test;

/**
 * Assemble and State Space nodes: after a run, the matrix queries of the node's operation answer with
 * the matrices of the engine's model problem (5 DOFs, K = diag(1..5), L = 1, E = I).
 */
class MatrixExportTest {

    /**
     * Values of K = diag(1..5) in compressed form: one entry per column, in column order.
     */
    private static final double[] K = { 1, 2, 3, 4, 5 };
    private static final double[] ONES = { 1, 1, 1, 1, 1 };
    /**
     * Row index of each stored value: entry i sits in row i.
     */
    private static final int[] ROWS = { 0, 1, 2, 3, 4 };
    /**
     * Six offsets for five columns: column j's entries start at COLS[j], and the last offset
     * equals nnz = 5.
     */
    private static final int[] COLS = { 0, 1, 2, 3, 4, 5 };

    /** Sequence with solver node s1 of the given operation, the given outputs switched on. */
    private static SolverSequence sequence(final String stepType, final String op, final String... on) {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel(stepType), op);
        for (final String code : on) {
            // An output is selected by setting its code to "on"; codes left unset stay off.
            seq.feature("s1").set(code, "on");
        }
        return seq;
    }

    private static SolverMatrices op(final SolverSequence seq) {
        // Both Assemble and StateSpace nodes are expected to carry a SolverMatrices operation.
        return (SolverMatrices)seq.feature("s1").getOperation();
    }

    @Test
    void assembleExportsSelectedMatricesOfBothPasses() {
        final SolverSequence seq = sequence("Stationary", "Assemble", "K", "L", "E", "Kc", "Null", "uscale");
        final ISolverPropCollector[] state = SolverExample.run(seq);
        assertEquals("BUILT", ((SolverFeature)seq.feature("s1")).getStatus().toString());
        final SolverMatrices op = op(seq);
        // non-eliminated pass (MatrixAssembler)
        assertEquals(5, op.getM("K"));
        assertEquals(5, op.getN("K"));
        assertEquals(5, op.getNnz("K"));
        assertArrayEquals(K, op.getSparseMatrixVal("K"));
        assertArrayEquals(ROWS, op.getSparseMatrixRow("K"));
        assertArrayEquals(COLS, op.getSparseMatrixCol("K"));
        assertArrayEquals(ONES, op.getSparseMatrixVal("E"));
        assertArrayEquals(ONES, op.getVector("L"));
        // L is real, so its imaginary part reads as five zeros.
        assertArrayEquals(new double[5], op.getVectorImag("L"));
        assertTrue(op.isReal("L"));
        // A vector is reported as a 5 x 1 matrix.
        assertEquals(1, op.getN("L"));
        // eliminated pass (FemlinAssembler)
        assertArrayEquals(K, op.getSparseMatrixVal("Kc"));
        assertArrayEquals(ONES, op.getSparseMatrixVal("Null"));
        assertArrayEquals(ONES, op.getVector("uscale"));
        // In this model block (0, 0) holds all five entries of uscale.
        assertArrayEquals(ONES, op.getVectorBlock("uscale", 0, 0));
        // the caller keeps the first pass's result
        final NativeArgs res = ((SolverRunState)state[0]).getSecondaryResult();
        assertTrue(res.has("k"));
        assertFalse(res.has("kc"));
        // Assemble keeps no solution of its own
        assertFalse(op.hasSolution());
    }

    @Test
    void eliminatedOnlyRunBecomesTheCallersResult() {
        final SolverSequence seq = sequence("Stationary", "Assemble", "Kc", "Lc", "Nullf");
        final ISolverPropCollector[] state = SolverExample.run(seq);
        final NativeArgs res = ((SolverRunState)state[0]).getSecondaryResult();
        assertTrue(res.has("kc") && res.has("lc") && res.has("nullf"));
        assertFalse(res.has("k"));
        assertArrayEquals(ONES, op(seq).getVector("Lc"));
        assertArrayEquals(ONES, op(seq).getSparseMatrixVal("Nullf"));
        // An eliminated-only run stores nothing of the non-eliminated pass.
        assertThrows(FlException.class, () -> op(seq).getM("K"));
    }

    @Test
    void queriesForMatricesThatWereNotAssembledFail() {
        final SolverSequence seq = sequence("Stationary", "Assemble", "K", "L");
        SolverExample.run(seq);
        final SolverMatrices op = op(seq);
        // Unknown names such as Q get the same "<name>_is_not_stored" message as known names that
        // were not assembled.
        assertEquals("E_is_not_stored", assertThrows(FlException.class, () -> op.getM("E")).getMessage());
        assertEquals("Kc_is_not_stored", assertThrows(FlException.class, () -> op.getSparseMatrixVal("Kc")).getMessage());
        assertEquals("Q_is_not_stored", assertThrows(FlException.class, () -> op.getN("Q")).getMessage());
        // L is stored but dense, so the sparse query fails with a different message than a missing
        // matrix.
        assertEquals("L_is_not_sparse", assertThrows(FlException.class, () -> op.getSparseMatrixVal("L")).getMessage());
        assertEquals("K_is_not_a_vector", assertThrows(FlException.class, () -> op.getVector("K")).getMessage());
        // a new run clears the cache: K switched off is no longer answered
        seq.feature("s1").set("K", "off");
        SolverExample.run(seq);
        // op was fetched before the rerun and still answers, so the same operation object serves
        // both runs.
        assertThrows(FlException.class, () -> op.getM("K"));
        assertArrayEquals(ONES, op.getVector("L"));
    }

    @Test
    void assembleAfterEigenfrequencyStepSetsEigenvalueName() {
        // eiguse follows the study step type when the sequence is created. No output has to be
        // switched on for it.
        assertEquals("on", sequence("Eigenfrequency", "Assemble").feature("s1").getString("eiguse"));
        assertEquals("off", sequence("Stationary", "Assemble").feature("s1").getString("eiguse"));
    }

    @Test
    void stateSpaceExportsSystemMatricesForInputsAndOutputs() {
        final SolverSequence seq = sequence("Stationary", "StateSpace", "MA", "MB", "C", "D");
        seq.feature("s1").set("input", new String[] { "q1", "q2" });
        seq.feature("s1").set("output", new String[] { "T", "", "2*comp1.T" });
        SolverExample.run(seq);
        assertEquals("BUILT", ((SolverFeature)seq.feature("s1")).getStatus().toString());
        final SolverMatrices op = op(seq);
        // MA = -K: values -1 .. -5 on the diagonal.
        assertArrayEquals(new double[] { -1, -2, -3, -4, -5 }, op.getSparseMatrixVal("MA"));
        // the load f = 1 depends on no input: B has one empty column per input
        assertEquals(5, op.getM("MB"));
        // One column per input: q1 and q2.
        assertEquals(2, op.getN("MB"));
        assertEquals(0, op.getNnz("MB"));
        // C: each output (the mean of its expression over T's nodes) differentiated by each DOF
        assertEquals(2, op.getM("C"));
        assertEquals(5, op.getN("C"));
        // Mean over 5 nodes gives d/du_i = 1/5 = 0.2 for T and 2/5 = 0.4 for 2*comp1.T. Values run
        // column by column, so the pair repeats for each DOF.
        assertArrayEquals(new double[] { 0.2, 0.4, 0.2, 0.4, 0.2, 0.4, 0.2, 0.4, 0.2, 0.4 }, op.getSparseMatrixVal("C"), 1e-8);
        assertEquals(2, op.getM("D"));
        assertEquals(2, op.getN("D"));
        assertEquals(0, op.getNnz("D"));
        // with static on, Mc is not assembled even when its setting is on
        seq.feature("s1").set("static", "off");
        seq.feature("s1").set("Mc", "on");
        seq.feature("s1").set("static", "on");
        SolverExample.run(seq);
        assertThrows(FlException.class, () -> op.getM("Mc"));
        seq.feature("s1").set("static", "off");
        SolverExample.run(seq);
        assertArrayEquals(ONES, op.getSparseMatrixVal("Mc"));
        // with no output switched on State Space only assembles: no solve, no solution
        final SolverSequence none = sequence("Stationary", "StateSpace");
        SolverExample.run(none);
        assertEquals("BUILT", ((SolverFeature)none.feature("s1")).getStatus().toString());
        // Zero stored solutions, yet the status is still BUILT.
        assertEquals(0, none.getSolution().getNumSolutions());
    }
}
