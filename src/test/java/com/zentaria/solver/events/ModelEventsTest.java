package com.zentaria.solver.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.util.exceptions.FlException;


import org.junit.jupiter.api.Test;

/** Solver nodes kept in step with model changes through the model's events. */
class ModelEventsTest {

    /**
     * Encodes each child as tag, then "+" if active or "-" if not, then "L" if its entity flags
     * hold the NODEACTIVATE literal, separated by single spaces. Example: "d1+L fc1- se1+L". The
     * final trim drops the trailing space.
     */
    private static String state(final PropFeature parent) {
        final StringBuilder b = new StringBuilder();
        for (final PropFeature c : parent.feature()) {
            b.append(c.tag()).append(c.isActiveFlag() ? "+" : "-")
                .append(c.getEntityFlags().contains(ModelEntityFlags.NODEACTIVATE.getLiteral()) ? "L " : " ");
        }
        return b.toString().trim();
    }

    /**
     * Builds a new model on every call, so tests never share node state.
     */
    private static SolverSequence stationary() {
        return SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
    }

    /** Activating an attribute node deactivates and unlocks its siblings of the same kind only. */
    @Test
    void attributeNodesOfOneKindExcludeEachOther() {
        final SolverFeature s1 = stationary().feature("s1");
        final PropFeature p1 = s1.feature().create("p1", "Parametric");
        s1.feature().create("p2", "Parametric");
        // The last created attribute node is the active one, so creating p2 deactivated p1.
        // Neither attribute carries the lock flag, unlike the default nodes d1, fc1 and aDef1.
        assertEquals("d1+L fc1+L aDef1+L p1- p2+", state(s1));
        p1.active(true);
        assertEquals("d1+L fc1+L aDef1+L p1+ p2-", state(s1));
    }

    /** Adaption attributes exclude each other like any attribute: time adaption and remeshing, two adaptions. */
    @Test
    void adaptionAttributesExcludeEachOther() {
        final SolverFeature t1 = SolverExample.createSequence(SolverExample.buildModel("Transient"), "Time").feature("s1");
        final PropFeature ta1 = t1.feature().create("ta1", "TimeAdaption");
        t1.feature().create("ar1", "AutoRemesh");
        ta1.active(true);
        // In the Time solver fc1 is expected without the lock flag, unlike in the stationary
        // cases.
        assertEquals("d1+L fc1+ aDef1+L ta1+ ar1-", state(t1));
        final SolverFeature s1 = stationary().feature("s1");
        final PropFeature a1 = s1.feature().create("a1", "Adaption");
        s1.feature().create("a2", "Adaption");
        a1.active(true);
        assertEquals("d1+L fc1+L aDef1+L a1+ a2-", state(s1));
    }

    /** One coupling per solver: adding Segregated deactivates Fully Coupled and back. */
    @Test
    void oneCouplingPerSolver() {
        final SolverFeature s1 = stationary().feature("s1");
        s1.feature().create("se1", "Segregated");
        // The new coupling takes both the active state and the lock from fc1.
        assertEquals("d1+L fc1- aDef1+L se1+L", state(s1));
        s1.feature("fc1").active(true);
        assertEquals("d1+L fc1+L aDef1+L se1-", state(s1));
    }

    /** The coupling's "linsolver" names the one active, locked linear solver. */
    @Test
    void couplingLinsolverSelectsTheLinearSolver() {
        final SolverFeature s1 = stationary().feature("s1");
        s1.feature().create("i1", "Iterative");
        // Creating a linear solver makes it the coupling's choice and deactivates d1.
        assertEquals("i1", s1.feature("fc1").getString("linsolver"), "a new main solver becomes the coupling's");
        assertEquals("d1- fc1+L aDef1+L i1+L", state(s1));
        s1.feature("fc1").set("linsolver", "d1");
        assertEquals("d1+L fc1+L aDef1+L i1-", state(s1));
        s1.feature("fc1").set("linsolver", "i1");
        assertEquals("d1- fc1+L aDef1+L i1+L", state(s1));
        // Removing the named solver must leave the coupling pointing at an existing solver, here
        // d1.
        s1.feature().remove("i1");
        assertEquals("d1", s1.feature("fc1").getString("linsolver"), "removing the named solver hands the reference on");
        assertEquals("d1+L fc1+L aDef1+L", state(s1));
    }

