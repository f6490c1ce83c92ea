/*
 * Configures a multigrid preconditioner node in a solver sequence and turns its settings into
 * native solver arguments. Algebraic multigrid is offered everywhere, and geometric multigrid only
 * below an iterative solver. For geometric multigrid, applyMCases builds a level hierarchy in the
 * study by adding lowered-order discretization features and by chaining coarsened or refined mesh
 * sequences, and it records what it creates in the instance lists. doRemoveMCases then stores each
 * temporary level's mesh index in levelMeshIndices and deletes the temporary meshes, levels and
 * discretization features, unless the method was switched to manual so that they are kept.
 * getProps reads those indices (or the manual level lists) to write mcase and mgassem, so in
 * non-manual mode it depends on the removal step having run first. The nested MultigridDefinition
 * singleton declares the node's properties and which choice shows which of them.
 */
package com.zentaria.solver.solution;

import com.zentaria.geommesh.geom.GeomReferenceCheck;
import com.zentaria.geommesh.mesh.MeshOperationID;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.automodeling.AutoSolverManager;
import com.zentaria.model.automodeling.SolverOperationNames;
import com.zentaria.model.automodeling.VarGrp;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.MeshList;
import com.zentaria.model.internal.MeshSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.MultigridLevel;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.operations.OneToOneEffect;
import com.zentaria.model.operations.ReferenceArrayProperty;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleBounds;
import com.zentaria.nativeutil.properties.DoubleInterval;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.IntInterval;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.MultigridLevelCheck;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.util.classes.FlIntList;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayMethods;
import com.zentaria.util.methods.StringSplitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Multigrid preconditioner solver operation, supporting algebraic and geometric multigrid.
 */
public class SolverMultigrid extends SolverPreconditioner {

    /**
     * Tags of generated multigrid levels that are not kept; removeLevelsAndMeshes reads their mesh
     * indices and then deletes them, and for the refine methods assignMeshesToLevels uses this
     * list and then clears it.
     */
    private ArrayList<String> levelTags = new ArrayList<String>();
    /**
     * Keys of the form physicsTag/featureTag, one for each discretization feature that
     * fillDiscretization creates; removeLevelsAndMeshes matches them to delete exactly those
     * features from each physics.
     */
    private ArrayList<String> discretizationKeys = new ArrayList<String>();
    /**
     * Tags of mesh sequences created only for the hierarchy: coarsened meshes when levels are not
     * kept, and the start copy made under automatic remeshing. removeLevelsAndMeshes deletes them.
     */
    private ArrayList<String> tempMeshTags = new ArrayList<String>();
    /**
     * Filled by removeLevelsAndMeshes with a leading 0 followed by one index per temporary level;
     * addGmgProps throws if it is still null or empty when the method is not manual.
     */
    private int[] levelMeshIndices = null;  // The indices of the meshes used on each level

    /**
     * Every instance shares the single MultigridDefinition property definition.
     */
    public SolverMultigrid(String id) {
        super(id, new AbstractSolverProps[]{MultigridDefinition.getInstance()});
    }

    /**
     * Picks a reduced property view from the parent type: a coarse-solver parent gets view co and
     * an iterative-solver parent gets view gmg, while any other parent keeps the default view.
     */
    @Override
    public void addInit(SolverSequence sequence, PropFeature feature) {
        ModelEntity parent = getParent(feature);
        // Not showing all properties in coarse solver node
        if (SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
            setViewID("co");
        }
        // Not showing all properties in gmg
        if (SolverOperationID.isEntityOfType(parent, SolverIterative.class)) {
            setViewID("gmg");
        }
    }

    /**
     * Beyond the base handlers, only a multigrid directly under an iterative solver tracks the
     * sequence. It refreshes the entity lists checked by mcaseuse and mcaseassem, then registers
     * this feature for the update event, so that the level choices follow edits to the sequence.
     */
    @Override
    public void addEventHandlers(ModelEventManager evm, SolverSequence sequence, SolverFeature feature) {
        super.addEventHandlers(evm, sequence, feature);
        if (isIterativeSolver(feature)) {
            // Refresh the level lists of the manual hierarchy properties
            Property levelProp = this.getPropSet().getFromAllProperty("mcaseuse");
            ((MultigridLevelCheck) levelProp.getCheck()).updateEntityList(feature, levelProp);
            levelProp = this.getPropSet().getFromAllProperty("mcaseassem");
            ((MultigridLevelCheck) levelProp.getCheck()).updateEntityList(feature, levelProp);

            // Both handlers send FeatureUpdateHandler's event to this feature: the list handler
            // reacts to any list event on the sequence's features, and the entity handler reacts
            // to activation changes.
            evm.addListEventHandler((ModelEntityList) sequence.feature(), LIST_EVENT_TYPES.ANY, feature, 
                    FeatureUpdateHandler.getInstance().getEvent().toString(), false);  
            evm.addEntityEventHandler((ModelEntityList) sequence.feature(), ENTITY_EVENT_TYPES.ACTIVE, feature, 
                    FeatureUpdateHandler.getInstance().getEvent().toString(), false);
        }                
    }

    // only return true if parent is iterative solver
    private static boolean isIterativeSolver(PropFeature feature) {
        ModelEntity parent = getParent(feature);
        return SolverOperationID.isEntityOfType(parent, SolverIterative.class);
    }

    /**
     * The body runs only for a SolverFeature. Each of the three children is flagged NOREMOVE, so
     * the presmoother, postsmoother and coarse solver that getProps iterates over stay in place.
     */
    @Override
    protected void addPostCreateInit(SolverSequence sequence, PropFeature feature) {
        // Add the smoother and coarse solver sub-features, which cannot be removed
        if (feature instanceof SolverFeature) {
            SolverFeature solverProps = (SolverFeature) feature;
            SolverFeature presmooth = (SolverFeature) solverProps.feature().create(SolverOperationID.ID.PRESMOOTH.getOpCode(), SolverOperationID.ID.PRESMOOTH.getPrimaryName());
            presmooth.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
            SolverFeature postsmooth = (SolverFeature) solverProps.feature().create(SolverOperationID.ID.POSTSMOOTH.getOpCode(), SolverOperationID.ID.POSTSMOOTH.getPrimaryName());
            postsmooth.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
            SolverFeature coarse = (SolverFeature) solverProps.feature().create(SolverOperationID.ID.COARSESOLVE.getOpCode(), SolverOperationID.ID.COARSESOLVE.getPrimaryName());
            coarse.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
        }
    }

    /**
     * Limits children to the multigrid level operation names; getProps casts every child operation
     * to SolverMultigridAttribute, so any other kind of child would fail there.
     */
    @Override
    public String[] getAllowedSubOperations() {
        return SolverOperationID.multigridLevelNames;
    }

    public String getDescription() {
        return "Multigrid";
    }

