/*
 * Runs a time-dependent solve in intervals and rebuilds the mesh whenever a mesh-quality stop
 * condition fires, so a deforming geometry keeps a usable mesh. Four shared property groups hold
 * the settings: the geometry to remesh, the quality expression and limit, the restart step and
 * initialization, and the output solution and meshes. solveRemesh drives a loop. It runs the
 * assembled solver, builds a deformed geometry from the latest solution, meshes it, extends the
 * save point, maps the solution onto the new mesh and continues from the last time reached. Each
 * interval's solution and mesh are stored in a separate adaptation solution sequence.
 * restoreAfterFailure puts the study mesh list and that sequence back in order before any error is
 * rethrown.
 */
package com.zentaria.solver.solution;

import com.zentaria.geommesh.geom.GeomListSupplier;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.automodeling.SolverOperationNames;
import com.zentaria.model.internal.FEATURE_STATUS;
import com.zentaria.model.internal.GeomFeature;
import com.zentaria.model.internal.GeomList;
import com.zentaria.model.internal.GeomObject;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.MESH_TYPES;
import com.zentaria.model.internal.MeshSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.ModelNode;
import com.zentaria.model.internal.ModelNodeList;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SOLVER_MODE;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.operations.ISolverOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.util.DeformedConfigUtil;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativeExpressions;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.NativeSession;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.MinConstraint;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropConstraints;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.QuantityProp;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.UnitConstraint;
import com.zentaria.nativeutil.runnable.ComputeMonitor;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.SolSeqDescriptor;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.resources.EdimInfo;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.CollectionUtils;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringSplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;

public class SolverAutoRemesh extends SolverStandardAttributeNode {
	/**
	 * Mesh tag that sat in the study's mesh slot for the remeshed geometry when solveRemesh
	 * started; the slot is set back to it on normal exit and in restoreAfterFailure.
	 */
	private String orgMesh = null;
	
	/**
	 * Single shared group holding the reference to the geometry that gets remeshed.
	 */
	private static class GeneralProps extends AbstractSolverProps {
		
		private static GeneralProps instance = new GeneralProps();
		
		protected GeneralProps() {
			super("general", "General");
		}
		
		public static GeneralProps getInstance() {
			return instance;
		}
		
		@Override
		public void addProps(PropertyRegistry reg, PropFeature feature) {
			// The geometry reference is shown only under the condition built by createControlCheck
			// for this feature.
			PropAnnotationInfo.Condition condition = createControlCheck(feature);
	    	ReferenceProperty prop = new ReferenceProperty("autoremeshgeom", "Remesh_in_geometry", new GeomListSupplier(feature, feature.getModel().geom(), null, null));
	    	SolverProperties.applyVisibilityCondition(prop, condition);
			reg.registerProp(prop);
		}
		
	}
	
	/**
	 * Shared group for the stop condition: a quality expression and the minimal value it may
	 * reach.
	 */
	private static class MeshProps extends AbstractSolverProps {
		
		private static MeshProps instance = new MeshProps();
		
		protected MeshProps() {
			super("mesh", "Mesh");
		}
		
		public static MeshProps getInstance() {
			return instance;
		}
		
		public boolean isOneCol() {
			return true;
		}
		
		@Override
		public void addProps(PropertyRegistry reg, PropFeature feature) {
			Property prop;
			
			// Default expression; postCreateInit replaces it with a scalar variable ending in
			// ".minqual" when the model has one.
			prop = new ChoiceProp("stopexpr", "Mesh_quality_expression", "mod1.ale.minqual");
			reg.registerProp(prop);
			prop.annotate().add(new EdimInfo(-1));
			
			// Kept as a string, not a number, because getProps resolves it as an expression before
			// joining it to stopexpr.
			prop = new ChoiceProp("stopval", "Minimal_mesh_quality", "0.2");
			reg.registerProp(prop);
			
		}
		
	}
	
	/**
	 * Shared group for how the solver restarts after each remesh.
	 */
	private static class RestartProps extends AbstractSolverProps {
		
		private static RestartProps instance = new RestartProps();
		
		protected RestartProps() {
			super("restart", "Remesh");
		}
		
		public static RestartProps getInstance() {
			return instance;
		}
		
		@Override
		public void addProps(PropertyRegistry reg, PropFeature feature) {
			Property qp;
			BooleanProp bp;
			IUnitConverter unitConverter = reg.getUnitConverter();
			// The restart step must be non-negative and carry a time unit.
			PropConstraints ms = new PropConstraints();
			ms.add(new MinConstraint(0.0));

			ms.add(new UnitConstraint(PhysicalQuantityID.TIME.dimension(),
					unitConverter, feature));
			qp = new QuantityProp("initialstepremesh", "Initial_step", 1e-3, ms);

			// The flag's name is built from the quantity's name, giving "initialstepremeshactive",
			// the key that getProps, applyStepSettings and rollbackRemesh read.
			bp = new BooleanProp(new StringBuilder().append(qp.getName())
					.append("active").toString(), "Initial_step", false);

			reg.registerProp(qp);
			reg.registerProp(bp);

			// solveRemesh maps these keys to 0, 1 and 2 by their position in this list, so their
			// order matters.
			ChoiceOptions bt = new ChoiceOptions(new String[] { "off", "on",
					"bweuler" }, new String[] { "Off", "On", "Backward_Euler" });
			reg.registerProp(new ChoiceProp("consistentremesh",
					"Consistent_initialization", "off", bt));
		}
	}
	
	/**
	 * Shared, read-only output group that solveRemesh and getAdaptionSol fill in.
	 */
	public static class OutputProps extends AbstractSolverProps {
		
		private static OutputProps instance = new OutputProps();
		
		private OutputProps() {
			super("output", "Output");
		}
		
		public static OutputProps getInstance() {
			return instance;
		}
		
		@Override
		public void addProps(PropertyRegistry reg, PropFeature feature) {
			// Read-only choice of the solution sequence that collects all intervals;
			// getAdaptionSol sets it when it creates that sequence.
			PropertyHandle handle =
					SolverProperties.solutionGroup(feature, "tadapsol",
							feature.getModel().sol(), "none", "None", null, null);
			handle.annotate().setWidgetType(IAnnotation.WidgetType.COMBO_BOX);
			handle.annotate().add(new SolSeqDescriptor(feature, "tadapsol"));
			handle.annotate().setReadOnly();
			reg.registerProp(handle);
			
			// List of generated mesh tags; the single "None" entry marks that no remesh has
			// happened yet, and solveRemesh replaces it with the first new tag.
			StringArrayProp p = new StringArrayProp("tadapmesh", "Meshes", new String[] { "None" });
			p.annotate().setWidgetType(IAnnotation.WidgetType.LIST);
			p.annotate().setReadOnly();
			reg.registerProp(p);
		}
	}

