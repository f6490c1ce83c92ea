package com.zentaria.model.automodeling;

import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.util.classes.FlStringList;

import java.util.HashMap;
import java.util.List;

/** Rules the solver uses to set itself up from the study and the physics. */
public final class AutoSolverManager {

    private AutoSolverManager() {
    }

    /**
     * Groups the solved-for fields and ODE states of the study step by application mode (the
     * physics interface they come from, or the field or ODE itself when it comes from none).
     */
    public static HashMap<String, VarGrp> appModeGrouping(final StudyFeature step, final List<?> fields,
                                                          final List<?> odes, final FlStringList appmodes) {
        // By default only what the step solves for is grouped.
        return appModeGrouping(step, fields, odes, appmodes, true);
    }

    /**
     * Groups fields and ODE states by application mode; each group key is also appended to
     * appmodes (once). With solvedOnly, only what the step solves for is grouped.
     */
    public static HashMap<String, VarGrp> appModeGrouping(final StudyFeature step, final List<?> fields,
                                                          final List<?> odes, final FlStringList appmodes,
                                                          final boolean solvedOnly) {
        // Without a step or an analysis operation, op stays null and the entity's own solve-for
        // flag decides alone.
        IAnalysisOperation op = step != null && step.getOperation() instanceof IAnalysisOperation
            ? (IAnalysisOperation)step.getOperation() : null;
        HashMap<String, VarGrp> groups = new HashMap<String, VarGrp>();
        for (Object o : fields) {
            Field f = (Field)o;
            // && binds tighter than ||, so fields without shapes are skipped even when solvedOnly
            // is false.
            if (f.getShapes().isEmpty() || solvedOnly && !(f.isSolveFor() && (op == null || op.solveFor(f)))) {
                continue;
            }
            // Names are scope-qualified, for example "comp1.T" for field T of component comp1.
            group(groups, appmodes, key(f)).addVar(f.shortScopeDot() + f.field());
        }
        for (Object o : odes) {
            Ode d = (Ode)o;
            // ODEs without expanded states are skipped, just as fields without shapes are.
            if (d.expandedState().length == 0 || solvedOnly && !(d.isSolveFor() && (op == null || op.solveFor(d)))) {
                continue;
            }
            // ODE names combine the xmesh scope with the ODE's tag.
            group(groups, appmodes, key(d)).addVar(d.shortXmeshScopeDot() + d.tag());
        }
        return groups;
    }

    private static String key(final ModelEntity e) {
        ModelEntity from = e.getDerivedFrom();
        // Entities derived from another entity are grouped under that entity's tag. All others are
        // grouped under their own tag.
        return from != null ? from.tag() : e.tag();
    }

    private static VarGrp group(final HashMap<String, VarGrp> groups, final FlStringList appmodes, final String key) {
        VarGrp g = groups.get(key);
        if (g == null) {
            g = new VarGrp(key);
            groups.put(key, g);
            // A key is appended to appmodes only when its group is first created, and only if it
            // is not already there.
            if (appmodes != null && !appmodes.contains(key)) {
                appmodes.add(key);
            }
        }
        return g;
    }

    /**
     * True when a frequency-domain study step changes its frequency list and the solver runs the
     * frequencies as a continuation (it has a Parametric child).
     */
    public static boolean isFrequencyAndContinuation(final String propName, final SolverFeature feat, final PropFeature step) {
        // Only a change of "plist" counts. feat must not be null, since parametricChild reads its
        // children.
        return "plist".equals(propName) && isFrequencyStep(step) && parametricChild(feat) != null;
    }

    /** Makes the solver's Parametric child sweep "freq" over the step's frequency list. */
    public static void mergeFrequencyAndContinuation(final SolverFeature feat, final PropFeature step) {
        SolverFeature param = parametricChild(feat);
        // Nothing changes when there is no Parametric child or the step has no frequency list.
        if (param == null || !step.hasProperty("plist")) {
            return;
        }
        param.set("pname", new String[] { "freq" });
        // The whole list string is passed unparsed, as a single-element array.
        param.set("plist", new String[] { step.getString("plist") });
    }

    /** A frequency-domain step sweeps with a Parametric solver when it has a frequency list. */
    public static boolean useParametricForFrequency(final StudyFeature step) {
        // A list of only spaces counts as no list.
        return isFrequencyStep(step) && step.hasProperty("plist") && step.getString("plist").trim().length() > 0;
    }

    private static boolean isFrequencyStep(final PropFeature step) {
        // A null step, or one without an analysis operation, is never a frequency step.
        return step != null && step.getOperation() instanceof IAnalysisOperation
            && SolverType.Frequency.equals(((IAnalysisOperation)step.getOperation()).getSolverType());
    }

    private static SolverFeature parametricChild(final SolverFeature feat) {
        for (PropFeature f : feat.feature()) {
            // Compares against the primary name only, and returns the first matching child.
            if (SolverOperationNames.Names.PARAM.getPrimaryName().equals(f.getOperationID())) {
                return (SolverFeature)f;
            }
        }
        return null;
    }
}
