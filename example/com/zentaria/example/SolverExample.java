package com.zentaria.example;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.ModelNode;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativeutil.runnable.RunManager;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.solution.SolverSequenceNode;
import com.zentaria.study.StudyStepProvider;

import java.util.Arrays;

/**
 * The host's part of a solver run: builds a small model (component comp1 with a temperature field
 * T on 5 nodes, study std1 with one step), creates a solution sequence through the solver
 * operations (StudyStep, Variables, then the solver node with its default children), runs it and
 * prints what each feature reports.
 */
public class SolverExample {

    /** A model with component comp1, field T (5 nodes) and study std1 holding one step "step1" of the given type. */
    public static Model buildModel(final String stepType) {
        final Model model = new Model();
        model.setOperationProvider(OperationType.STUDY, new StudyStepProvider());
        final ModelNode comp = model.modelNode().create("comp1");
        comp.field("T", "T", 5);
        final Study std = model.study().create("std1");
        std.feature().create("step1", stepType);
        return model;
    }

    /** Sequence sol1 with StudyStep st1 (std1/step1), Variables v1 and the solver node s1 of the given operation. */
    public static SolverSequence createSequence(final Model model, final String solverOperation) {
        return createSequence(model, "sol1", solverOperation);
    }

    /** Sequence tag with StudyStep st1 (std1/step1), Variables v1 and the solver node s1 of the given operation. */
    public static SolverSequence createSequence(final Model model, final String tag, final String solverOperation) {
        final SolverSequence seq = model.sol().create(tag);
        seq.study("std1");
        final PropFeature st = seq.feature().create("st1", "StudyStep");
        st.set("study", "std1");
        st.set("studystep", "step1");
        seq.feature().create("v1", "Variables");
        seq.feature().create("s1", solverOperation);
        return seq;
    }

    /**
     * Runs every top-level feature in order with one shared run state, as the host does; an active
     * node that keeps a solution of its own (Variables keeping its initial values) hands it to the
     * sequence.
     */
    public static ISolverPropCollector[] run(final SolverSequence seq) {
        // The run manager is reset before any feature executes, so each call to run begins from
        // the same run state.
        RunManager.getInstance().reset();
        // A one-slot holder shared by every feature of the run. The collector it holds at the end
        // is the one returned.
        final ISolverPropCollector[] state = new ISolverPropCollector[1];
        for (final PropFeature f : seq.feature()) {
            ((SolverOperation)f.getOperation()).execute(seq, (SolverFeature)f, state);
            // Only active nodes that keep a solution hand it to the sequence. When several do,
            // each replaces the last, so the last such node in order wins.
            if (f.isActive() && f.getOperation() instanceof SolverSequenceNode && ((SolverSequenceNode)f.getOperation()).hasSolution()) {
                final SolutionNative sn = ModelFactory.eINSTANCE.createSolutionNative();
                sn.setModelRef(seq.getModel());
                sn.setSolution(((SolverSequenceNode)f.getOperation()).getSolution());
                seq.setSolutionnative(sn);
            }
        }
        return state;
    }

    public static void main(final String[] args) {
        // The step type and the solver operation both default to Stationary. args[0] and args[1]
        // override them.
        final String stepType = args.length > 0 ? args[0] : "Stationary";
        final String solver = args.length > 1 ? args[1] : "Stationary";
        final SolverSequence seq = createSequence(buildModel(stepType), solver);
        try {
            run(seq);
        }
        catch (final RuntimeException e) {
            // A failed run still goes on to print each feature's status and problems, so the
            // failure can be traced.
            System.out.println("Run failed: " + e.getMessage());
        }
        for (final PropFeature f : seq.feature()) {
            final SolverFeature sf = (SolverFeature)f;
            System.out.println(sf.tag() + " (" + sf.getOperationID() + ") children " + Arrays.toString(sf.feature().tags())
                + ": " + sf.getStatus());
            // Not every feature has a message, and an empty one is skipped. Line breaks are
            // followed by 7 spaces, the width of "  log: ", so later lines line up.
            if (sf.hasProperty("message") && sf.getString("message").length() > 0) {
                System.out.println("  log: " + sf.getString("message").replace("\n", "\n       "));
            }
            for (final PropFeature p : sf.problem()) {
                System.out.println("  " + p.getOperationID() + ": " + p.getString("message"));
            }
        }
        final Solution sol = seq.getSolution();
        // A null solution and an invalid one both print "No solution".
        if (sol != null && sol.isValid()) {
            System.out.println("Solutions: " + sol.getNumSolutions());
            // Eigenvalues are printed only when there are any.
            if (sol.getLambdaReal() != null && sol.getLambdaReal().length > 0) {
                System.out.println("  eigenvalues " + Arrays.toString(sol.getLambdaReal()));
            }
            for (int i = 0; i < sol.getNumSolutions(); i++) {
                // Output numbering starts at 1, so vector 0 prints as u1.
                System.out.println("  u" + (i + 1) + " = " + Arrays.toString(sol.getVector(i)));
            }
        }
        else {
            System.out.println("No solution");
        }
    }
}