    /**
     * Works in two modes. In linsolver mode everything, including the children's settings, goes
     * straight into the primary result in one pass. Otherwise only prefun goes into the primary
     * result, and the children and abstracted properties are gathered into a separate NativeArgs
     * that is nested under prepar at the end.
     */
    @Override
    public void getProps(SolverRunState state) {
        
        NativeArgs nargs = state.getPrimaryResult();

        // Names added here are ones this method or its helpers write themselves, or, per the
        // helper's comment, ones to be removed; the list is handed to propSet.toProp with the
        // arguments, so changing it changes what toProp receives.
        ArrayList<String> visible = this.getPropNames();
        visible.add("prefun");
        visible.add("mcase");
        visible.add("mcaseuse");
        visible.add("mcaseassem");
        visible.add("mcasegen");
        visible.add("gmglevels");
        visible.add("scale");
        visible.add("rmethod");
        visible.add("massem");
        visible.add("mkeep");
        visible.add("mglevels");


        // Single pass when communicating with the linear solver.
        if (this.linsolverMode) {
            // The linear solvers want the name of the prefun referred to as linsolver
            nargs.setString("linsolver", this.feature.getString("prefun"));

            // Get the properties of the subfeatures.
            PropFeature subFeature;
            // Children get the real run state in this mode, so they write into the same primary
            // result as this node.
            for (Iterator<PropFeature> it = this.feature.feature().iterator(); it.hasNext(); ) {
                subFeature = it.next();
                ((SolverMultigridAttribute) subFeature.getOperation()).getProps(this.sequence, (SolverFeature) subFeature, state);
            }
            // Add the extra abstracted properties.
            this.addPrefunProps(nargs, visible);
            // Passing nargs twice puts mcase and the level counts into the same argument set in
            // this mode.
            this.addGmgProps(nargs, nargs, visible, state);
            this.propSet.toProp(nargs, visible);

            return;
        }

        nargs.setString("prefun", this.feature.getString("prefun"));

        // Collect the preconditioner arguments separately
        NativeArgs preconditioner = new NativeArgs();
        // Lets the sub-features use the linear solver getProps in the multipass mode
        SolverRunState linsol = new SolverRunState();
        // The fresh run state carries only the preconditioner argument set, so the children write
        // their settings there instead of into the primary result.
        linsol.setPrimaryResult(preconditioner);

        // Ask each sub-feature's solver operation for its properties
        PropFeature subFeature;
        for (Iterator<PropFeature> it = this.feature.feature().iterator(); it.hasNext(); ) {
            subFeature = it.next();
            ((SolverMultigridAttribute) subFeature.getOperation()).getProps(this.sequence, (SolverFeature) subFeature, linsol);
        }

        // Add the extra abstracted properties.
        this.addPrefunProps(preconditioner, visible);
        // mcase goes into the outer arguments, while mglevels and mgassem go into the
        // preconditioner arguments.
        this.addGmgProps(nargs, preconditioner, visible, state);

        this.propSet.toProp(preconditioner, visible);

        // Every write to the preconditioner set happens before it is nested under the key prepar
        // here.
        nargs.setArgs("prepar", preconditioner);
    }

    /**
     * For amg, each of the seven tuning properties is added to the list only when its active check
     * box is off, and its active flag is always added. For any other prefun, all seven and their
     * flags are added.
     */
    private void addPrefunProps(NativeArgs prepar, ArrayList<String> visible) {
        if (this.feature.getString("prefun").equals("amg")) {
            for (String id : new String[]{"negcoupl", "enrich", "coarsening", "poscoupl", "interpolation", "jacinterp", "truncinterp"}) {
                // Remove properties when these behind active check boxes are set to false 
                if (!this.feature.getBoolean(id + "active")) {
                    visible.add(id);
                }
                // Always add the active field
                visible.add(id + "active");
            }
            // amg sends one more level than stored, e.g. a stored mglevels of 5 goes out as 6; the
            // early return skips the loop for other prefun values.
            prepar.setInt("mglevels", this.feature.getInt("mglevels") + 1);
            return;
        }
        for (String id : new String[]{"negcoupl", "enrich", "coarsening", "poscoupl", "interpolation", "jacinterp", "truncinterp"}) {
            visible.add(id);
            visible.add(id + "active");
        }
    }

    // Adds the geometric multigrid properties
    private void addGmgProps(NativeArgs nargs, NativeArgs prepar,
                             ArrayList<String> visible, SolverRunState state) {
        // Does nothing unless prefun is gmg. Manual mode derives the level arrays from the user's
        // mcaseuse and mcaseassem lists through the study; otherwise it uses levelMeshIndices. In
        // both, mcase starts with 0 and mgassem with 1, so mglevels is one more than the number of
        // listed levels.
        if (this.feature.getString("prefun").equals("gmg")) {

            if (this.feature.getString("mcasegen").equals("manual")) {

                // Just transfer the values from the mcaseuse and mcaseassem to
                // mcase and mgassem
                String[] mcaseuse = this.feature.getStringArray("mcaseuse");
                // Wrapped in a list only for the contains test below.
                FlStringList mcaseassem = new FlStringList(this.feature.getStringArray("mcaseassem"));

                // Create a sequence based on the mesh indices.

                StudyFeature studyFeat = ModelInternalUtil.getAnalysisFeature(this.sequence.getModel(), state.getLabel());
                // Level tags are resolved through the study of the current run state, so without
                // that study there is nothing to look them up in.
                if (studyFeat == null) {
                    throw new FlException("Geometric_multigrid_needs_a_study");
                }

                // Example: mcaseuse {mgl1, mgl2} whose levels report mesh indices 3 and 4 gives
                // mcase [0, 3, 4] and mglevels 3.
                FlIntList mcase = new FlIntList();
                mcase.add(0);
                for (String s : mcaseuse) {
                    mcase.add(studyFeat.mglevel(s).getXmeshIndex());
                }
                nargs.setIntArray("mcase", mcase.toArray());
                prepar.setInt("mglevels", mcase.size());

                // The leading 1 pairs with the 0 entry of mcase; each listed level then gets 1 if
                // it also appears in mcaseassem and 0 if not, so mcaseassem {mgl2} with the
                // example above gives [1, 0, 1].
                FlIntList mgassem = new FlIntList();
                mgassem.add(1);
                for (int x = 0; x < mcaseuse.length; x++) {
                    mgassem.add(mcaseassem.contains(mcaseuse[x]) ? 1 : 0);
                }
                prepar.setIntArray("mgassem", mgassem.toArray());

            } else {

                // Non-manual mode relies on removeLevelsAndMeshes having run for this instance; a
                // missing or empty index array is reported as a missing study.
                if (this.levelMeshIndices == null || this.levelMeshIndices.length == 0) {
                    throw new FlException("Geometric_multigrid_needs_a_study");
                }

                prepar.setInt("mglevels", this.levelMeshIndices.length);
                nargs.setIntArray("mcase", this.levelMeshIndices);

                // Every level takes the massem flag, e.g. three indices with massem off give [1,
                // 0, 0] once the first entry is forced to 1.
                int[] mgassem = new int[this.levelMeshIndices.length];
                int assemIfZero = this.feature.getBoolean("massem") ? 1 : 0;
                for (int x = 0; x < mgassem.length; x++) {
                    mgassem[x] = assemIfZero;
                }
                mgassem[0] = 1;  // Always assemble special level
                prepar.setIntArray("mgassem", mgassem);

            }

        }
    }