	@Override
	public void postCreateInit(SolverSequence parent, SolverFeature feature) {
		// Points stopexpr at a quality variable the physics defines, resolved to a full name
		// within this feature's scope.
		super.postCreateInit(parent, feature);

		IVariableData vd = feature.getModel().physics().getVarData();
		String[] allScalar = vd.getAllScalarVariables();
		String str = feature.getString("stopexpr");
		// Later matches overwrite earlier ones, so the last scalar ending in ".minqual" wins; with
		// no match the stored expression is kept.
		for (String s : allScalar) {
			if (s.endsWith(".minqual"))
				str = s;
		}
		str = vd.replaceWithCompleteNames(str, feature.scopeDot());
		// When scope resolution still gives no "root." prefix and the model has exactly one model
		// node, the name is resolved again in that node's scope.
		if (!str.startsWith("root.") && feature.getModel().modelNode().size() == 1) {
			ModelNodeList nodes = feature.getModel().modelNode();
			str = vd.replaceWithCompleteNames(str, ((ModelNode) nodes.get(nodes.tags()[0])).scopeDot());
		}
		// The root prefix is stripped before conversion, so the stored value is relative to the
		// model root.
		feature.set("stopexpr", NativeExpressions.convert(vd.checkRemoveRoot(str), feature.getConverter(), new boolean[] { true }));

	}
	
