package com.zentaria.model.internal;

import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.physics.PhysicsList;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.interfaces.SiUnitConverter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;

/**
 * The root of the model tree: components, fields and ODE states, parameters and variables,
 * geometry, mesh, physics, studies, solution sequences, results, and the save points the
 * sequences solve on. It owns the model's one event manager.
 */
public class Model extends ModelEntity {

    /**
     * One manager per model; entities reach it through the tree.
     */
    private final ModelEventManager eventManager = new ModelEventManager();
    private final IUnitConverter converter = new SiUnitConverter();
    /**
     * A type with no entry falls back to defaultOperationProvider.
     */
    private final Map<OperationType, IOperationProvider> providers =
        new EnumMap<OperationType, IOperationProvider>(OperationType.class);

    /**
     * Each list becomes a child with a fixed tag, in declaration order, before the constructor
     * runs.
     */
    private final ModelNodeList modelNodes = list(new ModelNodeList(), "modelnode");
    private final ModelParam param = child(new ModelParam(), "param");
    private final ExprList variables = list(new ExprList(), "variable");
    private final FunctionList functions = list(new FunctionList(), "func");
    private final GeomList geoms = child(new GeomList(), "geom");
    private final MeshList meshes = child(new MeshList(), "mesh");
    private final ModelEntityList<Field> fields = list(new ModelEntityList<Field>(), "field");
    private final ModelEntityList<Ode> odes = list(new ModelEntityList<Ode>(), "ode");
    private final PhysicsList physics = child(new PhysicsList(), "physics");
    private final StudyList studies = list(new StudyList(), "study");
    private final SolverSequenceList sols = list(new SolverSequenceList(), "sol");
    private final ProbeFeatureList probes = child(new ProbeFeatureList(), "probe");
    private final ResultList results = child(new ResultList(), "result");
    private final ModelOpt opt = child(new ModelOpt(), "opt");
    private final ModelEntityList<SavePoint> savePoints = list(new ModelEntityList<SavePoint>(), "savepoint");

    private boolean savePointModel;
    private String modelImageName;
    /**
     * Empty until the first multiphysics call, so the first event's old lists are empty.
     */
    private ModelEntityList<Field> compiledFields = ModelEntityList.view(new ArrayList<Field>());
    private ModelEntityList<Ode> compiledOdes = ModelEntityList.view(new ArrayList<Ode>());

    public Model() {
        setTag("root");
        name("Model");
    }

    private <E extends PrimitiveModelEntity> E child(final E e, final String tag) {
        addChild(e);
        e.setTag(tag);
        return e;
    }

    private <E extends ModelEntityList<?>> E list(final E l, final String tag) {
        return child(l, tag);
    }

    @Override
    public Model getModel() {
        return this;
    }

    public ModelEventManager getModelEventManager() {
        return eventManager;
    }

    @Override
    public IUnitConverter getConverter() {
        return converter;
    }

    // ---- operation providers ----

    /** The provider the feature lists of the type get their operations from (null if none). */
    public IOperationProvider getOperationProvider(final OperationType type) {
        IOperationProvider p = providers.get(type);
        // A provider set to null also falls back, since get cannot tell it from a missing entry.
        // Without an override, each SOLUTION lookup makes a new SolverOperationProvider.
        return p != null ? p : defaultOperationProvider(type);
    }

    public void setOperationProvider(final OperationType type, final IOperationProvider provider) {
        providers.put(type, provider);
    }

    /** The solver operations serve SOLUTION lists; other types have no default provider. */
    static IOperationProvider defaultOperationProvider(final OperationType type) {
        return type == OperationType.SOLUTION ? new com.zentaria.solver.SolverOperationProvider() : null;
    }

    // ---- lists ----

    public ModelNodeList modelNode() {
        return modelNodes;
    }

    public ModelNode modelNode(final String tag) {
        return modelNodes.get(tag);
    }

    public ModelParam param() {
        return param;
    }

    public ExprList variable() {
        return variables;
    }

    public FunctionList func() {
        return functions;
    }

    public GeomList geom() {
        return geoms;
    }

    public GeomSequence geom(final String tag) {
        return geoms.get(tag);
    }

    public MeshList mesh() {
        return meshes;
    }

    public MeshSequence mesh(final String tag) {
        return meshes.get(tag);
    }

    /** The fields of all components. */
    public ModelEntityList<Field> field() {
        return fields;
    }

    /** The ODE states of all components. */
    public ModelEntityList<Ode> ode() {
        return odes;
    }

    public PhysicsList physics() {
        return physics;
    }

    public StudyList study() {
        return studies;
    }

    public Study study(final String tag) {
        return studies.get(tag);
    }

    public SolverSequenceList sol() {
        return sols;
    }

    public SolverSequence sol(final String tag) {
        return sols.get(tag);
    }

    public ProbeFeatureList probe() {
        return probes;
    }

    public ResultList result() {
        return results;
    }