    /**
     * Generates the multigrid levels, with their discretizations and meshes,
     * according to the hierarchy generation method.
     */
    @Override
    protected void applyMCases(SolverSequence sequence, SolverFeature feature, String studyTag) throws FlException {
        // Only geometric multigrid builds levels, and a missing study tag is an error because
        // every generated level is created in the study.
        if (feature.getString("prefun").equals("gmg")) {
            if (studyTag == null) {
                throw new FlException("Geometric_multigrid_needs_a_study");
            }

            String autoLevels = feature.getString("mcasegen");

            // Check if an auto remesh feature exist in the solver
            SolverFeature curSolSeq = (SolverFeature) feature.getContainer().getContainer().getContainer().getContainer();

            // The scan covers the features of the solver four containers above this node and
            // counts only active ones; the continue means a feature matched as automatic remeshing
            // is not also tested for time adaption.
            boolean autoRemesh = false;
            boolean timeAdaption = false;
            PropFeature feat;
            Iterator<PropFeature> it;
            for (it = curSolSeq.feature().iterator(); it.hasNext();) {
                feat = it.next();
                if (feat.getOperationID().equals(SolverOperationNames.Names.AUTOREMESH.getPrimaryName()) && feat.isActive()) {
                    autoRemesh = true;
                    continue;
                }
                if (feat.getOperationID().equals(SolverOperationNames.Names.TIMEADAPTION.getPrimaryName()) && feat.isActive()) {
                    timeAdaption = true;
                }
            }

            // Manual mode without adaption uses the user's stored levels as they are, so nothing
            // is generated and the instance lists are left untouched.
            if (autoLevels.equals("manual") && !timeAdaption && !autoRemesh) {
                return;
            }

            // Any failure below, including the unsupported-combination errors, is rethrown wrapped
            // in a Problem_setting_up_multigrid exception.
            try {
                // Automatic remeshing rejects manual and every refine method; time adaption
                // rejects those too, and also rejects keeping levels.
                if (autoRemesh) {
                    if (autoLevels.equals("manual")) {
                        throw new FlException("Automatic_remeshing_does_not_support_method_manual"); 
                    } else if (autoLevels.equals("refineall") || autoLevels.equals("refineany") || autoLevels.equals("refine")) {
                        throw new FlException("Automatic_remeshing_does_not_support_method_refine");
                    }
                }
                if (timeAdaption) {
                    if (autoLevels.equals("manual")) {
                        throw new FlException("Time_adaption_does_not_support_method_manual");
                    } else if (autoLevels.equals("refineall") || autoLevels.equals("refineany") || autoLevels.equals("refine")) {
                        throw new FlException("Time_adaption_does_not_support_method_refine");
                    } else if (feature.getString("mkeep").equals("on")) {
                        throw new FlException("Time_adaption_does_not_support_keep_levels");
                    }
                }

                // Clear arrays used by doRemoveMCases()
                this.levelTags.clear();
                // All three lists start empty for this run, so the removal step sees only what
                // this run creates.
                this.discretizationKeys.clear();
                this.tempMeshTags.clear();

                // Only physics whose solved-for variables appear in the current study step take
                // part in lowering orders.
                HashMap<String,VarGrp> varGrps = this.collectVarGroups(sequence, feature, studyTag);

                // mcaseuse starts empty and mcaseassem starts from the stored list; only tags of
                // kept levels are appended, and both are written back at the end when levels are
                // kept.
                FlStringList mcaseuse = new FlStringList();
                FlStringList mcaseassem = new FlStringList(feature.getStringArray("mcaseassem"));
                FlStringList discretization = new FlStringList();

                // coarseorder makes every level a coarser mesh, and it also lowers the order level
                // by level while every field allows it (ignoreSubList true).
                if (autoLevels.equals("coarseorder")) {
                    this.addLevelsWithMeshes(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, feature.getInt("gmglevels"), true);
                    // Switching to manual after keeping levels makes the next applyMCases return
                    // early and makes doRemoveMCases leave the levels in place; with automatic
                    // remeshing the method is never switched.
                    if (feature.getString("mkeep").equals("on") && !autoRemesh) {
                        feature.set("mcasegen", "manual");
                    }
                } else if (autoLevels.equals("all")) {
                    // all and any first lower element orders, one level per step, and the count
                    // left over from gmglevels becomes coarser-mesh levels. Example: gmglevels 4
                    // with two possible reductions leaves 2 mesh levels, which reuse the
                    // lowest-order discretization left in the discretization list. all needs every
                    // field to lower; any needs one.
                    int noLevels = this.addLevels(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, true);
                    if (noLevels > 0) {
                        this.addLevelsWithMeshes(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, noLevels, false);
                    }
                    if (feature.getString("mkeep").equals("on") && !autoRemesh) {
                        feature.set("mcasegen", "manual");
                    }
                } else if (autoLevels.equals("any")) {
                    int noLevels = this.addLevels(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, false);
                    if (noLevels > 0) {
                        this.addLevelsWithMeshes(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, noLevels, false);
                    }
                    if (feature.getString("mkeep").equals("on") && !autoRemesh) {
                        feature.set("mcasegen", "manual");
                    }
                } else if (autoLevels.equals("coarse")) {
                    // coarse builds only mesh levels; the discretization list is empty and
                    // ignoreSubList is false, so these levels get no discretization list of their
                    // own.
                    this.addLevelsWithMeshes(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, feature.getInt("gmglevels"), false);
                    if (feature.getString("mkeep").equals("on") && !autoRemesh) {
                        feature.set("mcasegen", "manual");
                    }
                } else if (autoLevels.equals("refineall")) {
                    // The refine methods build lowered-order levels and refined meshes, give the
                    // lowered-order levels the new finest study mesh, and always switch to manual
                    // so the generated levels persist.
                    int noLevels = this.addLevels(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, true);
                    if (noLevels > 0) {
                        this.addLevelsWithMeshes(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, noLevels, false);
                        this.assignMeshesToLevels(sequence, feature, studyTag);
                    }
                    feature.set("mcasegen", "manual");
                } else if (autoLevels.equals("refineany")) {
                    int noLevels = this.addLevels(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, false);
                    if (noLevels > 0) {
                        this.addLevelsWithMeshes(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, noLevels, false);
                        this.assignMeshesToLevels(sequence, feature, studyTag);
                    }
                    feature.set("mcasegen", "manual");
                } else if (autoLevels.equals("refine")) {
                    this.addLevelsWithMeshes(sequence, feature, studyTag, discretization, mcaseuse, mcaseassem, varGrps, feature.getInt("gmglevels"), false);
                    feature.set("mcasegen", "manual");
                }
                // The refine methods write back even without mkeep, so the manual mode that
                // follows finds the generated level tags.
                if (feature.getString("mkeep").equals("on") || autoLevels.contains("refine")) {
                    feature.set("mcaseuse", mcaseuse.toArray());
                    feature.set("mcaseassem", mcaseassem.toArray());
                }
            } catch (Throwable ex) {
                throw new FlException("Problem_setting_up_multigrid", ex);
            }
        }
    }

