package com.zentaria.solver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.example.SolverExample;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Solver nodes with their settings, default children, checks, references and native arguments. */
class SolverSettingsTest {

    private static Property prop(final PropFeature f, final String name) {
        // This reads the Property with its check, not just its value.
        return f.getOperation().getPropSet().getFromAllProperty(name);
    }

    private static String[] opIds(final PropFeature f) {
        // Operation IDs in child order, unlike tags(), which gives node tags.
        return f.feature().stream().map(PropFeature::getOperationID).toArray(String[]::new);
    }

    /**
     * A stationary node gets Direct, Fully Coupled and Advanced children, is controlled by the
     * preceding study step, and "linsolver" of the coupled node resolves to the sibling Direct.
     */
    @Test
    void stationaryNodeStartsWithDefaultChildrenAndDefaults() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final SolverFeature s1 = seq.feature("s1");
        assertArrayEquals(new String[] { "d1", "fc1", "aDef1" }, s1.feature().tags());
        assertArrayEquals(new String[] { "Direct", "FullyCoupled", "Advanced" }, opIds(s1));
        assertEquals("0.001", s1.getString("stol"));
        assertEquals("step1", s1.getString("control"));
        assertEquals("mumps", s1.feature("d1").getString("linsolver"));
        final PropFeature fc1 = s1.feature("fc1");
        assertEquals("d1", fc1.getString("linsolver"));
        // The reference is the Direct node object itself, not a copy of its tag.
        assertSame(s1.feature("d1"), fc1.getReference("linsolver"));
    }

    /**
     * An iterative solver gets an ILU and takes over "linsolver" (the direct one is switched off);
     * a multigrid gets pre- and postsmoother (SOR forward/backward) and a direct coarse solver.
     * The coupled node's defaults follow its parent: automatic damping under a stationary solver,
     * constant damping with fewer iterations under a time solver.
     */
    @Test
    void linearSolverChildrenAndParentDependentDefaults() {
        final SolverFeature s1 = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary").feature("s1");
        final PropFeature i1 = s1.feature().create("i1", "Iterative");
        assertArrayEquals(new String[] { "ILU" }, opIds(i1));
        // Creating the Iterative node repoints the coupled node's linsolver from d1 to i1.
        assertEquals("i1", s1.feature("fc1").getString("linsolver"));
        assertFalse(s1.feature("d1").isActive());
        // nlinnormuse is off under a stationary solver; under a time solver it is on (below).
        assertEquals("off", i1.getString("nlinnormuse"));

        final PropFeature mg = i1.feature().create("mg1", "Multigrid");
        assertArrayEquals(new String[] { "PreSmoother", "PostSmoother", "Coarse" }, opIds(mg));
        // pr, po and cs are the tags of the pre-smoother, post-smoother and coarse-solver
        // children.
        assertArrayEquals(new String[] { "SOR" }, opIds(mg.feature("pr")));
        assertEquals("sor", mg.feature("pr").feature().iterator().next().getString("prefun"));
        // "sor" runs forward and "soru" backward.
        assertEquals("soru", mg.feature("po").feature().iterator().next().getString("prefun"));
        assertArrayEquals(new String[] { "Direct" }, opIds(mg.feature("cs")));

        assertEquals("auto", s1.feature("fc1").getString("dtech"));
        // 25 iterations under a stationary parent, against 4 under a time parent.
        assertEquals(25, s1.feature("fc1").getInt("maxiter"));
        final SolverFeature t1 = SolverExample.createSequence(SolverExample.buildModel("Transient"), "Time").feature("s1");
        assertEquals("const", t1.feature("fc1").getString("dtech"));
        assertEquals(4, t1.feature("fc1").getInt("maxiter"));
        assertEquals("on", t1.feature().create("i1", "Iterative").getString("nlinnormuse"));
    }

    /**
     * Choice, range, unit and reference checks reject bad values and accept good ones; setting a
     * refused value throws and keeps the old value (null, no reference, only where the check takes it).
     */
    @Test
    void checksRejectBadValues() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final SolverFeature s1 = seq.feature("s1");
        final PropFeature fc1 = s1.feature("fc1");
        final FlException refused = assertThrows(FlException.class, () -> fc1.set("dtech", "fast"));
        // The message key carries the refused value and then the property name as '#' arguments.
        assertEquals("Invalid_value_X_for_property_Y#fast#dtech", refused.getMessage());
        // The refused set leaves the previous value in place.
        assertEquals("auto", fc1.getString("dtech"));
        fc1.set("dtech", "hnlin");
        assertTrue(prop(fc1, "dtech").isValid());
        // The ranges differ: 0.5 is allowed for minstep but not for rstep.
        assertFalse(prop(fc1, "minstep").getCheck().isValid("1.5"));
        assertTrue(prop(fc1, "minstep").getCheck().isValid("0.5"));
        assertFalse(prop(fc1, "rstep").getCheck().isValid("0.5"));
        // Only the Direct sibling is offered; aDef1 is a sibling but is refused.
        assertArrayEquals(new String[] { "d1" }, prop(fc1, "linsolver").getCheck().getAllowedValues());
        assertThrows(FlException.class, () -> fc1.set("linsolver", "aDef1"));
        assertEquals("d1", fc1.getString("linsolver"));
        assertThrows(FlException.class, () -> s1.set("control", "nostep"));
        // Control refuses null as well as an unknown step.
        assertThrows(FlException.class, () -> s1.set("control", (String)null));
        assertEquals("step1", s1.getString("control"));
        seq.feature("st1").set("studystep", (String)null);
        assertFalse(prop(s1.feature().create("i1", "Iterative"), "maxlinit").getCheck().isValid("0"));

        final SolverFeature t1 = SolverExample.createSequence(SolverExample.buildModel("Transient"), "Time").feature("s1");
        final Property step = prop(t1, "initialstepbdf");
        // The step accepts a time unit or no unit, and refuses a length unit or a negative value.
        assertTrue(step.getCheck().isValid("0.01[s]"));
        assertTrue(step.getCheck().isValid("1e-3"));
        assertFalse(step.getCheck().isValid("0.01[m]"));
        assertFalse(step.getCheck().isValid("-1"));
    }

    /**
     * The coupled node writes every property of its selected branches except the names it lists,
     * then hands over to the referenced linear solver; unselected branches are not written.
     */
    @Test
    void nativeArgumentsHoldSelectedBranchesExceptListedNames() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final PropFeature fc1 = seq.feature("s1").feature("fc1");
        // Executing fc1 alone yields only its arguments and those of its linear solver.
        NativeArgs args = execute(seq, fc1);
        // Values come through String.valueOf, so doubles read "1.0" and "1.0E-4".
        assertEquals(List.of("tol", "onevery", "auto", "1.0", "1.0E-4", "10.0", "0.75", "25", "mumps"),
            values(args, "nterm", "jtech", "dtech", "initstep", "minstep", "rstep", "minsteprecovery", "maxiter", "linsolver"));
        // These names belong to unselected branches or to the names fc1 lists as excluded.
        for (final String absent : List.of("damp", "initsteph", "minsteph", "niter", "ntermauto", "ntermconst", "probesel", "plot")) {
            assertFalse(args.has(absent), absent);
        }

        fc1.set("dtech", "const");
        args = execute(seq, fc1);
        assertEquals(List.of("const", "1.0"), values(args, "dtech", "damp"));
        // With constant damping, the step properties of the automatic branch are no longer
        // written.
        for (final String absent : List.of("initstep", "minstep", "rstep", "useminsteprecovery", "minsteprecovery")) {
            assertFalse(args.has(absent), absent);
        }
    }

    /**
     * A refine hierarchy method (no keep option) generates its levels and switches to manual, so the
     * next run hands the engine the levels that run generated, not all levels the study holds.
     */
    @Test
    void refineHierarchyHandsOverTheLevelsItGenerated() {
        final SolverSequence seq = SolverExample.createSequence(SolverExample.buildModel("Stationary"), "Stationary");
        final SolverFeature fc1 = seq.feature("s1").feature("fc1");
        final PropFeature mg = seq.feature("s1").feature().create("i1", "Iterative").feature().create("mg1", "Multigrid");
        // Each run generates two levels.
        mg.set("gmglevels", "2");
        final List<String> methods = List.of("refineall", "refineany", "refineall");
        for (int run = 0; run < methods.size(); run++) {
            mg.set("mcasegen", methods.get(run));
            final SolverRunState state = new SolverRunState();
            // The label from a full run is carried over so that fc1 can run on its own afterwards.
            state.setLabel(((SolverRunState)SolverExample.run(seq)[0]).getLabel());
            ((SolverOperation)fc1.getOperation()).execute(seq, fc1, new ISolverPropCollector[] { state });
            assertEquals("manual", mg.getString("mcasegen"));
            // Levels are numbered across runs: run 0 gives mgl1 and mgl2, run 1 gives mgl3 and
            // mgl4, run 2 gives mgl5 and mgl6.
            assertArrayEquals(new String[] { "mgl" + (2 * run + 1), "mgl" + (2 * run + 2) }, mg.getStringArray("mcaseuse"));
            // mcase is 0 followed by only this run's two levels, not every level generated so far.
            assertArrayEquals(new int[] { 0, 2 * run + 1, 2 * run + 2 }, state.getPrimaryResult().getInts("mcase"), methods.get(run));
        }
    }

    private static NativeArgs execute(final SolverSequence seq, final PropFeature f) {
        final SolverRunState state = new SolverRunState();
        ((SolverOperation)f.getOperation()).execute(seq, (SolverFeature)f, new ISolverPropCollector[] { state });
        return state.getPrimaryResult();
    }

    private static List<String> values(final NativeArgs args, final String... keys) {
        // String.valueOf turns a missing key into "null" instead of failing.
        return Arrays.stream(keys).map(k -> String.valueOf(args.get(k))).toList();
    }

    /**
     * Initial values ("initsol") list the run sequences, not stored copies; a stored copy is picked
     * through the sub-list ("initsoluse") of the sequence whose Store Solution node made it, and the
     * run starts from that stored solution. "notsol" resolves a sequence alike.
     */
    @Test
    void initialValuesFromStoredSolutionOfAnotherSequence() {
        final Model model = SolverExample.buildModel("Stationary");
        final SolverSequence sol1 = SolverExample.createSequence(model, "Stationary");
        // The Solution node makes a stored copy; "sol" gives that copy's tag.
        final String store = sol1.feature().create("su1", "Solution").getString("sol");
        assertEquals(SOLSEQ_TYPES.STORE, model.sol().get(store).getSolType());
        SolverExample.run(sol1);

        final SolverSequence solB = SolverExample.createSequence(model, "solB", "Stationary");
        final PropFeature v1 = solB.feature("v1");

        // The stored copy is not listed; only the run sequences and "zero" are.
        assertEquals(List.of("zero", "sol1", "solB"), Arrays.asList(prop(v1, "initsol").getCheck().getAllowedValues()));
        v1.set("initsol", "sol1");
        assertSame(sol1, v1.getReference("initsol"));
        assertEquals("off", v1.getString("initsolhide"));
        // The sub-list offers "current" plus the stored copies of the named sequence.
        assertEquals(List.of("current", store), Arrays.asList(prop(v1, "initsoluse").getCheck().getAllowedValues()));
        v1.set("initsoluse", store);
        v1.set("notsol", "sol1");
        assertSame(sol1, v1.getReference("notsol"));

        final ISolverPropCollector[] state = SolverExample.run(solB);
        // The run starts from the stored copy's vector, compared entry by entry to within 1e-12.
        assertArrayEquals(new double[] { 1, 1 / 2.0, 1 / 3.0, 1 / 4.0, 1 / 5.0 },
            ((SolverRunState)state[0]).getPrimaryResult().getSolution("init").getVector(0), 1e-12);
    }

    /**
     * The solution-number choices follow the solution that the initial values name: its output
     * times once it is named, and again after that sequence is solved anew; a number beyond them
     * is refused.
     */
    @Test
    void solutionNumberChoicesFollowTheNamedSolution() {
        final Model model = SolverExample.buildModel("Transient");
        final SolverSequence sol1 = SolverExample.createSequence(model, "Time");
        // range(0,0.5,1) gives the times 0, 0.5 and 1, so the solution numbers are 1 to 3.
        model.study("std1").feature("step1").set("tlist", "range(0,0.5,1)");
        SolverExample.run(sol1);
        final PropFeature v1 = model.sol().create("solB").feature().create("v1", "Variables");
        v1.set("initsol", "sol1");
        final Property solnum = prop(v1, "solnum");
        assertArrayEquals(new String[] { "auto", "1", "2", "3" }, solnum.getCheck().getAllowedValues());
        // 9 lies beyond the three output times.
        assertThrows(FlException.class, () -> v1.set("solnum", "9"));
        v1.set("solnum", "3");
        // A step of 0.25 gives five times; after the new solve the choices grow without v1 being
        // touched.
        model.study("std1").feature("step1").set("tlist", "range(0,0.25,1)");
        SolverExample.run(sol1);
        assertArrayEquals(new String[] { "auto", "1", "2", "3", "4", "5" }, solnum.getCheck().getAllowedValues());
    }
}
