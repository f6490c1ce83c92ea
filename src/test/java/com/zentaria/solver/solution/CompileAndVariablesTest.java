/*
 * Runs solver sequences end to end through SolverExample and checks what the Compile Equations and
 * Dependent Variables nodes produce: the run label, the Xmesh built from fields and ODE states,
 * the native arguments, the initial solution, and how a rerun or a model change reshapes them.
 * Each test builds its own model and sequence, runs it through the private run helper, and then
 * inspects the sequence or the returned run state.
 */
package com.zentaria.solver.solution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.SolverRunState;

import org.junit.jupiter.api.Test;

/** Compile Equations (StudyStep) and Dependent Variables run through the host path of SolverExample. */
class CompileAndVariablesTest {

    /** Model with field comp1.T (5 nodes) and ODE comp1.ode1 (states x, y); sequence sol1 for a stationary solve. */
    private static SolverSequence sequenceWithOde(final Model model) {
        // The ODE is added before the sequence is created, so its two states are compiled into the
        // sequence. The five field dofs of comp1.T plus states x and y give the 7 dofs checked
        // below.
        model.modelNode("comp1").ode("ode1", "x", "y");
        return SolverExample.createSequence(model, "Stationary");
    }

    private static SolverRunState run(final SolverSequence seq) {
        // SolverExample.run returns an array of collectors, and only the first one is cast to
        // SolverRunState, so this helper depends on run placing that state at index 0.
        return (SolverRunState)SolverExample.run(seq)[0];
    }

    /**
     * Builds the reference vector 1/(i+1). For n = 5 this is 1, 0.5, 0.333…, 0.25, 0.2, which is
     * the stationary result that the recompile test expects to be mapped over.
     */
    private static double[] stationary(final int n) {
        double[] u = new double[n];
        for (int i = 0; i < n; i++) {
            u[i] = 1.0 / (i + 1);
        }
        return u;
    }

    @Test
    void compileEquationsLabelsRunAndBuildsXmeshFromFieldsAndStates() {
        final SolverSequence seq = sequenceWithOde(SolverExample.buildModel("Stationary"));
        final SolverRunState state = run(seq);
        assertEquals(FEATURE_STATUS.BUILT, (seq.feature("st1")).getStatus());
        assertEquals("std1/step1", state.getLabel());
        // After the run the Xmesh is read from the save point. Field names list the field first,
        // then the ODE states, each prefixed with its component.
        final Xmesh xmesh = seq.getSavePoint().getXmesh().getXmesh();
        assertArrayEquals(new String[] { "comp1.T", "comp1.x", "comp1.y" }, xmesh.getFieldNames());
        assertEquals(7, xmesh.getNumDofs());
        // study, studystep, splitcomplex and an empty const list stay out of the native arguments
        final NativeArgs args = state.getPrimaryResult();
        assertEquals("on", args.getString("assempara"));
        for (final String key : new String[] { "study", "studystep", "splitcomplex", "const" }) {
            assertFalse(args.has(key), key);
        }
    }