    /**
     * Collects the variable groups, indexed by physics tag, that are solved for
     * in the variables nodes of the current study step.
     */
    private HashMap<String,VarGrp> collectVarGroups(SolverSequence sequence, SolverFeature feature, String studyTag) {

        FlStringList siunits = new FlStringList();
        Model model = sequence.getModel();

        StudyFeature analysis = ModelInternalUtil.getAnalysisFeature(model, studyTag);
        // appModeGrouping groups the model's field and ODE variables for this study; the siunits
        // list is only passed along.
        HashMap<String, VarGrp> groupings = AutoSolverManager.appModeGrouping(analysis,(ModelEntityList) model.field(), (ModelEntityList) model.ode(), siunits, false);

        // Find the top-level solver feature containing this feature
        SolverFeature cStepFeat = feature;
        // Climbs while the grandparent is a solver feature, so cStepFeat ends at the top-level
        // step of the sequence that contains this node.
        while (cStepFeat.getContainer() != null && cStepFeat.getContainer().getContainer() instanceof SolverFeature) {
            cStepFeat = (SolverFeature) cStepFeat.getContainer().getContainer();
        }

        // Find the last study step before the top-level solver feature
        SolverFeature currentFeat = null;
        Iterator<PropFeature> it2;
        PropFeature feat;
        // Remembers the last study step seen up to and including cStepFeat; if there is none,
        // currentFeat stays null.
        for (it2 = sequence.feature().iterator(); it2.hasNext();) {
            feat = it2.next();
            if (SolverOperationNames.Names.STUDYSTEP.getPrimaryName().equals(feat.getOperation().getID())) {
                currentFeat = (SolverFeature) feat;
            }
            if (feat.equals(cStepFeat)) {
                break;
            }
        }

        boolean samePhys;
        boolean afterCurrent = false;
        VarGrp vargrp;
        HashMap<String, VarGrp> varGrpMap = new HashMap<String, VarGrp>();
        // Scans from the study step to cStepFeat, and without a study step the first feature
        // starts the scan. Only variables nodes after the start feature are examined, and the scan
        // stops at cStepFeat.
        for (it2 = sequence.feature().iterator(); it2.hasNext();) {
            feat = it2.next();
            if (!afterCurrent && (currentFeat == null || feat.equals(currentFeat))) {
                afterCurrent = true;
            } else if (afterCurrent && SolverOperationNames.Names.VARS.getPrimaryName().equals(feat.getOperation().getID())) {
                // A physics group is used if any solved-for variable node matches one of its variables
                for (String physTag : model.physics().tags()) {
                    vargrp = groupings.get(physTag);
                    samePhys = false;
                    if (vargrp != null) {
                        for (Iterator<PropFeature> fIt = ((SolverFeature) feat).feature().iterator(); fIt.hasNext();) {
                            PropFeature f2 = fIt.next();
                            for (String var : vargrp.getAllVars()) {
                                // A variable matches a child node tag directly or with dots and
                                // underscores swapped either way, e.g. var comp1.u matches tag
                                // comp1_u; the node must also be solved for.
                                if ((var.equals(f2.tag()) || f2.tag().equals(var.replace(".", "_")) || var.equals(f2.tag().replace("_", ".")))
                                        && f2.getBoolean("solvefor")) {
                                    samePhys = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (samePhys && !varGrpMap.containsKey(physTag)) {
                        varGrpMap.put(physTag, vargrp);
                    }
                }
                // Also add groups that are not attached to a physics interface
                for (String physTag : groupings.keySet()) {
                    // Groups already matched through a physics tag, or through an earlier
                    // variables node, are not tested again.
                    if (varGrpMap.containsKey(physTag)) {
                        continue;
                    }
                    vargrp = groupings.get(physTag);
                    samePhys = false;
                    for (Iterator<PropFeature> fIt = ((SolverFeature) feat).feature().iterator(); fIt.hasNext();) {
                        PropFeature f2 = fIt.next();
                        for (String var : vargrp.getAllVars()) {
                            if ((var.equals(f2.tag()) || f2.tag().equals(var.replace(".", "_")) || var.equals(f2.tag().replace("_", ".")))
                                    && f2.getBoolean("solvefor")) {
                                samePhys = true;
                                break;
                            }
                        }
                    }
                    if (samePhys && !varGrpMap.containsKey(physTag)) {
                        varGrpMap.put(physTag, vargrp);
                    }
                }
            }
            if (feat.equals(cStepFeat)) {
                break;
            }
        }

        return varGrpMap;        
    }

    /**
     * Creates lowered-order levels one at a time, each lowering eligible fields one step further
     * than the level before (the first lowers by one). It stops when gmglevels levels exist or
     * hasCoarsenableLevel refuses the next step, and returns how many requested levels were not
     * created.
     */
    private int addLevels(SolverSequence sequence, SolverFeature feature, String studyTag, FlStringList discretization, FlStringList mcaseuse, FlStringList mcaseassem, HashMap<String,VarGrp> varGrpMap, boolean coarseDiscr) {

        Model model = sequence.getModel();
        StudyFeature analysis = ModelInternalUtil.getAnalysisFeature(model, studyTag);
        
        boolean refine = feature.getString("mcasegen").contains("refine");
        boolean mkeep = feature.getString("mkeep").equals("on");
        boolean massemall = feature.getString("massem").equals("on");

        String tag;
        int mcLevel = 1;
        MultigridLevel mgLevelFeat;

        int noLevels = feature.getInt("gmglevels");

        // With autoremesh, the generated levels are not kept
        boolean autoRemesh = false;

        // This is the same solver four containers up as in applyMCases; only active automatic
        // remeshing matters here.
        SolverFeature curSolSeq = (SolverFeature) feature.getContainer().getContainer().getContainer().getContainer();
        for (Iterator<PropFeature> it = curSolSeq.feature().iterator(); it.hasNext();) {
            PropFeature feat = it.next();
            if (feat.getOperationID().equals(SolverOperationNames.Names.AUTOREMESH.getPrimaryName()) && feat.isActive()) {
                autoRemesh = true;
            }
        }
        
        // Example: gmglevels 3 and fields that allow only one lower order: mcLevel 1 passes and
        // creates a level, mcLevel 2 fails, and 2 is returned.
        while (hasCoarsenableLevel(model, analysis, varGrpMap, mcLevel, coarseDiscr) && (noLevels > 0)) {
            noLevels--;

            tag = analysis.mglevel().uniquetag("mgl");
            mgLevelFeat = analysis.mglevel().create(tag);

            // Kept levels (refine methods or mkeep, without remeshing) go into mcaseuse and, with
            // massem on, into mcaseassem; refine levels are also put in levelTags so that
            // assignMeshesToLevels can give them the study mesh.
            if ((refine || mkeep) && !autoRemesh) {
                mcaseuse.add(tag);

                if (massemall) {
                    mcaseassem.add(tag);
                }
                if (refine) {
                    levelTags.add(tag); // Delete these mlevels in doRemoveMCases()
                }

            } else {
                levelTags.add(tag); // Delete these mlevels in doRemoveMCases(), do not save attributes
            }

            // The shared discretization list is overwritten on each pass, so after the loop it
            // holds the lowest-order discretization for addLevelsWithMeshes to reuse.
            fillDiscretization(feature, discretization, model, analysis, varGrpMap, mcLevel, mgLevelFeat);  // March down one discretization level...
            mcLevel++;
        }

        return noLevels;
    }

    /**
     * Fills the discretization list of a multigrid level with discretization
     * features lowered by the given number of levels and assigns the study meshes.
     */
    private void fillDiscretization(SolverFeature feature, FlStringList discretization, Model model, StudyFeature analysis, HashMap<String, VarGrp> varGrpMap, int mcLevel, MultigridLevel mgLevelFeat) {

        // Erase discretization
        while (discretization.size() > 0) {
            discretization.remove(0);
        }

        String physfeat;
        Physics phys;
        // The list is built as pairs of physics tag and feature tag: a new lowered feature for
        // eligible physics, physics for ShapeProperty physics that are inactive or unsolved, and
        // the physics tag twice for physics without discretization features.
        Iterator<Physics> physIt = model.physics().iterator();
        while (physIt.hasNext()) {
            phys = physIt.next();
            // If a parameter is marked as ShapeProperty then it has discretization features
            if (StringSplitter.contains(phys.prop().tags(), "ShapeProperty")) {
                // Only active physics with solved-for variables get a lowered copy.
                if (analysis.activate(phys.tag()) && varGrpMap.containsKey(phys.tag())) {
                    String discretizationFeat = analysis.discretization(phys.tag());
                    ParameterContainer discretPropFeat = null;
                    // The study's discretization choice is either the physics' own ShapeProperty
                    // or one of its discretization features, and the lowered feature starts from
                    // that level.
                    if ("physics".equals(discretizationFeat)) {
                        discretPropFeat = phys.prop("ShapeProperty");
                    } else {
                        discretPropFeat = phys.feature(discretizationFeat);
                    }

                    // Create the discretization feature...
                    physfeat = phys.feature().uniquetag("disc");
                    PhysicsFeature physDiscFeat = phys.feature().create(physfeat, "Discretization");

                    PhysicsField physField;
                    Iterator<PhysicsField> fieldIt = phys.field().iterator();
                    String mlevel;
                    while (fieldIt.hasNext()) {
                        physField = fieldIt.next();
                        IDiscretizationInfo discretInfo = phys.getApp().getDiscretizationInfo(physField.getField());
                        mlevel = discretInfo.getLevel(discretPropFeat);
                        // Lowers mcLevel times from the source level, so mcLevel 2 applies
                        // getLowerLevel twice; hasCoarsenableLevel treats a lower level equal to
                        // its input as the bottom.
                        for (int m = 0; m < mcLevel; m++) {
                            mlevel = discretInfo.getLowerLevel(mlevel);
                        }
                        discretInfo.setLevel(physDiscFeat, mlevel);
                    }
                    // Copies the frame setting from the source, so the lowered feature uses the
                    // same frame.
                    physDiscFeat.set("frame", discretPropFeat.getParamValue("frame").getString());
                    

                    // Recorded so that removeLevelsAndMeshes can delete exactly the features
                    // created here.
                    discretizationKeys.add(phys.tag() + "/" + physfeat);
                    discretization.add(phys.tag());
                    discretization.add(physfeat);
                } else {
                    discretization.add(phys.tag());
                    discretization.add("physics");
                }
            } else {
                discretization.add(phys.tag());
                discretization.add(phys.tag());
            }
        }

        // Each level also gets the study's current mesh for every used geometry, skipping deformed
        // or particle geometries and those without a mesh; mesh levels built by
        // addLevelsWithMeshes overwrite this for their geometries.
        mgLevelFeat.set("discretization", discretization.toArray());
        String meshTag;
        for (String geom : feature.getStringArray("geomuse")) {
            if (model.geom(geom).isDeformed() || model.geom(geom).isParticle()) {
                continue;
            }
            
            meshTag = analysis.mesh(geom);
            if (meshTag == null || "".equals(meshTag) || "nomesh".equals(meshTag)) {
                continue;
            }

            mgLevelFeat.mesh(geom, meshTag);
        }
    }

    /**
     * Tests if a level can actually be added.
     * 
     * @param model
     * @param analysis 
     * @param varGrps
     * @param levels the number of coarser levels needed
     * @param coarseDiscr if true, every solved-for discretized field must allow the coarser level
     * @return true if the coarser level can be added
     */
    private boolean hasCoarsenableLevel(Model model, StudyFeature analysis, HashMap<String, VarGrp> varGrps, int levels, boolean coarseDiscr) {
        String discretizationFeat;
        PhysicsField physField;
        String mlevel;
        ParameterContainer discretPropFeat;
        boolean mPossible = false; // true if some field allows the coarser level
        int mcLevel;
        IDiscretizationInfo discretInfo;

        // Names of model-level fields; a physics field listed here is matched by one variable
        // name, and any other field by its prefixed components.
        HashSet<String> fields = new HashSet<String>();
        Field f;
        for (Iterator<Field> fit = model.field().iterator(); fit.hasNext(); ) {
            f = fit.next();
            fields.add(f.field());
        }
        
        for (Iterator<Physics> physIt = model.physics().iterator(); physIt.hasNext(); ) {
            Physics phys = physIt.next();
                // Physics that are inactive, not solved for or without ShapeProperty neither allow
                // nor block coarsening.
                if (!analysis.activate(phys.tag()) || !varGrps.containsKey(phys.tag())) {
                    continue;
                }
                // If a parameter is marked as ShapeProperty then it has discretization features
                if (!StringSplitter.contains(phys.prop().tags(), "ShapeProperty")) {
                    continue;
                }

                String shortscope = StringSplitter.toVarPrefix(phys.shortScopeDot());
                discretizationFeat = analysis.discretization(phys.tag());
                discretPropFeat = null;
                if ("physics".equals(discretizationFeat)) {
                    discretPropFeat = phys.prop("ShapeProperty");
                } else {
                    discretPropFeat = phys.feature(discretizationFeat);
                }

                for (Iterator<PhysicsField> it = phys.field().iterator(); it.hasNext(); ) {
                    physField = it.next();
                    // Do we have an match in varGrps HashMap?
                    String[] fieldVars;
                    if (fields.contains(physField.field())) {
                        fieldVars = new String[] {shortscope + physField.field()};
                    } else {
                        fieldVars = StringSplitter.prefixAll(shortscope, physField.component());
                    }
                    // Fields whose variables are not in the physics' solved group are ignored.
                    if (ArrayMethods.intersect(fieldVars, 
                            varGrps.get(phys.tag()).getAllVars()).length <= 0) {
                        continue;
                    }
                    
                    discretInfo = phys.getApp().getDiscretizationInfo(physField.getField());
                    // Step downwards from the finest level
                    mlevel = discretInfo.getLevel(discretPropFeat);

                    boolean lowerExists = true;
                    // Walks down the given number of steps; reaching a level whose lower level
                    // equals itself means the field cannot go that far. Example: with levels 2 and
                    // a chain A to B where B's lower level is B, the first step succeeds and the
                    // second fails.
                    for (mcLevel = 0; mcLevel < levels; mcLevel++) {
                        String lower = discretInfo.getLowerLevel(mlevel);
                        // If lower is the same as level, there are no more choices available
                        if (mlevel.equals(lower)) {
                            lowerExists = false;
                            break;
                        }
                        mlevel = lower;
                    }
                    // Any field that can lower makes the answer true, unless coarseDiscr demands
                    // that all fields can; with no eligible field at all the result is false.
                    if (lowerExists) {
                        mPossible = true;
                    } else if (coarseDiscr) {
                        // If all discretization paramters must be fullified, stop now
                        return false;
                    }
                }
            
        }

        return mPossible;
    }

    /**
     * Creates noLevels further levels and, for each used geometry, a chain of new mesh sequences
     * in which each mesh references the previous one and either scales it by the coarsening factor
     * or refines it. Without refine, level x gets the x-th generated mesh. With refine, meshes are
     * assigned from the last level backwards and the study mesh moves to the finest new mesh.
     */
    private void addLevelsWithMeshes(SolverSequence sequence, SolverFeature feature, String studyTag, FlStringList discretization, FlStringList mcaseuse, FlStringList mcaseassem, HashMap<String,VarGrp> varGrpMap, int noLevels, boolean ignoreSubList) {
        Model model = sequence.getModel();
        MeshList meshList = model.mesh();
        StudyFeature analysis = ModelInternalUtil.getAnalysisFeature(model, studyTag);

        String[] geomUseList = feature.getStringArray("geomuse");
        MeshSequence mesh;
        String meshTag;
        boolean refine = feature.getString("mcasegen").contains("refine");
        boolean mkeep = feature.getString("mkeep").equals("on");
        boolean massemall = feature.getString("massem").equals("on");

        String tag;
        MultigridLevel mgLevelFeat;
        ArrayList<MultigridLevel> mlevelFeat = new ArrayList<MultigridLevel>();

        // If we have timeadaption or autoremesh, all multigrid levels share the same mesh
        boolean autoRemesh = false;
        boolean timeAdaption = false;
        SolverFeature curSolSeq = (SolverFeature) feature.getContainer().getContainer().getContainer().getContainer();
        for (Iterator<PropFeature> it = curSolSeq.feature().iterator(); it.hasNext();) {
            PropFeature feat = it.next();
            if (feat.getOperationID().equals(SolverOperationNames.Names.AUTOREMESH.getPrimaryName()) && feat.isActive()) {
                autoRemesh = true;
                continue;
            }
            if (feat.getOperationID().equals(SolverOperationNames.Names.TIMEADAPTION.getPrimaryName()) && feat.isActive()) {
                timeAdaption = true;
            }
        }
        for (int x = 0; x < noLevels; x++) {
            // Create the multigrid level

            tag = analysis.mglevel().uniquetag("mgl");
            mgLevelFeat = analysis.mglevel().create(tag);

            // Unlike in addLevels, kept refine levels are not put in levelTags, so they survive
            // removal.
            if ((refine || mkeep) && !autoRemesh) {
                mcaseuse.add(tag);
                if (massemall) {
                    mcaseassem.add(tag);
                }

            } else {
                levelTags.add(tag); // Delete these mlevels in doRemoveMCases()
            }
            // A list of two or more entries comes from addLevels or an earlier coarseorder level;
            // an empty list with ignoreSubList lowers the order by x + 1 while every field allows
            // it.
            if (discretization.size() > 1) {
                // Reuse the discretization of the lowest order level
                mgLevelFeat.set("discretization", discretization.toArray());
            } else if (ignoreSubList && hasCoarsenableLevel(model, analysis, varGrpMap, x + 1, true)) {
                FlStringList discrTmp = new FlStringList();
                fillDiscretization(feature, discrTmp, model, analysis, varGrpMap, x + 1, mgLevelFeat);
                // If there are no more lower order levels, keep this discretization for the remaining levels
                if (!hasCoarsenableLevel(model, analysis, varGrpMap, x + 2, true)) {
                    discretization.addAll(discrTmp.toArray());
                }
            }

            mlevelFeat.add(mgLevelFeat);
        }

        // Walk through all geometries and add one mesh per level
        int level;
        String curTag;

        for (String geomTag : geomUseList) {


            if (model.geom(geomTag).isDeformed() || model.geom(geomTag).isParticle()) {
                continue;
            }

            // curTag holds the mesh that the next generated mesh references, starting from the
            // study's mesh.
            meshTag = analysis.mesh(geomTag);
            curTag = meshTag;

            // If we have a remesh... then we need to recreate the mesh here
            if (autoRemesh) {
                // Generate the mesh right here...
                String orgMeshTag = ((SolverAutoRemesh) SolverAdaptionUtils.findAutoRemesh(curSolSeq).getOperation()).getOrgMesh();
                // Under automatic remeshing the chain starts from a copy of the original mesh with
                // a reference to it, queued for deletion; if no original mesh is reported, the
                // study mesh is used.
                if (orgMeshTag != null) {
                    String meshFeatTag = meshList.uniquetag("mesh");

                    mesh = model.mesh().create(meshFeatTag, model.mesh(meshTag).getGeom().tag());
                    mesh.setMesh(model.mesh(orgMeshTag).getMesh(), 0L);
                    // Reference the original mesh sequence
                    String refTag = mesh.feature().uniquetag(MeshOperationID.ID.REFERENCE.getTagPrefix());
                    mesh.feature().create(refTag, MeshOperationID.ID.REFERENCE.getTypeName()).set("sequence", orgMeshTag);

                    curTag = meshFeatTag;   // Use the first level remesh to have a start
                    tempMeshTags.add(meshFeatTag); // Delete these mesh later...
                }
            } else if (timeAdaption) {
                // Under time adaption the chain starts from the original mesh when one is
                // reported.
                String orgMeshTag = ((SolverTAdaption) SolverAdaptionUtils.findTimeAdaption(curSolSeq).getOperation()).getOrgMesh();
                if (orgMeshTag != null) {
                    // Use the original mesh
                    curTag = orgMeshTag;
                }
            }
            if (curTag == null || "".equals(curTag) || "nomesh".equals(curTag)) {
                continue;
            }

            // With time adaption, no mesh is generated for the last level
            for (level = 0; level < noLevels; level++) {
                meshTag = meshList.uniquetag("mesh");

                // Example: noLevels 2 under time adaption creates one mesh; level 0 gets the
                // original mesh and level 1 the generated one, because levels take curTag, the
                // mesh before this step.
                if (!timeAdaption || (timeAdaption && (level < noLevels - 1))) {
                    // A geometry defined by an imported mesh stops the whole setup with an error.
                    if (model.geom(geomTag).isDefinedByMesh()) {
                        throw new FlException("Multigrid_not_supported_on_imported_mesh");
                    }

                    mesh = model.mesh().create(meshTag, geomTag);

                    // constraing mesh to start from last mesh sequence
                    String refTag = mesh.feature().uniquetag(MeshOperationID.ID.REFERENCE.getTagPrefix());
                    mesh.feature().create(refTag, MeshOperationID.ID.REFERENCE.getTypeName()).set("sequence", curTag); // points toward the last sequence

                    // A remeshed start mesh can carry its own geometry, so each generated mesh
                    // takes that geometry.
                    if (autoRemesh) {
                        model.mesh(meshTag).setGeom(model.mesh(curTag).getGeom());
                    }

                    // Coarsening puts the scale operation inside the reference feature, using the
                    // scale property (default 2.0); refinement adds a separate refine operation
                    // with rmethod.
                    if (!refine) {
                        // Set the coarsening scale
                        String opTag = mesh.feature(refTag).feature().uniquetag(MeshOperationID.ID.SCALE.getTagPrefix());
                        mesh.feature(refTag).feature().create(opTag, MeshOperationID.ID.SCALE.getTypeName()).set("scale", feature.getDouble("scale"));
                    } else {
                        // Refine the mesh
                        String opTag = mesh.feature().uniquetag(MeshOperationID.ID.REFINE.getTagPrefix());
                        mesh.feature().create(opTag, MeshOperationID.ID.REFINE.getTypeName()).set("rmethod", feature.getString("rmethod"));
                    }

                    mesh.run(); // May take some time to generate all the meshes
                }

                // Without refine, level x gets the mesh just generated, or under time adaption the
                // one before it; meshes of levels that are not kept are queued for deletion.
                if (!refine) {
                    mgLevelFeat = mlevelFeat.get(level);
                    if (timeAdaption) {
                        mgLevelFeat.mesh(geomTag, curTag);
                    } else {
                        mgLevelFeat.mesh(geomTag, meshTag);
                    }
                    if (!mkeep) {
                        tempMeshTags.add(meshTag); // Delete these mesh later...
                    }
                } else {
                    // Refined meshes are assigned from the coarsest level upwards
                    mgLevelFeat = mlevelFeat.get(noLevels - level - 1);
                    // Example with noLevels 2 and study mesh M0: step 0 creates M1 and gives level
                    // 1 M0, then step 1 creates M2 and gives level 0 M1, and M2 becomes the study
                    // mesh below.
                    mgLevelFeat.mesh(geomTag, curTag);
                }
                curTag = meshTag;
            }
            // For refinement, the finest generated mesh becomes the study mesh
            if (refine) {
                analysis.mesh(geomTag, curTag);
            }
        }
    }

    /**
     * Gives the lowered-order levels that addLevels recorded in levelTags the study's current
     * mesh, which for refine methods is now the finest generated mesh, then clears levelTags so
     * these levels are not removed.
     */
    private void assignMeshesToLevels(SolverSequence sequence, SolverFeature feature, String studyTag) {
        Model model = sequence.getModel();
        StudyFeature analysis = ModelInternalUtil.getAnalysisFeature(model, studyTag);

        String meshTag;
        for (String geomTag : feature.getStringArray("geomuse")) {
            if (model.geom(geomTag).isDeformed() || model.geom(geomTag).isParticle()) {
                continue;
            }

            meshTag = analysis.mesh(geomTag);
            if (meshTag == null || "".equals(meshTag) || "nomesh".equals(meshTag)) {
                continue;
            }

            for (String tag : this.levelTags) {
                analysis.mglevel(tag).mesh(geomTag, meshTag);
            }
        }
        levelTags.clear();
    }

    /**
     * Removal runs only for gmg with a study and a non-manual method; when applyMCases has
     * switched the method to manual, the generated levels stay.
     */
    @Override
    public void doRemoveMCases(SolverSequence sequence, SolverFeature feature, String studyTag) throws FlException {
        if (feature.getString("prefun").equals("gmg")) {
            try {
                if (!(feature.getString("mcasegen").equals("manual") || studyTag == null)) {
                    this.removeLevelsAndMeshes(sequence, feature, studyTag, feature.getInt("gmglevels"));
                }
            } catch (Throwable ex) {
                throw new FlException("Problem_setting_up_multigrid", ex);
            }
        }
    }

    /**
     * Must run while the temporary levels still exist: their mesh indices are read into
     * levelMeshIndices first for later getProps calls, then the meshes, levels and recorded
     * discretization features are deleted and all three lists are cleared.
     */
    private void removeLevelsAndMeshes(SolverSequence sequence, SolverFeature feature, String studyTag, int levelsRequested) {
        Model model = sequence.getModel();
        StudyFeature analysis = ModelInternalUtil.getAnalysisFeature(model, studyTag);

        // Extract level indexes to be used by sub operation geometric multigrid
        FlIntList meshes = new FlIntList();

        // The fixed leading 0 mirrors the manual path in addGmgProps, so two temporary levels with
        // indices 2 and 3 give [0, 2, 3].
        meshes.add(0);
        for (String tag : this.levelTags) {
            meshes.add(analysis.mglevel(tag).getXmeshIndex());
        }

        this.levelMeshIndices = meshes.toArray();

        // Remove the generated meshes, levels and discretization features
        MeshList meshList = model.mesh();
        for (String tag : this.tempMeshTags) {
            meshList.remove(tag);
        }
        for (String tag : this.levelTags) {
            analysis.mglevel().remove(tag);
        }

        Physics physics;
        PhysicsFeature discFeat;
        // Tags are collected first and removed after the iteration, so the feature list is not
        // changed while it is being iterated.
        ArrayList<String> physFeatToRemove = new ArrayList<String>();
        for (Iterator<Physics> phIt = model.physics().iterator(); phIt.hasNext();) {
            physics = phIt.next();
            physFeatToRemove.clear();
            // Remove discretization
            for (Iterator<PhysicsFeature> phIt2 = physics.feature().iterator(); phIt2.hasNext();) {
                discFeat = phIt2.next();

                if (this.discretizationKeys.contains(physics.tag() + "/" + discFeat.tag())) {
                    physFeatToRemove.add(discFeat.tag());
                }
            }

            for (String featTag : physFeatToRemove) {
                physics.feature().remove(featTag);
            }

        }
        this.tempMeshTags.clear();
        this.levelTags.clear();
        this.discretizationKeys.clear();
    }

    /**
     * Single property definition shared by all SolverMultigrid instances; what it registers
     * depends on the parent of each feature.
     */
    private static class MultigridDefinition extends AbstractSolverProps {

        // Implemented as a singleton.
        private static MultigridDefinition instance = new MultigridDefinition();

        private MultigridDefinition() {
            super("multigrid", "General");
        }

        /** Retrieves the singleton instance.*/
        public static MultigridDefinition getInstance() {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry holder, PropFeature feature) {

            // Geometric multigrid is only available below an iterative solver
            ModelEntity parent = SolverMultigrid.getParent(feature);
            // gmg appears as a prefun choice, and as the default, only under an iterative solver;
            // elsewhere amg is the only choice.
            boolean iterativeMultigrid = SolverMultigrid.isIterativeSolver(feature);
            ChoiceProp2 prefun = null;
            if (iterativeMultigrid) {
                // AMG and GMG nodes
                prefun = new ChoiceProp2("prefun", "Solver",
                        "gmg", new String[]{"gmg", "amg"}, new String[]{"Geometric_multigrid", "Algebraic_multigrid"});
            } else {
                prefun = new ChoiceProp2("prefun", "Solver",
                        "amg", new String[]{"amg"}, new String[]{"Algebraic_multigrid"});
            }

            // if parent is coarse solver, show only termination and iterations
            if (SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
                // A coarse-solver parent gets only the termination selector, fixed to iter.
                prefun.registerProp("amg", SolverProperties.terminationSelector("iter"));
            } else {

                Property terminationIterProp = SolverProperties.iterationsProperty();
                prefun.registerProp("amg", terminationIterProp);
                if (iterativeMultigrid) {
                    prefun.registerProp("gmg", terminationIterProp);
                }
            }

            // amg or gmg
            ChoiceOptions mgcycleOptions = new ChoiceOptions(new String[]{
                        "v", "w", "f"}, new String[]{"V-cycle", "W-cycle", "F-cycle"});
            // The cycle choice is shared by amg and, when offered, gmg.
            ChoiceProp mgcycle = new ChoiceProp("mgcycle", "Multigrid_cycle", "v", mgcycleOptions);
            prefun.registerProp("amg", mgcycle);
            if (iterativeMultigrid) {
                prefun.registerProp("gmg", mgcycle);
            }

            // Maximum levels
            prefun.registerProp("amg", new IntegerProp("mglevels", "Number_of_multigrid_levels", 5, new IntRange(1)));
            prefun.registerProp("amg", new IntegerProp("maxcoarsedof", "Maximum_number_of_DOFs_at_coarsest_level", 5000, new IntRange(1)));


            // Algebraic properties
            Property amgauto = new IntegerProp("amgauto", "Quality_of_multigrid_hierarchy", 3, new IntInterval(1, 10));
            // Quality ranges from 1 to 10 in steps of 1.
            amgauto.annotate().addInfo(new PropAnnotationInfo.RangeInfo(1.0, 10.0, 1.0, true));
            prefun.registerProp("amg", amgauto);

            // The hierarchy properties exist only for gmg under an iterative solver; the default
            // method any lowers orders wherever at least one field allows it.
            if (iterativeMultigrid) {
                // Geometric properties
                // mesh, generation method for the geometry
                ChoiceProp2 mcasegen = new ChoiceProp2("mcasegen", "Hierarchy_generation_method",
                        "any", new String[]{"coarseorder", "all", "any", "coarse", "refineall", "refineany", "refine", "manual"},
                        new String[]{"Coarse_mesh_and_lower_order", "Lower_element_order_first_(all)", "Lower_element_order_first_(any)", "Coarse_mesh",
                            "Lower_element_order_and_refine_(all)", "Lower_element_order_and_refine_(any)", "Refine_mesh", "Manual"});

                // a tags list of levels
                MultigridLevelCheck mcaseuseCheck = new MultigridLevelCheck(feature);
                // The level lists appear only in manual mode; addEventHandlers refreshes the
                // entity lists of their MultigridLevelCheck.
                ReferenceArrayProperty mcaseuse = new ReferenceArrayProperty("mcaseuse", "Use_multigrid_levels",
                        mcaseuseCheck); // These are the levels...
                mcaseuse.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
                mcasegen.registerProp("manual", mcaseuse);

                // a tags list of levels to assemble on
                MultigridLevelCheck mcaseasemCheck = new MultigridLevelCheck(feature);
                ReferenceArrayProperty mcaseassem = new ReferenceArrayProperty("mcaseassem", "Assemble_on_multigrid_levels",
                        mcaseasemCheck); // These are the levels for assembling
                mcaseassem.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
                mcasegen.registerProp("manual", mcaseassem);

                // Number of mesh levels for each type
                IntegerProp gmglevels = new IntegerProp("gmglevels", "Number_of_multigrid_levels", 1, new IntRange(1));
                // One gmglevels property is shared by every generating method, so its value
                // carries over when the method changes.
                mcasegen.registerProp("coarseorder", gmglevels);
                mcasegen.registerProp("all", gmglevels);
                mcasegen.registerProp("any", gmglevels);
                mcasegen.registerProp("coarse", gmglevels);
                mcasegen.registerProp("refineall", gmglevels);
                mcasegen.registerProp("refineany", gmglevels);
                mcasegen.registerProp("refine", gmglevels);

                // Coarsening factor
                DoubleProp geomscale = new DoubleProp("scale", "Mesh_coarsening_factor", 2.0, new DoubleRange(0.0));
                // The coarsening factor applies only to methods that coarsen meshes, and rmethod
                // only to the refine methods.
                mcasegen.registerProp("coarseorder", geomscale);
                mcasegen.registerProp("all", geomscale);
                mcasegen.registerProp("any", geomscale);
                mcasegen.registerProp("coarse", geomscale);

                // Refinement method
                ChoiceOptions rmethodOptions = new ChoiceOptions(new String[]{"longest", "regular"}, new String[]{"Split_longest_side", "Regular_refinement"});
                ChoiceProp rmethod = new ChoiceProp("rmethod", "Refinement_method", "longest", rmethodOptions);
                mcasegen.registerProp("refineall", rmethod);
                mcasegen.registerProp("refineany", rmethod);
                mcasegen.registerProp("refine", rmethod);

                // Geometry list, which geometries to use
                GeomReferenceCheck geomList = new GeomReferenceCheck(feature, feature.getModel().geom(), null, true);
                // geomuse names the geometries that get mesh levels in addLevelsWithMeshes and
                // level meshes in fillDiscretization.
                ReferenceArrayProperty geomuse = new ReferenceArrayProperty("geomuse", "Use_hierarchy_in_geometries",
                        geomList);
                geomuse.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
                mcasegen.registerProp("coarseorder", geomuse);
                mcasegen.registerProp("all", geomuse);
                mcasegen.registerProp("any", geomuse);
                mcasegen.registerProp("coarse", geomuse);
                mcasegen.registerProp("refineall", geomuse);
                mcasegen.registerProp("refineany", geomuse);
                mcasegen.registerProp("refine", geomuse);

                // Make assembly on all meshes
                BooleanProp massem = new BooleanProp("massem", "Assemble_on_all_levels", true);
                mcasegen.registerProp("coarseorder", massem);
                mcasegen.registerProp("all", massem);
                mcasegen.registerProp("any", massem);
                mcasegen.registerProp("coarse", massem);
                mcasegen.registerProp("refineall", massem);
                mcasegen.registerProp("refineany", massem);
                mcasegen.registerProp("refine", massem);

                // Keep generated meshes
                BooleanProp mkeep = new BooleanProp("mkeep", "Keep_generated_multigrid_levels", false);
                // mkeep is offered only for the non-refine generating methods, because the refine
                // methods always switch to manual in applyMCases.
                mcasegen.registerProp("coarseorder", mkeep);
                mcasegen.registerProp("all", mkeep);
                mcasegen.registerProp("any", mkeep);
                mcasegen.registerProp("coarse", mkeep);

                prefun.registerProp("gmg", mcasegen);

            }
            // The whole tree of dependent choices hangs under prefun.
            holder.registerProp(prefun);

        }

        /**
         * Registers the error factor, the termination criterion (skipped for a coarse-solver
         * parent) and the seven algebraic tuning properties, each with a OneToOneEffect on the
         * feature; addPrefunProps decides from their active flags which tuning properties are
         * sent.
         */
        @Override
        public void addExtraProps(PropertyRegistry holder, PropFeature feature) {
            holder.registerProp(SolverProperties.errorFactorProperty(1.0));

            // Do not add terminiation criterias if parent is coarse solver!! 
            ModelEntity parent = SolverMultigrid.getParent(feature);
            if (!SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
                holder.registerProp(SolverProperties.terminationProperty("iter"));
            }

            // Attach extra properties directly
            holder.registerProp(new DoubleProp("negcoupl", "Strong_negative_couplings_coefficient", 0.25, new DoubleInterval(0.0, true, 1.0, true)), new OneToOneEffect(feature));
            holder.registerProp(new DoubleProp("enrich", "Fraction_of_enrichment", 0.0, new DoubleBounds(0.0, 1.0)), new OneToOneEffect(feature));

            holder.registerProp(new ChoiceProp("coarsening", "Aggressive_coarsening", "brutal", new ChoiceOptions(
                    new String[]{"standard", "aggressive", "brutal"}, new String[]{"Standard", "Aggressive", "Brutal"})), new OneToOneEffect(feature));
            holder.registerProp(new DoubleProp("poscoupl", "Strong_positive_couplings_coefficient", 1.0, new DoubleInterval(0.0, true, 1.0, true)), new OneToOneEffect(feature));

            holder.registerProp(new ChoiceProp("interpolation", "Interpolation_type", "standard", new ChoiceOptions(
                    new String[]{"direct", "standard"}, new String[]{"Direct", "Standard"})), new OneToOneEffect(feature));
            holder.registerProp(new ChoiceProp("jacinterp", "Jacobi_interpolation", "off", new ChoiceOptions(
                    new String[]{"off", "partial", "partial2", "full"},
                    new String[]{"Off", "One_partial_step", "Two_partial_steps", "Full_step"})), new OneToOneEffect(feature));
            holder.registerProp(new DoubleProp("truncinterp", "Truncation_coefficient", 0.2, new DoubleInterval(0.0, false, 1.0, true)), new OneToOneEffect(feature));

        }
    }
}
