package com.zentaria.solver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The operations a solution sequence offers and creates (SolverOperationProvider, SolverOperationID). */
class SolverOperationProviderTest {

    private final SolverOperationProvider provider = new SolverOperationProvider();

    /**
     * A sequence offers the generating operations (StudyStep first), no attribute or linear-solver
     * nodes; each offered solver can be created as s1 through the sequence's list with its
     * initialization and default children.
     */
    @Test
    void sequenceOffersAndCreatesGeneratingOperations() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final List<String> offered = Arrays.asList(provider.getAllowedSequenceOperations(OperationType.SOLUTION, seq.feature()));
        assertEquals("StudyStep", offered.get(0));
        // containsAll ignores order; only the position of StudyStep is checked.
        assertTrue(offered.containsAll(List.of("Variables", "Assemble", "Stationary", "Eigenvalue", "Time", "Modal", "Solution")), offered.toString());
        for (final String attribute : List.of("Direct", "Iterative", "FullyCoupled", "Advanced", "Parametric", "SolverError")) {
            assertFalse(offered.contains(attribute), attribute);
        }
        // The GUI list must match the provider's list in the same order.
        assertArrayEquals(offered.toArray(), SolverOperationProvider.getGUIOperations(seq, null));
        // The study type gives null, not an empty array.
        assertNull(provider.getAllowedSequenceOperations(OperationType.STUDY, seq.feature()));

        for (final String name : offered) {
            // StudyStep and Variables are not created as the solver node s1, so they are skipped.
            if (name.equals("StudyStep") || name.equals("Variables")) {
                continue;
            }
            // A fresh model for each name keeps the sequences from sharing tags.
            final PropFeature s1 = SolverExample.createSequence(SolverExample.buildModel("Stationary"), name).feature("s1");
            assertEquals(name, s1.getOperationID());
            assertEquals(name, s1.getOperation().getID());
            // Solution is the one offered operation without an Advanced child.
            if (!name.equals("Solution")) {
                // every solver node starts with its Advanced settings node
                assertTrue(Arrays.asList(s1.feature().tags()).contains("aDef1"), name + " " + Arrays.toString(s1.feature().tags()));
            }
        }
    }

    /**
     * Optimization needs a licence, which the stand-in licence server refuses: it is not offered
     * and a sequence's list refuses to create it, as it refuses an attribute node at top level;
     * a solver node's lists refuse it too, as they refuse what its operation does not allow below
     * it; a name no operation carries is refused by the provider itself.
     */
    @Test
    void optimizationWithoutLicenceIsNeitherOfferedNorCreated() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        assertFalse(Arrays.asList(provider.getAllowedSequenceOperations(OperationType.SOLUTION, seq.feature())).contains("Optimization"));
        assertFalse(Arrays.asList(SolverOperationProvider.getGUIOperations(seq, null)).contains("Optimization"));

        // The refusal message names the operation that was refused.
        final FlException refused = assertThrows(FlException.class, () -> seq.feature().create("o1", "Optimization"));
        assertTrue(refused.getMessage().contains("Optimization"), refused.getMessage());
        assertThrows(FlException.class, () -> seq.feature().create("d9", "Direct"));
        // Refused creations leave no partial node in the sequence.
        assertEquals(List.of("st1", "v1", "s1"), Arrays.asList(seq.feature().tags()));
        final SolverFeature s1 = seq.feature("s1");
        assertThrows(FlException.class, () -> s1.feature().create("o1", "Optimization"));
        assertThrows(FlException.class, () -> s1.feature().create("t9", "Time"));
        assertThrows(FlException.class, () -> s1.problem().create("o2", "Optimization"));
        // The default children are unchanged and no problem node was added.
        assertEquals(List.of("d1", "fc1", "aDef1"), Arrays.asList(s1.feature().tags()));
        assertEquals(0, s1.problem().size());

        // An unknown name throws, while a known name under the wrong type returns null (below).
        final RuntimeException unknown = assertThrows(RuntimeException.class, () -> provider.create(OperationType.SOLUTION, "NoSuchSolver"));
        assertTrue(unknown.getMessage().startsWith("Solver feature does not exist"), unknown.getMessage());
        assertNull(provider.create(OperationType.STUDY, "Stationary"));
    }
}