    /** The result feature (plot group) with the tag, or null. */
    public ResultFeature result(final String tag) {
        // Looks among the result features, not in the result list itself.
        return results.getFeature().get(tag);
    }

    public ModelOpt opt() {
        return opt;
    }

    // ---- state ----

    /**
     * True while the model is being created or reset, when automatic study synchronisation waits;
     * nothing here creates or resets a model in steps.
     */
    public boolean isCreateReset() {
        // Always false here, so synchronisation never waits.
        return false;
    }

    /** True for a model that holds the state of a save point rather than the live model. */
    public boolean isSavePoint() {
        return savePointModel;
    }

    public void setSavePoint(final boolean savePointModel) {
        this.savePointModel = savePointModel;
    }

    public String getModelImageName() {
        return modelImageName;
    }

    public void setModelImageName(final String name) {
        this.modelImageName = name;
    }

    // ---- save points ----

    public String getUniqueSavePointTag() {
        return savePoints.uniquetag("sp");
    }

    public SavePoint savePoint(final String tag) {
        return savePoints.get(tag);
    }

    /** The model a save point's meshes belong to (the live model here), or null for an unknown tag. */
    public Model getSavePointModel(final String tag) {
        SavePoint sp = savePoints.get(tag);
        return sp == null ? null : sp.getSavedModel();
    }

    /**
     * Makes an empty save point (replacing one with the same tag) for the study step
     * ("study/step") and makes it the sequence's save point.
     */
    public SavePoint createSavePoint(final String tag, final String study, final boolean splitComplex,
                                     final SolverSequence seq) {
        // Removing first keeps tags unique. A sequence other than seq that pointed at the old save
        // point is not updated.
        savePoints.remove(tag);
        SavePoint sp = new SavePoint(tag, study, splitComplex);
        savePoints.add(sp);
        if (seq != null) {
            seq.setSavePoint(sp);
        }
        return sp;
    }

    /**
     * Compiles the study step ("study/step") for the sequence: a save point whose xmesh has one
     * dependent variable per field component (with the field's node count as degrees of freedom)
     * and per ODE state (one each), for the fields and states the step solves for.
     */
    public SavePoint meshextend(final String spTag, final String studyStep, final boolean useResMCase,
                                final SolverSequence seq, final boolean splitComplex) {
        // The xmesh is built before the save point is replaced, so an unknown step or an empty
        // variable list throws and leaves the old save point in place. With no mesh pairs, each
        // geometry uses the step's mesh or its first mesh sequence.
        Xmesh xmesh = extendXmesh(studyStep, new String[0]);
        SavePoint sp = createSavePoint(spTag, studyStep, splitComplex, seq);
        XMeshNative x = ModelFactory.eINSTANCE.createXMeshNative();
        x.setXmesh(xmesh);
        // Records the tags of all mesh sequences with the xmesh.
        sp.addXmeshNative(x, meshes.tags());
        return sp;
    }

    /**
     * The xmesh meshextend compiles for the study step, on the meshes given as geometry and mesh
     * tag pairs (as an adaption stores them with each xmesh) where they name one for a geometry.
     */
    public Xmesh extendXmesh(final String studyStep, final String[] meshPairs) {
        StudyFeature step = findStudyStep(studyStep);
        // A null step compiles for the whole model; a named but unknown step throws.
        if (studyStep != null && step == null) {
            throw new MultiphysicsException("Unknown_study_step_X#" + studyStep);
        }
        List<String> names = new ArrayList<String>();
        List<Integer> dofs = new ArrayList<Integer>();
        for (Field f : fields) {
            if (!solvedFor(step, f)) {
                continue;
            }
            // One entry per field variable of each shape, each with that shape's node count. For
            // example, a shape with 3 variables on 10 nodes adds 3 names with 10 dofs each.
            for (Shape s : f.getShapes()) {
                for (String c : s.fieldVariable()) {
                    names.add(c);
                    dofs.add(s.getNodeCount());
                }
            }
        }
        for (Ode o : odes) {
            if (!solvedFor(step, o)) {
                continue;
            }
            // Each expanded ODE state counts as one dof.
            for (String st : o.expandedState()) {
                names.add(st);
                dofs.add(1);
            }
        }
        if (names.isEmpty()) {
            throw new MultiphysicsException("No_dependent_variables_to_solve_for");
        }
        // names and d are parallel: d[i] is the dof count of names[i].
        int[] d = new int[dofs.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = dofs.get(i);
        }
        Xmesh xmesh = new Xmesh(names.toArray(new String[0]), d);
        // Geometry i+1 of the xmesh is geometry i of the model, with the mesh the pairs or else the
        // step use for it (else its first mesh sequence), built when it has features but no mesh yet.
        for (GeomSequence g : geoms) {
            String tag = step != null ? step.mesh(g.tag()) : null;
            // Pairs are read two at a time; an odd trailing entry is ignored and the last matching
            // pair wins. For example, {"geom1", "mesh2"} maps geom1 to mesh2.
            for (int i = 0; i + 1 < meshPairs.length; i += 2) {
                tag = meshPairs[i].equals(g.tag()) ? meshPairs[i + 1] : tag;
            }
            // A tag that names no sequence falls through to the first mesh sequence of the
            // geometry.
            MeshSequence ms = tag != null ? meshes.get(tag) : null;
            for (Iterator<MeshSequence> it = meshes.iterator(); ms == null && it.hasNext(); ) {
                MeshSequence c = it.next();
                ms = c.getGeom() == g ? c : null;
            }
            // Built only when it has features; a sequence without features and without a mesh adds
            // null rather than throwing.
            if (ms != null && ms.getMesh() == null && ms.feature().size() > 0) {
                ms.run();
            }
            // A geometry without any mesh sequence still takes its place, with a null mesh.
            xmesh.addGeometry(g.tag(), ms == null ? null : ms.getMesh());
        }
        return xmesh;
    }