    @Test
    void recompileMapsThePreviousSolutionOntoTheNewXmesh() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        run(seq);
        final Xmesh first = seq.getXmesh();
        run(seq);
        final Solution mapped = ((SolverAnalysis)seq.feature("st1").getOperation()).getSolution();
        // Reference inequality checks that the second run built a new Xmesh object instead of
        // reusing the first. The mapped solution must still hold the first run's single stationary
        // vector.
        assertTrue(seq.getXmesh() != first);
        assertEquals(1, mapped.getNumSolutions());
        assertArrayEquals(stationary(5), mapped.getVector(0), 1e-12);
    }

    @Test
    void dependentVariablesDescribeEachFieldAndStateAndStartFromZero() {
        final SolverSequence seq = sequenceWithOde(SolverExample.buildModel("Stationary"));
        final SolverFeature v1 = seq.feature("v1");
        assertArrayEquals(new String[] { "comp1_T", "comp1_ode1" }, v1.feature().tags());
        assertEquals("Field", v1.feature("comp1_T").getOperationID());
        assertEquals("State", v1.feature("comp1_ode1").getOperationID());
        final SolverRunState state = run(seq);
        assertEquals(FEATURE_STATUS.BUILT, v1.getStatus());
        assertEquals("v1", state.getDetail());
        final NativePropBuilder[] vars = state.getPrimaryResult().getPropArray("variables");
        assertEquals(2, vars.length);
        assertEquals("comp1.T", vars[0].getString("name"));
        assertArrayEquals(new String[] { "comp1.x", "comp1.y" }, vars[1].getStringArray("comp"));
        assertEquals("on", vars[1].getString("solvefor"));
        final Solution init = state.getPrimaryResult().getSolution("init");
        // An all-zero vector of 7 entries is the starting point when initsol stays at "zero".
        assertArrayEquals(new double[7], init.getVector(0));
        // initsol "zero" gives no initu
        assertFalse(state.getPrimaryResult().has("initu"));
    }

    @Test
    void variablesFollowTheCompiledStatesAfterAModelChange() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverSequence seq = SolverExample.createSequence(model, "Stationary");
        final SolverFeature v1 = seq.feature("v1");
        model.modelNode("comp1").ode("ode1", "x");
        // Passing true recompiles the step so that the Variables children follow the compiled
        // states. Removing the ODE and recompiling again drops comp1_ode1.
        model.multiphysics("std1/step1", true);
        assertArrayEquals(new String[] { "comp1_T", "comp1_ode1" }, v1.feature().tags());
        model.ode().remove("ode1");
        model.multiphysics("std1/step1", true);
        assertArrayEquals(new String[] { "comp1_T" }, v1.feature().tags());
    }

    @Test
    void parentScalingIsInherited() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final SolverFeature v1 = seq.feature("v1");
        v1.set("scalemethod", "manual");
        v1.set("scaleval", "2");
        // With "parent", the field's native entry carries the Variables node's manual scaling
        // (factor 2.0) instead of its own.
        v1.feature("comp1_T").set("scalemethod", "parent");
        final NativePropBuilder[] vars = run(seq).getPrimaryResult().getPropArray("variables");
        assertEquals("manual", vars[0].getString("scalemethod"));
        assertEquals(2.0, vars[0].getDouble("scaleval"));
    }

    /** A variable not solved for (u) keeps the values of another solution in stationary and time-dependent solves. */
    @Test
    void variablesNotSolvedForKeepTheGivenValues() {
        for (final String solver : new String[] { "Stationary", "Time" }) {
            final Model model = SolverExample.buildModel("Transient");
            // The 3-node field u brings the total to 8 dofs: indices 0–4 belong to T and 5–7 to u,
            // which is the split the inner loop uses.
            model.modelNode("comp1").field("u", "u", 3);
            final SolverSequence seq1 = SolverExample.createSequence(model, "Time");
            seq1.feature("s1").set("tlist", "0 0.5");
            run(seq1);
            // Index 1 is the output at t = 0.5, the last of the two times in "0 0.5".
            final double[] given = seq1.getSolution().getVector(1);
            final SolverSequence seq2 = SolverExample.createSequence(model, "sol2", solver);
            final SolverFeature v1 = seq2.feature("v1");
            v1.feature("comp1_u").set("solvefor", "off");
            v1.set("notsolmethod", "sol");
            v1.set("notsol", "sol1");
            v1.set("notsolnum", "auto");
            run(seq2);
            final Solution sol = seq2.getSolution();
            for (int j = 0; j < sol.getNumSolutions(); j++) {
                // A stationary solve is treated as t → ∞, so the formula reduces to 1/(i+1), e.g.
                // i = 1 gives 0.5. For Time at t = 0.5, i = 0 gives 1 − e^−0.5 ≈ 0.3935.
                final double t = solver.equals("Time") ? sol.getTimes()[j] : Double.POSITIVE_INFINITY;
                for (int i = 0; i < 8; i++) {
                    final double solved = (1 - Math.exp(-(i + 1) * t)) / (i + 1);
                    // T dofs must match the analytic value. The u dofs, which are not solved for,
                    // must equal sol1's last output, so "auto" has to pick that solution.
                    assertEquals(i < 5 ? solved : given[i], sol.getVector(j)[i], 1e-12, solver + " dof " + i);
                }
            }
        }
    }
}