	@Override
	public void addEventHandlers(ModelEventManager eventManager, SolverSequence parent, SolverFeature feature) {
		super.addEventHandlers(eventManager, parent, feature);
		// Any property change on this feature raises the solver control sync event, so changes to
		// the remesh settings propagate.
		eventManager.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.ANYPROPERTY, feature, SolverControlSync.getInstance().getEvent()
				.toString(), false);
	}
	
	
	/**
	 * Registers the four shared property groups in display order: general, mesh, restart, output.
	 */
	public SolverAutoRemesh(String tag) {
		super(tag, new AbstractSolverProps[] { GeneralProps.getInstance(),
				MeshProps.getInstance(), RestartProps.getInstance(),
				OutputProps.getInstance() });
	}
	
	@Override
	public void getProps(SolverRunState runState) {
		// Fills solver arguments only when a remesh geometry is set. Before filling them, stale
		// adaptation output is cleared through getAdaptionSol and getAdaptionMesh.
		NativePropBuilder props = runState.getSecondaryResult();
		ArrayList<String> propNames = new ArrayList<String>();
		propNames.add("tadapsol");
		propNames.add("tadapmesh");
		propNames.add("autoremeshgeom");
		propNames.add("initmethod");
		propNames.add("initsol");
		propNames.add("consistent");
		propNames.add("initialstep");
		propNames.add("stopcond");
		propNames.add("stopcondwarn");
		propNames.add("stopexpr");
		propNames.add("stopval");

		propNames.add("initialstepremesh");
		propNames.add("initialstepremeshactive");
		propNames.add("consistentremesh");
		
		if (feature.getString("autoremeshgeom") != null) {
			getAdaptionSol(sequence, feature);
			getAdaptionMesh(sequence, feature);
			
			GeomSequence geomRemesh = (GeomSequence)feature.getReference("autoremeshgeom");
			int geomnum = geomRemesh.getXmeshIndex();
			// Index of the remesh geometry in the native xmesh, passed to the solver as "geomnum".
			props.putInt("geomnum", geomnum);
			propSet.toProp(props, propNames);
			
			NativePropBuilder ana_args = runState.getPrimaryResult();
			String stopexpr = feature.getString("stopexpr");
			IVariableData vd = feature.getModel().physics().getVarData();
			stopexpr = vd.replaceWithCompleteNames(stopexpr, feature.scopeDot());
			// stopexpr and stopval get the same resolution as in postCreateInit: feature scope
			// first, then the single model node's scope, then root removal.
			if (!stopexpr.startsWith("root.") && feature.getModel().modelNode().size() == 1) {
				ModelNodeList nodes = feature.getModel().modelNode();
				stopexpr = vd.replaceWithCompleteNames(stopexpr, ((ModelNode) nodes.get(nodes.tags()[0])).scopeDot());
			}
			stopexpr = vd.checkRemoveRoot(stopexpr);
			
			String stopcond = feature.getString("stopval");
			stopcond = vd.replaceWithCompleteNames(stopcond, feature.scopeDot());
			if (!stopcond.startsWith("root.") && feature.getModel().modelNode().size() == 1) {
				ModelNodeList nodes = feature.getModel().modelNode();
				stopcond = vd.replaceWithCompleteNames(stopcond, ((ModelNode) nodes.get(nodes.tags()[0])).scopeDot());
			}
			stopcond = vd.checkRemoveRoot(stopcond);
			
			// The solver stops when this difference changes sign; e.g. stopexpr "mod1.ale.minqual"
			// and stopval "0.2", if resolution leaves them unchanged, give "mod1.ale.minqual-0.2".
			ana_args.putString("stopcond", stopexpr + "-" + stopcond);
			// Warnings for the stop condition are switched off before toProp writes the listed
			// properties.
			ana_args.setInt("stopcondwarn", 0);
			propSet.toProp(ana_args, propNames);
		}
	}
	
	/**
	 * Returns the sequence referenced by tadapsol. It creates one when the reference is empty;
	 * otherwise it clears it along with the geometries a previous run generated.
	 */
	public SolverSequence getAdaptionSol(SolverSequence parent, SolverFeature feature) {
		SolverSequence adaptSol = (SolverSequence)feature.getReference("tadapsol");
		Model model = feature.getModel();
		 if (adaptSol == null) {
			String tag = model.sol().uniquetag("sol");
			adaptSol = model.sol().create(tag);
			adaptSol.setSolType(SOLSEQ_TYPES.SEQUENCE);
			// The generated name is the localized description plus whatever follows the default
			// name prefix in the created sequence's name.
			adaptSol.name(FlLocale.getString(getDescription(), true) + adaptSol.name().replaceFirst(FlLocale.getString(adaptSol.getDefaultName(), true),""));
			if (parent.getStudy() != null) {
				adaptSol.study(parent.study());
			}
			// Storing the tag makes the next call reuse this sequence instead of creating another.
			feature.set("tadapsol", tag);
		}
		else {
			adaptSol.clearSolution();
			
			// A geometry counts as generated if it is deformed with no meshes, or if its first
			// mesh is one listed in tadapmesh; it is removed together with all its meshes.
			String[] meshes = feature.getStringArray("tadapmesh");
			GeomList geoms = model.geom();
			String[] allGeoms = geoms.tags();
			// Iterates over a snapshot of the tags, so removing geometries inside the loop does
			// not disturb the iteration.
			for (String geom : allGeoms) {
				if ((model.geom(geom).meshes().length == 0 && model.geom(geom).isDeformed()) ||
					(model.geom(geom).meshes().length > 0 && 
					StringSplitter.contains(meshes, model.geom(geom).meshes()[0]))) {
				
					String[] allMeshes = model.geom(geom).meshes();
					for (String mesh : allMeshes) {
						model.mesh().remove(mesh);
					}
					geoms.remove(geom);
				}
			}
		}
		
		return adaptSol;
	}

	/**
	 * Removes every mesh listed in tadapmesh and resets the list to its single "None" marker.
	 */
	public void getAdaptionMesh(SolverSequence parent, SolverFeature feature) {
		
		String[] meshes = feature.getStringArray("tadapmesh");
		for (String tag : meshes) {
			feature.getModel().mesh().remove(tag);
		}
		feature.set("tadapmesh", "None");
	}
	
	public String getOrgMesh() {
		return orgMesh;
	}

	public String getDescription() {
		return "Automatic_remeshing";
	}

	/**
	 * Uses the time view when this feature sits in the feature list of a time-dependent solver
	 * feature.
	 */
	@Override
	public void addInit(SolverSequence parent, PropFeature feature) {
		PrimitiveModelEntity parent2 = ((SolverFeatureList)feature.getContainer()).getContainer();
		if (parent2 instanceof SolverFeature && ((SolverFeature)parent2).getOperation() instanceof SolverTime) {
			setViewID("time");
		}
		
	}

	@Override
	protected boolean hasResultMCase(SolverSequence parent, SolverFeature feature) {
		return false;
	}

	/**
	 * Drives the interval loop. out holds the remesh settings, feature is the enclosing time
	 * solver feature and parent its solution sequence. sp and xmeshn hold the current save point
	 * and native mesh, which are swapped as meshes change.
	 */
	public void solveRemesh(SolverSequence parent, SolverFeature out, SolverFeature feature, SolverRunState runStateSol,
			SolverRunState runState, SavePoint sp, XMeshNative xmeshn) {

		double[] tlistFull = feature.getDoubleArray("tlist");
		double[] tlistSol = tlistFull;
		// Nothing is solved for an empty or missing output time list, nor for one whose first and
		// last times coincide; a nonzero range also guarantees at least two entries, which
		// tlistFull[1] below relies on.
		if (tlistFull == null || tlistFull.length == 0)
			return;
		double tlistRange = tlistFull[tlistFull.length - 1] - tlistFull[0];
		if (tlistRange == 0)
			return;
		double[] prevTList = null;
		// Holds the start time of an earlier interval; it is reused as the restart point when a
		// remesh must be rolled back.
		double[] tlist = new double[] { tlistFull[0] };
		String consistent = out.getString("consistentremesh");
		// Gives 0, 1 or 2 for off, on or bweuler, and -1 for anything else, in which case
		// applyStepSettings leaves "consistent" alone.
		int consistentI = StringSplitter.indexOf(new String[] { "off", "on",
				"bweuler" }, consistent);

		// Snapshot of the initial primary arguments; every pass starts from a copy of it.
		NativeArgs params = runState.getPrimaryResult();
		String nodeTag = parent.getTag();
		Solution userDefined = null;
		boolean hasUserDefined = false;
		// A user-given solution "u" is kept and replaced by each mapped solution, so each interval
		// sees the current one.
		runState.getPrimaryResult().resolve("u", false);
		if (runState.getPrimaryResult().hasSolution("u")) {
			userDefined = runState.getPrimaryResult().getSolution("u");
			hasUserDefined = true;
		}
		
		GeomSequence currGeom = (GeomSequence)out.getReference("autoremeshgeom");
		StudyFeature study = ModelInternalUtil.getAnalysisFeature(out.getModel(), runState.getLabel());
		String[] oldMeshes = study.getStringArray("mesh");
		// The study's mesh list pairs a geometry tag with the mesh that follows it, so the mesh
		// slot is one past the geometry; e.g. {"geom1","mesh1"} gives meshNum 1 and orgMesh
		// "mesh1".
		int meshNum = StringSplitter.indicesOf(oldMeshes, currGeom.getTag())[0] + 1;
		orgMesh = oldMeshes[meshNum];

		Xmesh xmesh = sp.getXmesh().getXmesh();
		Xmesh newXmesh = null;
		Solution sol = parent.getSolution();
		buildSolutionParams(sol, xmesh);

		// The adaptation solution collects the solutions of all time intervals
		SolverSequence solSeq = (SolverSequence) out.getReference("tadapsol");
		solSeq.setSolverMode(SOLVER_MODE.RUNNING);
		attachSolution(solSeq, feature, parent.getSolution());
		SolutionNative adaptSolNative = solSeq.getSolutionnative();
		// Reuses the adaptation sequence's save point tag if it has one, otherwise asks the model
		// for a unique tag.
		String spTag = solSeq.getSavePoint() == null ? solSeq.getModel().getUniqueSavePointTag()
				: solSeq.getSavePoint().getTag();
		SavePoint adaptSp = solSeq.getModel().createSavePoint(spTag, sp.getStudy(), sp.isSplitComplex(), solSeq);
		Model savedModel = adaptSp.getSavedModel();
		adaptSolNative.addSolution(parent.getSolution());
		// The first stored mesh entry is a copy of the native mesh, re-pointed on the next line to
		// the current xmesh.
		adaptSp.addXmeshNative(sp.getXmesh().copy(), oldMeshes);
		adaptSp.getXmeshnativeGen().get(0).setXmesh(xmesh);

		SolutionNative selSolUser = parent.getSolutionnative();
		String[] tempMeshes = oldMeshes.clone();
		String meshName = orgMesh;
		String undefGeomTag = currGeom.getTag();
		String remeshName = currGeom.getTag();
		double initialStep = 0.0;
		boolean restarted = false;
		boolean remesh = false;
		boolean monitorStarted = false;
		boolean done = false;
		boolean first = true;
		int interval = 0;
		int stepInfoTotal = 0;
		int stepInfo = 0;
	
		// Runs until the final time is reached, or until the node's solution disappears.
		while (!done && sp.getModel().sol(nodeTag).getSolution() != null) {
			// The step count of the previous pass is kept, so a rollback can subtract both
			// discarded intervals from the running total.
			int prevStepInfo = stepInfo;
			stepInfo = 0;
			if (runState.getSecondaryResult().has("stepinfo")) {
				stepInfo = runState.getSecondaryResult().getInt("stepinfo");
				stepInfoTotal += stepInfo;
			}
			
			runState.setSecondaryResult(new NativeArgs());
			runState.setPrimaryResult(new NativeArgs(params));
			boolean wasRestarted;
			// wasRestarted records whether this pass follows a rollback, while restarted is
			// cleared for the pass itself; both are checked after the run to refuse a second
			// rollback in a row.
			if (restarted) {
				wasRestarted = true;
				restarted = false;
			} else {
				wasRestarted = false;
			}
			// A stop condition on the very first interval leaves no earlier mesh to return to, so
			// the run fails.
			if (remesh && first) {
				restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn, true,
						adaptSp, adaptSolNative, solSeq);
				throw new FlException("Requested_mesh_quality_could_not_be_achieved");
			}
			if (remesh) {
				// Go back to the previous mesh and restart from its last solution
				sol = rollbackRemesh(out, runState, sp, xmeshn, tlistFull, oldMeshes, meshNum, adaptSolNative, adaptSp,
						meshName, remeshName, nodeTag, savedModel, study, feature);
				// Cycling the mode through running to done marks the adaptation sequence finished
				// before the save point is extended again.
				solSeq.setSolverMode(SOLVER_MODE.RUNNING);
				solSeq.setSolverMode(SOLVER_MODE.DONE);
				try {
					sp = extendMesh(sp, out, study, runState, oldMeshes, sp.getTag(), nodeTag, meshNum);
				} catch (FlException ex) {
					finishStudyStep(out, runState, nodeTag);
					restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn,
							monitorStarted, adaptSp, adaptSolNative, solSeq);
					throw ex;
				}
				xmesh = sp.getXmesh().getXmesh();
				if (hasUserDefined) {
					userDefined = sol;
				}
				selSolUser.setSolution(sol);
				prevTList = tlist;
				tlistSol = mergeTlist(prevTList, tlistFull);
				tempMeshes = oldMeshes.clone();
				restarted = true;
				remesh = false;
				// The discarded interval is not counted, so the interval number shown and the step
				// total stay in step with the stored solutions.
				interval--;
				stepInfoTotal -= stepInfo + prevStepInfo;
			}
			runState.getPrimaryResult().setInt("stepinfo", stepInfoTotal);
			SolverBase.saveRecovery(runStateSol, runState, feature, parent);
			runState.getPrimaryResult().evaluate("tsteps");
			// With manual steps a rollback cannot shrink the step, so a stop condition after a
			// remesh is treated as failure below.
			boolean manualSteps = runState.getPrimaryResult().getString("tsteps").equals("manual");
			setInitialState(runState, sol, tlistSol);
			// Restart step and consistency settings apply only from the second interval on, not
			// right after a rollback (which set its own steps), and not with manual stepping.
			if (!first && !restarted && !manualSteps) {
				applyStepSettings(runState, out, consistentI, initialStep);
			}
			if (hasUserDefined) {
				setUserSolution(runState, userDefined);
			}
			MatrixAssemblerBase op = ((SolverBase) feature.getOperation()).createAssembler(xmesh, runState.getPrimaryResult(), runState.getSecondaryResult());
			// Continues from a solution the run state already holds; otherwise the assembler
			// starts from its own initial state.
			if (runState.getSolution() != null) {
				sol = runState.getSolution();
				op.restore(sol);
			}
			else {
				op.initialize();
			}
			attachSolution(parent, feature, op.getSolution());
			// The first interval replaces the seed entry of the adaptation solution. Later
			// intervals append both solution and mesh entries, while a restart appends only a
			// solution, since rollbackRemesh dropped two solution entries but only one mesh entry.
			if (restarted) {
				adaptSolNative.addSolution(parent.getSolution());
			}
			else if (first) {
				adaptSolNative.setSolution(parent.getSolution());
			}
			else {
				adaptSolNative.addSolution(parent.getSolution());
				adaptSp.addXmeshNative(sp.getXmesh(), oldMeshes);
			}
		
			// Errors that occur before the run starts still restore the study and adaptation state
			// before being rethrown.
			try {
				registerPlotWhileSolvingCallback(parent, feature);
			} catch (FlException ex) {
				finishStudyStep(out, runState, nodeTag);
				restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn,
						monitorStarted, adaptSp, adaptSolNative, solSeq);
				throw ex;
			}

			SolverAnalysis.updateProbes(out.getModel(), solSeq.tag());

			monitorStarted = false;
			boolean cancelled = false;
			try {
				FlStringList list = new FlStringList();
				if (restarted) {
					list.add("Restarted_computation");
				}
				list.add(new StringBuilder().append("Time_interval_X#")
						.append(interval + 1).toString());

				// Progress shown for this interval runs from the fraction of the full range
				// already covered; e.g. range 0 to 10 with the previous interval ending at 4 gives
				// 0.4 and a remaining 0.6.
				double outsider = 0;
				double nextTol = 1;
				if (prevTList != null) {
					int len = prevTList.length;
					if (len > 0) {
						outsider = (prevTList[len - 1] - tlistFull[0])
								/ tlistRange;
						nextTol = Math.abs(1 - outsider);
					}
				}
				ComputeMonitor.begin("Automatic_remeshing", Math
						.abs(outsider), nextTol, list.toArray(), "");
				monitorStarted = true;
				op.run();
			} catch (FlException ex) {
				// Only a stop condition met at the start values is accepted, and it requests a
				// rollback; any other solver error ends the run after restoring state.
				if (!ex.getMessage().equals(
						"Stop_condition_fulfilled_for_initial_values")) {
					restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn,
							monitorStarted, adaptSp, adaptSolNative, solSeq);
					throw ex;
				}
				remesh = true;
			} finally {
				// Any exception thrown in this finally block replaces an exception already in
				// flight from the try block.
				NativeSession.getInstance().reset();
				if (monitorStarted) {
					cancelled = ComputeMonitor.isStopped();
					if (ComputeMonitor.isCanceled()) {
						restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp,
								xmeshn, monitorStarted, adaptSp, adaptSolNative, solSeq);
						throw new FlException("Canceled_computation");
					}
				}
				NativeArgs info = runState.getSecondaryResult();
				// A run that stopped and was flagged as interrupted counts as a user cancel, not
				// as an error.
				if (!cancelled && info != null
						&& info.has("stop") && info.has("interrupted")) {

					cancelled = info.getInt("stop") == 1
							&& info.getInt("interrupted") == 1;
				}
				// Any other stop with messages becomes an error: the first message builds the
				// exception and the rest are appended. The partial solution is kept before state
				// is restored.
				if (!cancelled && info != null
						&& info.has("stop") && info.getInt("stop") > 0
						&& info.has("msg")) {

					String[] msg = info.getStringArray("msg");
					if (msg.length > 0) {
						if (monitorStarted) {
							ComputeMonitor.end();
						}
						FlException exc = new FlException(msg[0]);
						for (int i = 1; i < msg.length; ++i) {
							exc.appendMessage(msg[i]);
						}
						runState.setError(addError(out, exc));
						selSolUser.setSolution(op.getSolution());
						restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp,
								xmeshn, monitorStarted, adaptSp, adaptSolNative, solSeq);
						throw runState.getError();
					}
				}
			}

			// The start time of the previous interval is remembered before prevTList moves on to
			// this interval's times.
			if (prevTList != null && prevTList.length > 0) {
				tlist = new double[] { prevTList[0] };
			}
			prevTList = parent.getSolution().getTimes();

			if (prevTList != null && prevTList.length > 0) {
				// Done when the last time reached is within a relative 1e-14 of the end of the
				// full range.
				done = Math.abs(1 - (prevTList[prevTList.length - 1] - tlistFull[0])
						/ tlistRange) < 1e-14;
				tlistSol = mergeTlist(prevTList, tlistFull);
				// An interval whose merged list starts at its own first time made no progress,
				// which also asks for a rollback; an interval with no times does as well.
				remesh = remesh || Math.abs(tlistSol[0] - prevTList[0]) < 1e-14 * tlistRange;
			} else {
				remesh = true;
			}

			// A second stop right after a rollback, or any stop with manual steps, cannot be
			// handled by going back again.
			if (remesh && (restarted || wasRestarted || manualSteps)) {
				restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn, true,
						adaptSp, adaptSolNative, solSeq);
				throw new FlException(
						"Requested_mesh_quality_could_not_be_achieved");
			}
			// The rollback itself runs at the top of the next pass.
			if (remesh) {
				if (monitorStarted)
					ComputeMonitor.end();
				continue;
			}
			// Retrieve the computed result as a whole
			((SolverBase) feature.getOperation()).setSolution(op.getSolution());
			((SolverBase) feature.getOperation()).setXmesh(xmesh);

			if (!done)
			{
				// The next interval starts with the last step the solver used, capped at the first
				// spacing of the output times.
				if (runState.getSecondaryResult().has("timestep") && !manualSteps)
					initialStep = Math.min(runState.getSecondaryResult().getDouble("timestep"), tlistFull[1] - tlistFull[0]);
				replaceXmeshNative(xmesh, oldMeshes, sp, xmeshn);
				// Fresh tags for the deformed geometry and its mesh; rollbackRemesh removes them
				// by these names if the next interval fails.
				remeshName = out.getModel().geom().uniquetag("autodeform");
				meshName = out.getModel().mesh().uniquetag("mesh");
				try {
					createDeformedConfiguration(remeshName, meshName, sp, parent, currGeom, orgMesh);
				} catch (FlException ex) {
					restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn,
							monitorStarted, adaptSp, adaptSolNative, solSeq);
					throw ex;
				}
			}
			String[] tAdapMesh = out.getStringArray("tadapmesh");
			Model model = out.getModel();

			// Copy the deformed geometry into the saved model of the adaptation solution
			if (!StringSplitter.contains(savedModel.geom().tags(), remeshName)) {
				// Unless remeshName is already known there, the saved model gets a matching
				// deformed geometry whose features and imported geometry are copies from the live
				// model.
				GeomSequence nextGeomR = DeformedConfigUtil.createDeformedGeom(savedModel, currGeom.getSdim(), remeshName);
				nextGeomR.setUndefGeom(savedModel.geom(undefGeomTag));
				nextGeomR.axisymmetric(model.geom(remeshName).isAxisymmetric());
				nextGeomR.setUnits(model.geom(remeshName).getLengthUnit(), model.geom(remeshName).getAngularUnit());
			    nextGeomR.setRepairtol(model.geom(remeshName).getRepairtol());

				for (Iterator i = model.geom(remeshName).getFeature().iterator(); i.hasNext();) {
					GeomFeature origGeomFeat = (GeomFeature) i.next();
					GeomFeature geomFeat = nextGeomR.feature().create(origGeomFeat.getTag(), origGeomFeat.getType());
					// The copied features point at this solution sequence, the same one the live
					// geometry was built from.
					geomFeat.set("solution", parent.getTag());
					
					EList<GeomObject> importedGeom = geomFeat.getImportedGeom();
					importedGeom.clear();
					for (Iterator<GeomObject> j = origGeomFeat.getImportedGeom().iterator(); j.hasNext();) {
						GeomObject origGeom = j.next();
						GeomObject addGeom = nextGeomR.createFreeGeomObject("geomfrommesh");
						addGeom.setGeom(origGeom.getGeom().copy());
						importedGeom.add(addGeom);
						nextGeomR.setGeom(addGeom.getGeom().copy());
					}
					// Marking each copied feature built and running the sequence stands in for
					// importing again from the solution.
					geomFeat.setBuildStatus(FEATURE_STATUS.BUILT);
					nextGeomR.setLastBuiltFeature(geomFeat);
					nextGeomR.run();
					nextGeomR.setXmeshIndex(nextGeomR.getUndefGeom().getXmeshIndex());
				}
			}

			// Mesh the deformed geometry and map the solution onto the new mesh
			if (!done)
			{
				oldMeshes[meshNum] = meshName;
				// The first new mesh takes the place of the "None" marker, and later ones are
				// appended.
				if (StringSplitter.contains(tAdapMesh, "None")) {
					tAdapMesh[0] = meshName;
				}
				else {
					tAdapMesh = StringSplitter.insert(tAdapMesh, meshName, tAdapMesh.length);
				}
				out.set("tadapmesh", tAdapMesh);
				try {
					model.mesh(meshName).run();
				} catch (FlException ex) {
					restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn,
							monitorStarted, adaptSp, adaptSolNative, solSeq);
					throw ex;
				}

				Mesh newMesh = model.mesh(meshName).getMesh();
			    // The saved model gets its own mesh sequence holding the generated mesh, added
			    // only once per tag.
			    if (!StringSplitter.contains(savedModel.mesh().tags(), meshName)) {
					savedModel.mesh().create(meshName, remeshName);
					savedModel.mesh(meshName).setMesh(newMesh, 0L);
				}
				// Mapping arguments are built from the current solution on the old xmesh before
				// the save point is extended.
				NativeArgs mphOldParamsCopy = buildSolutionParams(parent.getSolution(), xmesh);

				try {
					String[] adaptMeshes = out.getStringArray("tadapmesh");
					// The most recently added mesh is marked as adapted and put into the study's
					// mesh slot for the save point extension.
					MeshSequence adaptedMesh = out.getModel().mesh(adaptMeshes[adaptMeshes.length - 1]);
					adaptedMesh.initialize(newMesh, MESH_TYPES.ADAPTED);
					oldMeshes[meshNum] = adaptedMesh.getTag();
					sp = extendMesh(sp, out, study, runState, oldMeshes, sp.getTag(), nodeTag, meshNum);
				} catch (FlException ex) {
					finishStudyStep(out, runState, nodeTag);
					restoreAfterFailure(parent, selSolUser, xmesh, tempMeshes, meshNum, orgMesh, study, sp, xmeshn,
							monitorStarted, adaptSp, adaptSolNative, solSeq);
					throw ex;
				}

				newXmesh = sp.getXmesh().getXmesh();
				// The old solution is mapped onto the new xmesh, and the result becomes the
				// starting solution of the next interval.
				SolverAdaptionUtils.setMeshMapping(mphOldParamsCopy, newXmesh, xmesh, model);
				sol = newXmesh.createSolution(mphOldParamsCopy);
				if (hasUserDefined) {
					userDefined = sol;
				}
				parent.getSolutionnative().setSolution(sol);
				selSolUser.setSolution(sol);
				tempMeshes = oldMeshes.clone();
				// Fields that are new on the remeshed geometry get their own variables entry
				if (xmesh.getFieldNames().length != newXmesh.getFieldNames().length) {
					for (String[] comp : newXmesh.getFieldComponents()) {
						for (int k = 0; k < comp.length; k++) {
							// One entry is added per component group that has any component absent
							// from the old xmesh; the break stops duplicates for the same group.
							if (!StringSplitter.containsNested(xmesh.getFieldComponents(), comp[k])) {
								addVariableEntry(params, out, comp, parent);
								break;
							}
						}
					}
				}
				// The new xmesh replaces the old one only after all mapping is done, since the
				// mapping needs both.
				xmesh = newXmesh;
			}
			// interval is bumped only for accepted intervals; rolled-back passes skip this by
			// continuing earlier.
			first = false;
			interval++;
			if (monitorStarted) {
				ComputeMonitor.end();
				// A stop from the monitor ends the loop only after the interval is stored, so
				// finished results stay in the adaptation solution.
				if (cancelled) {
					restoreAfterFailure(parent, parent.getSolutionnative(), xmesh, oldMeshes, meshNum, orgMesh, study,
							sp, xmeshn, monitorStarted, adaptSp, adaptSolNative, solSeq);
					throw new FlException("Automatic_remeshing_interrupted");
				}
			}
		}
		
		// On normal exit the study mesh slot goes back to the mesh it held at the start, while the
		// adaptation sequence keeps every interval.
		replaceXmeshNative(xmesh, oldMeshes, sp, xmeshn);
		adaptSolNative.updateInfo();
		solSeq.setSolverMode(SOLVER_MODE.DONE);
		oldMeshes[meshNum] = orgMesh;
		study.set("mesh", oldMeshes);
	}
	
	/**
	 * Drops the last stored interval and its generated geometry and mesh, and returns a solution
	 * built from the entry before it. It also sets smaller steps in the primary arguments for the
	 * restart.
	 */
	private Solution rollbackRemesh(SolverFeature remeshFeature, SolverRunState runstate, SavePoint sp, XMeshNative xmeshn, double[] tlist, String[] oldMeshes, int meshNum,
			SolutionNative adaptSolNative, SavePoint adaptSp, String meshName, String remeshName, String nodeTag, Model remeshModel, StudyFeature study, SolverFeature solverFeature) {
	    // Needs at least two stored solution entries; the caller guarantees this by refusing a
	    // rollback on the first interval.
	    int selSolIdx = adaptSolNative.getSolutionGen().size();
	    // Each stored mesh entry is a copy of the study mesh list, so its remeshed tag sits in the
	    // same slot and goes back into the study mesh slot.
	    oldMeshes[meshNum] = adaptSp.getMeshes().get(selSolIdx - 2)[meshNum];
	    Solution tNextOldSol = adaptSolNative.getSolutionGen().get(selSolIdx -2);
	    Xmesh tnextMesh= adaptSp.getXmeshnativeGen().get(selSolIdx -2).getXmesh();
	    
	    // Removing the higher index first keeps the lower index valid for the second removal.
	    adaptSolNative.getSolutionGen().remove(selSolIdx -1);
        adaptSolNative.getSolutionGen().remove(selSolIdx -2);
        // Only the last mesh entries are removed here; the next pass appends a solution without a
        // mesh, which brings the lists back in step.
        adaptSp.getXmeshnativeGen().remove(selSolIdx -1);
        adaptSp.getMeshes().remove(selSolIdx -1);
        
        Model model = remeshFeature.getModel();
        model.geom().remove(remeshName);
        model.mesh().remove(meshName);
        remeshModel.mesh().remove(meshName);

        String[] tAdapMesh = remeshFeature.getStringArray("tadapmesh");
        // The tag added last by solveRemesh is removed from the output list.
        remeshFeature.set("tadapmesh", StringSplitter.removeAt(tAdapMesh,tAdapMesh.length -1));
		{
			replaceXmeshNative(tnextMesh, oldMeshes, sp, xmeshn);
	        adaptSolNative.updateInfo();
			NativeArgs ap = buildSolutionParams(tNextOldSol, tnextMesh);
			// A single entry holding 0 is passed as the solution number.
			ap.addIntArray("solnum", new int[1]);
			Solution selectedSol1 = tnextMesh.createSolution(ap);
			double  ini_dt, max_dt;
		   	// Default steps are 1% and 10% of the first output spacing; e.g. times 0 and 0.5 give
		   	// 0.005 and 0.05.
		   	ini_dt = 0.01d * (tlist[1] - tlist[0]);
			max_dt = 0.1d * (tlist[1] - tlist[0]);
	        
		   	// When the solver's own initial or maximal step for its time method is active, a tenth
		   	// of it is used instead.
		   	if (solverFeature.hasProperty("timemethod")) {
					   String solvern = solverFeature.getString("timemethod");
						String initialstep = "initialstep" + solvern;
						String initialstepactive = initialstep + "active";
						String maxstep = "maxstep" + solvern;
						String maxstepactive = maxstep + "active";
						if (solverFeature.hasProperty(initialstepactive) && solverFeature.getBoolean(initialstepactive))
							ini_dt = 0.1d * solverFeature.getDouble(initialstep);
						if (solverFeature.hasProperty(maxstepactive) && solverFeature.getBoolean(maxstepactive))
							max_dt = 0.1d * solverFeature.getDouble(maxstep);

					}
		   	runstate.getPrimaryResult().setString("tsteps", "intermediate");
		    // An active remesh restart step wins over the solver's own, again at a tenth of its
		    // value.
		    if (remeshFeature.getBoolean("initialstepremeshactive")) {
		    	ini_dt = 0.1d * remeshFeature.getDouble("initialstepremesh");
			}
		    runstate.getPrimaryResult().setDouble("initialstep", ini_dt);
		    // Consistency, error strategy and intermediate output are forced so the restart does
		    // not repeat the failed steps.
		    runstate.getPrimaryResult().setInt("consistent", 2);
		    runstate.getPrimaryResult().setInt("estrat", 0);
		    runstate.getPrimaryResult().setDouble("maxstep", max_dt);	
		    return selectedSol1;
			
		}
			
	}
	
	/**
	 * Wraps the solution in a fresh native holder and installs it as the sequence's solution.
	 */
	private void attachSolution(SolverSequence parent, SolverFeature feature, Solution solution)
	{
		SolutionNative s = ModelFactory.eINSTANCE.createSolutionNative();
		s.setModelRef(feature.getModel());
		s.setSolution(solution);
		parent.setSolutionnative(s);
		parent.setSolType(SOLSEQ_TYPES.SEQUENCE);

	}
	
	/**
	 * Puts the user's solution holder back on the sequence, restores the native mesh and study
	 * mesh list, and removes empty trailing adaptation entries.
	 */
	private void restoreAfterFailure(SolverSequence parent, SolutionNative selSolUser, Xmesh xmesh, String[] oldMeshes, int meshNum, String orgMesh,
			StudyFeature study, SavePoint sp, XMeshNative xmeshn, boolean monitorStarted, SavePoint adaptSp, SolutionNative adaptSolNative, SolverSequence solSeq) {
		
		parent.setSolutionnative(selSolUser);
		replaceXmeshNative(xmesh, oldMeshes, sp, xmeshn);
		// Writes into the caller's array, so callers pass a copy (tempMeshes) or the working list.
		oldMeshes[meshNum]=orgMesh;
		study.set("mesh", oldMeshes);

		
		int size = adaptSolNative.getSolutionGen().size();
		
		// A lone empty entry is refilled with the user's solution and the current mesh, and its
		// mesh list is reset to this one entry.
		if (size == 1 && adaptSolNative.getSolutionGen().get(0).getCount() == 0)  {
			adaptSolNative.setSolution(selSolUser.getSolution());
			adaptSp.getXmesh().setXmesh(xmesh);
			for(int i=adaptSp.getMeshes().size()-1; i >= 0; --i)
				adaptSp.getMeshes().remove(i);
			adaptSp.getMeshes().add(oldMeshes);
		}
		else if (size > 1 && adaptSolNative.getSolutionGen().get(size - 1).getCount() == 0) {
			// With several entries, only an empty last one is removed, keeping the solution, mesh
			// and mesh-list entries in step.
			adaptSolNative.getSolutionGen().remove(size - 1);
			adaptSp.getXmeshnativeGen().remove(size - 1);
			adaptSp.getMeshes().remove(size - 1);
		}
		adaptSolNative.updateInfo();
		if (monitorStarted)
			ComputeMonitor.end();
		solSeq.setSolverMode(SOLVER_MODE.DONE);

	}
	
	/**
	 * Sets the start solution and the output times for the next solver run.
	 */
	private void setInitialState(SolverRunState res, Solution init, double[] tlistSol)
	{
		res.getPrimaryResult().putSolution("init" , init);
		res.getPrimaryResult().putDoubleArray("tlist" , tlistSol);

	}
	
	private void applyStepSettings(SolverRunState res, SolverFeature out, int consistentI, double step)
	{
		if (consistentI > -1)
			res.getPrimaryResult().setInt("consistent" , consistentI);

		// An active remesh restart step overrides the step carried over from the previous
		// interval; a zero carried-over step leaves the solver's setting as it is.
		if (out.getBoolean("initialstepremeshactive")) {
			res.getPrimaryResult().setDouble("initialstep" , out.getDouble("initialstepremesh"));
		}
		else if (step > 0) {
			res.getPrimaryResult().setDouble("initialstep" , step);

		}
	}
		
	private void setUserSolution(SolverRunState res, Solution userdef)
	{
		
		res.getPrimaryResult().putSolution("u" , userdef);
	}
	
	/**
	 * Builds arguments that pair a solution with its xmesh, as needed for solution creation and
	 * mesh mapping.
	 */
	private NativeArgs buildSolutionParams(Solution init, Xmesh xmesh) {
		NativeArgs args = new NativeArgs();
		args.putSolution("init" , init);
		args.putXmesh("xmesh" , xmesh);
		return args;
	}

	/**
	 * Writes the mesh list into the study and returns a new save point built on it. When the
	 * sequence has a study step feature, its mode handling is entered before and left after the
	 * extension.
	 */
	private SavePoint extendMesh(SavePoint sp, SolverFeature feature, StudyFeature study, SolverRunState runState,
			String[] meshes, String spTag, String solTag, int meshNum) {
		Model model = feature.getModel();
		study.set("mesh", meshes);
		String label = runState.getLabel();
		SolverFeature studyStep = null;
		SolverSequence solSeq = feature.getModel().sol(solTag);
		// When several study step features exist, the last one in the sequence is used.
		for (Iterator i = solSeq.feature().iterator(); i.hasNext();) {
			PropFeature opr = (PropFeature) i.next();
			if (opr.getOperationID().equals(SolverOperationNames.Names.STUDYSTEP.getPrimaryName())) {
				studyStep = (SolverFeature) opr;
			}
		}
		boolean splitComplex = false;
		if (studyStep != null) {
			((ISolverOperation) studyStep.getOperation()).mCaseHandle(solSeq, studyStep, label, true);
			splitComplex = studyStep.getBoolean("splitcomplex");
		}
		// The complex-split flag of the study step, or false without one, is passed to the new
		// save point.
		SavePoint extended = model.meshextend(spTag, label, false, feature.getModel().sol(solTag), splitComplex);
		if (studyStep != null) {
			((ISolverOperation) studyStep.getOperation()).mCaseHandle(solSeq, studyStep, label, false);
		}
		return extended;
	}

	/**
	 * Leaves the study step mode handling on failure paths where extendMesh or the callback setup
	 * threw before its own closing call.
	 */
	private void finishStudyStep(SolverFeature feature, SolverRunState runState, String solTag) {
		String label = runState.getLabel();
		SolverFeature studyStep = null;
		SolverSequence solSeq = feature.getModel().sol(solTag);
		for (Iterator i = solSeq.feature().iterator(); i.hasNext();) {
			PropFeature opr = (PropFeature) i.next();
			if (opr.getOperationID().equals(SolverOperationNames.Names.STUDYSTEP.getPrimaryName())) {
				studyStep = (SolverFeature) opr;
			}
		}
		if (studyStep != null) {
			((ISolverOperation) studyStep.getOperation()).mCaseHandle(solSeq, studyStep, label, false);
		}
	}

	/**
	 * Returns the output times from the end of prevTList to the end of tlist, with both endpoints
	 * set exactly. prevTList must be null or non-empty, and decreasing lists are handled by the
	 * mirrored comparisons.
	 */
	private double[] mergeTlist(double[] prevTList, double[] tlist) {
		double start = tlist[0];
		int len = tlist.length;
		double range = (tlist[len-1] - tlist[0]);
		double end = start + range;
		// Without a previous list, the merge simply starts at the first output time.
		if (prevTList != null)
		 start = prevTList[prevTList.length-1];
		// The tolerance scales with the range, so times within 1e-8 of the range of start or end
		// are dropped as duplicates.
		double epsilon = 1e-8*range;
		int start_index = 0;
		// Skips all times up to the start; e.g. tlist {0,1,2,3,4} with start 1.5 leaves
		// start_index at 2.
		for (int i = 0;i < len; ++i) {
			if (range > 0 ? tlist[i] > (start + epsilon) : tlist[i] < (start + epsilon))
				break;
			start_index=i+1;
		}
		// count starts at 2 for the forced start and end; the example above adds 2 and 3, giving
		// {1.5,2,3,4}.
		int count = 2;
		for (int i = start_index; i < len; ++i) {
			if (range > 0) {
				if (tlist[i] > (start + epsilon) && tlist[i] < (end - epsilon))
					++count;
				else if (tlist[i] > end)
					break;
			}
				
			else {
				if (tlist[i] < (start + epsilon) && tlist[i] > (end - epsilon))
					++count;
				else if (tlist[i] < end)
					break;
			}
				
		}
		double[] new_tlist = new double[count];
		new_tlist[0] = start;
		for (int i = 1; i < count-1; ++i)
			new_tlist[i] = tlist[start_index++];
		new_tlist[count-1] = end;
		

		return new_tlist;

	}
	/**
	 * Appends an entry to the "variables" arguments for a component group that exists only on the
	 * new mesh. The entry is not solved for and takes its scale method from the first variables
	 * feature of the sequence, or "parent" when there is none.
	 */
	private void addVariableEntry(NativeArgs mphOldParams, SolverFeature analysisFeature, String[] comp, SolverSequence parent) {
		NativeArgs var = new NativeArgs();
		//name
		var.addString("name", analysisFeature.tag());
		//components
		var.addStringArray("comp", comp);
		//compint
		var.addStringArray("compint", new String[0]);
		//solvefor
		var.addString("solvefor", "off");
		//scaleMethod
		String scaleMethod = "parent";
		for (Iterator i = parent.feature().iterator(); i.hasNext();) {
			PropFeature opr = (PropFeature) i.next();
			if (opr.getOperationID().equals(SolverOperationNames.Names.VARS.getPrimaryName())) {
				scaleMethod = opr.getString("scalemethod");
				break;
			}
		}
		var.addString("scalemethod", scaleMethod);

		// Existing entries are resolved and kept, and the new one goes last.
		mphOldParams.resolve("variables",false);
        ArrayList<NativePropBuilder> lArgs = new ArrayList<NativePropBuilder>(Arrays.asList(mphOldParams.getArgsArray("variables")));
        lArgs.add(var);
        NativePropBuilder[] nArgs = lArgs.toArray(new NativePropBuilder[0]);
        mphOldParams.putArgsArray("variables", nArgs);
	}
	
	
	/**
	 * Creates a deformed geometry with a FromMesh feature built from a
	 * solution, and a mesh sequence on it that references an existing mesh.
	 * 
	 * @param geomTag
	 *            Tag of the geometry sequence to create.
	 * @param meshTag
	 *            Tag of the mesh sequence to create.
	 * @param sp
	 *            Savepoint whose saved model is used to find the undeformed
	 *            geometry.
	 * @param sol
	 *            Solution from which the deformed configuration is created.
	 * @param undef
	 *            Undeformed geometry from which deformed configuration is
	 *            created; it must define at least two distinct frames.
	 * @param meshRef
	 *            Mesh sequence referenced by the created mesh sequence.
	 */
	public void createDeformedConfiguration(String geomTag, String meshTag,
			SavePoint sp, SolverSequence sol, GeomSequence undef,
			String meshRef) {
		// Each failure path throws the same message, so callers see one error whatever check
		// failed.
		if (sol == null) {
			throw new FlException("Deformed_configuration_cannot_be_created");
		}
		Model model = sol.getModel();
		Model savepointModel = sp.getSavedModel();
		// An undeformed geometry with no mesh cannot serve as the mesh reference, so it is
		// rejected.
		String[] meshTags = undef == null ? new String[0] : undef.meshes();
		if (undef == null || model == null || savepointModel == null
				|| meshTags.length == 0) {
			throw new FlException("Deformed_configuration_cannot_be_created");
		} else { // Find the geometry sequences in the model and in the savepoint model
			// undefSMGeom ends up as the geometry in the current model and nWGeomDef as its
			// counterpart in the save point model; when the two models are one, both are undef.
			GeomSequence undefSMGeom, nWGeomDef = undef;
			if (savepointModel == model) {
				undefSMGeom = undef;
			} else if (undef.getModel() == savepointModel) {
				// update to current version
				undefSMGeom = model.savePoint(savepointModel.tag()).geom().getCurrentGeom(undef);
			} else if (undef.getModel() == model) {
				// undef already lives in the current model, so only its save point copy has to be
				// looked up by tag.
				undefSMGeom = undef;
				String geomTagInSMod = model.savePoint(
						savepointModel.tag()).geom().getSavePointGeom(
						undefSMGeom).getGeomTagInSavePointModel();
				nWGeomDef = model.getSavePointModel(savepointModel.tag()).geom(geomTagInSMod);
			} else {
				throw new RuntimeException("Internal error.");
			}
			if (nWGeomDef == null || undefSMGeom == null
					|| nWGeomDef.getGeom() == null
					|| undefSMGeom.getGeom() == null) {
				throw new FlException(
						"Deformed_configuration_cannot_be_created");
			} else { // Geometry and savepoint model geometry are in order
				if (nWGeomDef.getSdim() < 1) {
					throw new FlException(
							"Deformed_configuration_cannot_be_created");
				}
				// nWGeomDef should be equal to undefSMGeom but not necessarily the
				// same object
				if (nWGeomDef != undefSMGeom) {
					// Two distinct objects are accepted only if their geometry stamps match and
					// the utility finds them equal.
					if (nWGeomDef.getGeom().getStamp() != undefSMGeom.getGeom().getStamp()
							|| !DeformedConfigUtil.equal(nWGeomDef, undefSMGeom)) {
						throw new FlException(
								"Deformed_configuration_cannot_be_created");
					}
				}
				// Counts distinct frames: geometry, plus material if different, plus spatial if
				// different from both; e.g. geometry equal to material with a separate spatial
				// frame gives 2.
				int nSyst = 1;
				if (!nWGeomDef.getGeometryFrame().tag().equals(
						nWGeomDef.getMaterialFrame().tag())) {
					++nSyst;
				}
				if (!nWGeomDef.getGeometryFrame().tag().equals(
						nWGeomDef.getSpatialFrame().tag())
						&& !nWGeomDef.getMaterialFrame().tag().equals(
								nWGeomDef.getSpatialFrame().tag())) {
					++nSyst;
				}
				// With a single frame there is nothing to deform, so the call fails.
				if (nSyst < 2) {
					throw new FlException(
							"Deformed_configuration_cannot_be_created");
				} else { // Create geom sequence.
					GeomSequence nextGeom = DeformedConfigUtil
							.createDeformedGeom(model, nWGeomDef.getSdim(),
									geomTag);
					nextGeom.setUndefGeom(undefSMGeom);
					nextGeom.axisymmetric(nWGeomDef.isAxisymmetric());
					nextGeom.setUnits(nWGeomDef.getLengthUnit(), nWGeomDef
							.getAngularUnit());
					nextGeom.setRepairtol(nWGeomDef.getRepairtol());

					// Add FromMesh geometry feature.
					List<GeomSequence> dgfList = DeformedConfigUtil
							.getDeformedConfigs(undefSMGeom);
					// Collects feature tags from every deformed configuration of this geometry, so
					// the new feature tag does not clash with any of them.
					Set<String> tagset = new HashSet<String>(dgfList.size());
					for (GeomSequence dgf : dgfList) {
						CollectionUtils.addAll(tagset, dgf.feature().tags());
					}
					int fNum = 1;
					// Picks the smallest free "frommesh" number; trying one more number than there
					// are used tags means a free one is always found.
					for (int tryn = 0; tryn <= tagset.size(); tryn++) {
						fNum = tryn + 1;
						if (!tagset.contains("frommesh" + fNum))
							break;
					}
					GeomFeature geomFeature = nextGeom.feature().create(
							"frommesh" + fNum, "FromMesh");
					// The feature imports from the given solution sequence before the geometry is
					// built.
					geomFeature.set("solution", sol.tag());
					geomFeature.importData();
					nextGeom.run();

					// Create mesh sequence.
					MeshSequence nextMesh = model.mesh().create(meshTag, nextGeom.tag());
					// The new mesh sequence reuses meshRef through a reference feature instead of
					// holding its own meshing steps.
					nextMesh.feature().create(nextMesh.feature().uniquetag("ref"), "Reference").set("sequence", meshRef);
				}
			}
		}

	}

}