    /** Iterative solver used as preconditioner: locks the child; with none, resets to gmres and throws. */
    @Test
    void iterativePrecondModeNeedsAPreconditioner() {
        final SolverFeature s1 = stationary().feature("s1");
        final SolverFeature i1 = (SolverFeature)s1.feature().create("i1", "Iterative");
        i1.feature().create("j1", "Jacobi");
        // Jacobi was created after ilu1, so it is the active child, but it is not yet locked.
        assertEquals("ilu1- j1+", state(i1));
        i1.set("linsolver", "precond");
        assertEquals("ilu1- j1+L", state(i1));
        i1.set("linsolver", "gmres");
        // With j1 inactive, the next switch to "precond" exercises the path where no child is
        // active.
        i1.feature("j1").active(false);
        i1.set("linsolver", "precond");
        assertEquals("ilu1- j1+L", state(i1), "no active child: the last one is activated");
        i1.set("linsolver", "gmres");
        // Once both children are gone, "precond" has nothing to use and must be refused.
        i1.feature().remove("ilu1");
        i1.feature().remove("j1");
        final FlException ex = assertThrows(FlException.class, () -> i1.set("linsolver", "precond"));
        assertEquals("Using_preconditioner_as_solver_is_not_allowed_with_empty_list", ex.getMessage());
        // The refused value is not kept; "linsolver" falls back to "gmres".
        assertEquals("gmres", i1.getString("linsolver"));
    }

    /** Explicit time stepping keeps the named child active; its guard is reset after a handler throws. */
    @Test
    void explicitLinsolverGuardResetAfterThrow() {
        final SolverFeature te = SolverExample.createSequence(SolverExample.buildModel("Transient"), "TimeExplicit")
            .feature("s1");
        te.feature().create("i1", "Iterative");
        assertEquals("d1- aDef1+L i1+L", state(te));
        // A null value makes the handler throw. The next set only updates the node states if that
        // throw left no guard set.
        assertThrows(NullPointerException.class, () -> te.set("linsolver", (String)null));
        te.set("linsolver", "lumped");
        // "lumped" names neither child, so both d1 and i1 end inactive.
        assertEquals("d1- aDef1+L i1-", state(te));
    }

