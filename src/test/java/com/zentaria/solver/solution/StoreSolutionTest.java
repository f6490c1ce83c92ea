package com.zentaria.solver.solution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

/**
 * The Solution (store solution) node copies the sequence's solution into a STORE sequence that it
 * creates or reuses; SolRemovalHandler removes that sequence when the node lets go of it.
 */
class StoreSolutionTest {

    /**
     * The stationary solution u_i = 1/k_i of K u = f with K = diag(1..5) and f = 1: 1, 1/2, 1/3,
     * 1/4, 1/5.
     */
    private static final double[] U = { 1, 0.5, 1.0 / 3, 0.25, 0.2 };

    /** A stationary sequence sol1 with a store node su1 after the solver. */
    private static SolverFeature storeNode(final Model model) {
        final SolverSequence seq = SolverExample.createSequence(model, "Stationary");
        return (SolverFeature)seq.feature().create("su1", "Solution");
    }

    @Test
    void storesTheSequenceSolutionInAStoreSequence() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverFeature su = storeNode(model);
        // created at once: sol2, a STORE sequence named like the node
        assertEquals("sol2", su.getString("sol"));
        final SolverSequence store = model.sol("sol2");
        assertEquals(SOLSEQ_TYPES.STORE, store.getSolType());
        assertEquals(su.name(), store.name());
        assertTrue(su.name().endsWith(" 2"), su.name());

        final SolverSequence seq = model.sol("sol1");
        SolverExample.run(seq);
        assertEquals("BUILT", su.getStatus().toString());
        assertArrayEquals(U, store.getSolution().getVector(0), 1e-12);
        assertEquals("std1", store.getStudy().tag());
        assertEquals(store.getSolution(), ((SolverSolution)su.getOperation()).getSolution());

        // a second run reuses sol2 and creates no further sequence
        SolverExample.run(seq);
        // Exactly two tags, so the second run reused sol2 instead of adding a third sequence.
        assertEquals(Arrays.asList("sol1", "sol2"), Arrays.asList(model.sol().tags()));
        assertEquals(SOLSEQ_TYPES.STORE, model.sol("sol2").getSolType());
        assertArrayEquals(U, model.sol("sol2").getSolution().getVector(0), 1e-12);
    }

    @Test
    void switchedOffStoreNodeNoLongerHandsOnItsSolution() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverFeature su = storeNode(model);
        final SolverSequence seq = model.sol("sol1");
        SolverExample.run(seq);
        // The parametric sweep over two values makes the next run give sol1 two solutions.
        final SolverFeature p1 = (SolverFeature)seq.feature("s1").feature().create("p1", "Parametric");
        p1.set("pname", new String[] { "a" });
        p1.set("plist", "1 2");
        su.active(false);
        SolverExample.run(seq);
        // sol1 now has both parameter values, while the switched-off node left sol2 with the
        // single solution from the first run.
        assertEquals(2, seq.getSolution().getNumSolutions());
        assertEquals(1, model.sol("sol2").getSolution().getNumSolutions());
    }

    @Test
    void withoutStudyStepBeforeItNothingIsStored() {
        final Model model = SolverExample.buildModel("Stationary");
        // An empty sequence has no study step, so the run produces no solution for the node to
        // copy.
        final SolverSequence seq = model.sol().create("sol1");
        final SolverFeature su = (SolverFeature)seq.feature().create("su1", "Solution");
        SolverExample.run(seq);
        assertEquals("BUILT", su.getStatus().toString());
        assertNull(((SolverSolution)su.getOperation()).getSolution());
        // The store sequence exists because the node created it, but it holds nothing.
        assertNull(model.sol(su.getString("sol")).getSolution());
    }

    @Test
    void storeSequenceIsRemovedWhenTheNodeLetsGoOfIt() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverFeature su = storeNode(model);
        final SolverSequence seq = model.sol("sol1");
        SolverExample.run(seq);
        // pointing "sol" at another store drops the old one
        model.sol().create("sol3");
        su.set("sol", "sol3");
        // Only the store the node let go of is removed; sol3 stays.
        assertEquals(Arrays.asList("sol1", "sol3"), Arrays.asList(model.sol().tags()));
        // removing the node drops its store
        seq.feature().remove("su1");
        // sol3 is removed with the node even though it was created separately, because the node's
        // "sol" named it.
        assertEquals(Arrays.asList("sol1"), Arrays.asList(model.sol().tags()));

        // a node whose "sol" is its own sequence keeps that sequence on removal
        final SolverFeature su2 = (SolverFeature)seq.feature().create("su2", "Solution");
        // The store created with su2 is dropped here, since "sol" now names su2's own sequence.
        su2.set("sol", "sol1");
        assertEquals(Arrays.asList("sol1"), Arrays.asList(model.sol().tags()));
        seq.feature().remove("su2");
        assertEquals(Arrays.asList("sol1"), Arrays.asList(model.sol().tags()));
    }

    @Test
    void storeSequenceRemovedByTheUserIsRecreatedOrLetGo() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverFeature su = storeNode(model);
        final SolverSequence seq = model.sol("sol1");
        // The user removes the store before any run, while su1 still names sol2.
        model.sol().remove("sol2");
        // the node still names sol2: the run stores into a new sol2
        SolverExample.run(seq);
        assertEquals(SOLSEQ_TYPES.STORE, model.sol("sol2").getSolType());
        assertArrayEquals(U, model.sol("sol2").getSolution().getVector(0), 1e-12);
        // removing the node after its store is gone removes just the node
        model.sol().remove("sol2");
        seq.feature().remove("su1");
        // Removing the node must succeed even though the sequence it names no longer exists.
        assertNull(seq.feature("su1"));
        assertEquals(Arrays.asList("sol1"), Arrays.asList(model.sol().tags()));
    }
}