    private static boolean solvedFor(final StudyFeature step, final Object fieldOrOde) {
        if (fieldOrOde instanceof Field) {
            Field f = (Field)fieldOrOde;
            // Counts when solved for and not excluded by the step's IAnalysisOperation. A step
            // with another operation excludes nothing.
            return f.isSolveFor() && !(step != null && step.getOperation() instanceof com.zentaria.model.analysis.IAnalysisOperation
                                        && !((com.zentaria.model.analysis.IAnalysisOperation)step.getOperation()).solveFor(f));
        }
        Ode o = (Ode)fieldOrOde;
        return o.isSolveFor() && !(step != null && step.getOperation() instanceof com.zentaria.model.analysis.IAnalysisOperation
                                    && !((com.zentaria.model.analysis.IAnalysisOperation)step.getOperation()).solveFor(o));
    }

    /** The study step named "study/step", or null for null or an unknown name. */
    public StudyFeature findStudyStep(final String studyStep) {
        if (studyStep == null) {
            return null;
        }
        // The text before the first slash names the study. Without a slash, the study's first
        // active step is taken.
        int slash = studyStep.indexOf('/');
        Study st = studies.get(slash < 0 ? studyStep : studyStep.substring(0, slash));
        if (st == null) {
            return null;
        }
        if (slash < 0) {
            for (PropFeature f : st.feature().getActiveList()) {
                return (StudyFeature)f;
            }
            return null;
        }
        // A named step is returned even when it is inactive.
        return st.feature(studyStep.substring(slash + 1));
    }

    /**
     * Compiles the equations for the study step ("study/step"; null or an unknown step compiles
     * for the whole model) and
     * tells every registered feature through a COMPLETEDMULTIPHYSICS event, which carries the
     * fields and ODE states of the previous compile and the current ones.
     */
    public void multiphysics(final String studyStep, final boolean notify) {
        StudyFeature step = findStudyStep(studyStep);
        // The old lists are taken before the swap so the event can carry both.
        ModelEntityList<Field> oldFields = compiledFields;
        ModelEntityList<Ode> oldOdes = compiledOdes;
        compiledFields = ModelEntityList.view(fields);
        compiledOdes = ModelEntityList.view(odes);
        // Without notify the compiled lists still change, so the next event's old lists are these.
        if (notify) {
            eventManager.fireMultiphysicsEvent(new MultiphysicsEvent(step, oldFields, compiledFields, oldOdes, compiledOdes));
        }
    }

    // ---- dependencies ----

    /** True when a geometry or mesh setting uses one of the names. */
    public boolean isGeometryMeshDependent(final String[] names) {
        return usesAny(geoms, names) || usesAny(meshes, names);
    }

    /** True when a function setting uses one of the names. */
    public boolean isFunctionDependent(final String[] names) {
        return usesAny(functions, names);
    }

    private static boolean usesAny(final PrimitiveModelEntity root, final String[] names) {
        // Walks every descendant, checking only features that have an operation.
        for (Iterator<EObject> it = root.eAllContents(); it.hasNext(); ) {
            EObject o = it.next();
            if (!(o instanceof PropFeature) || ((PropFeature)o).getOperation() == null) {
                continue;
            }
            PropFeature f = (PropFeature)o;
            for (String p : f.getOperation().getPropSet().getNames()) {
                Property prop = f.getOperation().getPropSet().getFromAllProperty(p);
                Object v = prop == null ? null : prop.getValue();
                // Array values are checked item by item, others by toString, and null as an empty
                // string.
                String[] vals = v instanceof String[] ? (String[])v : new String[] { v == null ? "" : v.toString() };
                for (String val : vals) {
                    for (String n : names) {
                        // A whole-name match, quoted so the name is literal. It must not follow a
                        // word character or dot, nor precede a word character. For example, "a"
                        // matches "2*a+1" but not "ab", "b.a" or "a1".
                        if (Pattern.compile("(^|[^\\w.])" + Pattern.quote(n) + "($|[^\\w])").matcher(val).find()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