    /** Study step selection follows step activation; a new step recompiles the model's fields. */
    @Test
    void studyStepFollowsTheStudy() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverSequence seq = SolverExample.createSequence(model, "Stationary");
        final PropFeature st1 = seq.feature("st1");
        model.study("std1").feature().create("step2", "Stationary");
        // With step1 inactive, the study step selection moves to the remaining active step.
        model.study("std1").feature("step1").active(false);
        assertEquals("step2", st1.getString("studystep"));
        // Field p is added after the last compile, so v1 lists comp1_p only once the switch back
        // to step1 recompiles.
        model.modelNode().get("comp1").field("p", "p", 3);
        model.study("std1").feature("step1").active(true);
        st1.set("studystep", "step1");
        assertEquals("comp1_T+L comp1_p+L", state(seq.feature("v1")));
    }

    /** A controlled solver copies the step's settings; a user edit switches control to "user". */
    @Test
    void studyControlCopiesUntilUserEdit() {
        final Model model = SolverExample.buildModel("Transient");
        final SolverFeature t1 = SolverExample.createSequence(model, "Time").feature("s1");
        final PropFeature step = model.study("std1").feature("step1");
        step.set("tlist", "range(0,0.5,2)");
        // Taking control copies the step's current tlist at once. Later step edits are copied as
        // well.
        t1.set("control", "step1");
        assertEquals("range(0,0.5,2)", t1.getString("tlist"));
        step.set("tlist", "range(0,1,3)");
        assertEquals("range(0,1,3)", t1.getString("tlist"));
        // A direct edit on the solver hands control to "user". The step's later tlist change must
        // then leave "0 1" untouched.
        t1.set("tlist", "0 1");
        assertEquals("user", t1.getString("control"));
        step.set("tlist", "range(0,2,4)");
        assertEquals("0 1", t1.getString("tlist"));
    }

    /** A stationary solver follows its step's parametric sweep flag; adding a Parametric node hands control to the user. */
    @Test
    void stationaryControlFollowsStepUntilParametricIsAdded() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverFeature s1 = SolverExample.createSequence(model, "Stationary").feature("s1");
        assertEquals("step1", s1.getString("control"));
        // Adding a Parametric node is treated as a user edit of the sweep.
        s1.feature().create("p1", "Parametric");
        assertEquals("user", s1.getString("control"));
    }

    /**
     * A new node is set up before its list announces it: a Time node is controlled by the
     * preceding study step and follows its times, another sequence's initial values see the
     * stored solution of a new Solution node, and a second segregated step counts itself.
     */
    @Test
    void newNodeIsSetUpBeforeItsListAnnouncesIt() {
        final Model model = SolverExample.buildModel("Transient");
        final SolverSequence sol1 = SolverExample.createSequence(model, "Time");
        final SolverFeature t1 = sol1.feature("s1");
        assertEquals("step1", t1.getString("control"));
        model.study("std1").feature("step1").set("tlist", "range(0,0.5,2)");
        assertEquals("range(0,0.5,2)", t1.getString("tlist"));

        final PropFeature v1 = model.sol().create("solB").feature().create("v1", "Variables");
        v1.set("initsol", "sol1");
        // su1 must be fully set up before its list announces it, so v1 in solB already sees a
        // stored solution in sol1.
        sol1.feature().create("su1", "Solution");
        assertEquals("off", v1.getString("initsolhide"));

        final PropFeature se1 = t1.feature().create("se1", "Segregated");
        // The first segregated step takes comp1_T. The second one starts with no variables.
        assertArrayEquals(new String[] {"comp1_T"}, se1.feature("ss1").getStringArray("segvar"));
        assertArrayEquals(new String[0], se1.feature().create("ss2", "SegregatedStep").getStringArray("segvar"));
    }

    /** Replacing the Variables node keeps only the segregated step's variables that the new node still holds; after a move they can be set again and the sequence runs. */
    @Test
    void replacingTheVariablesNodeKeepsTheSegregatedStepUsable() {
        final SolverSequence seq = stationary();
        final SolverFeature s1 = seq.feature("s1");
        final PropFeature ss1 = s1.feature().create("se1", "Segregated").feature("ss1");
        // v2 is created at the end of the list. ss1 keeps none of its variables until v2 is moved.
        seq.feature().remove("v1");
        seq.feature().create("v2", "Variables");
        assertArrayEquals(new String[0], ss1.getStringArray("segvar"));
        // Only after this move can comp1_T be set again on ss1, and the sequence then runs to
        // BUILT.
        seq.feature().move("v2", 1);
        ss1.set("segvar", new String[] {"comp1_T"});
        assertArrayEquals(new String[] {"comp1_T"}, ss1.getStringArray("segvar"));
        SolverExample.run(seq);
        assertEquals(FEATURE_STATUS.BUILT, s1.getStatus());
    }

    /** Sequence changes refresh the "control" choices of a clocked solver. */
    @Test
    void sequenceChangesRefreshControlChoices() {
        final Model model = SolverExample.buildModel("Transient");
        final SolverSequence seq = SolverExample.createSequence(model, "Time");
        final PropertyHandle control =
            (PropertyHandle)seq.feature("s1").getOperation().getPropSet().getFromAllProperty("control");
        assertArrayEquals(new String[] {"step1"}, control.getExternalCheck().getAllowedValues());
        // Deactivating the step node leaves "control" with no allowed study step.
        seq.feature("st1").active(false);
        assertArrayEquals(new String[0], control.getExternalCheck().getAllowedValues());
        seq.feature("st1").active(true);
        assertArrayEquals(new String[] {"step1"}, control.getExternalCheck().getAllowedValues());
    }

    /** Removing the study a sequence uses moves its study step node to the active step of the study that remains. */
    @Test
    void removingTheUsedStudyMovesToTheRemainingStudy() {
        final Model model = SolverExample.buildModel("Stationary");
        final Study std2 = model.study().create("std2");
        // stepA is inactive, so the remaining study's active step is stepB.
        std2.feature().create("stepA", "Stationary").active(false);
        std2.feature().create("stepB", "Stationary");
        final PropFeature st1 = SolverExample.createSequence(model, "Stationary").feature("st1");
        model.study().remove("std1");
        assertEquals("std2", st1.getString("study"));
        assertEquals("stepB", st1.getString("studystep"));
    }
}
