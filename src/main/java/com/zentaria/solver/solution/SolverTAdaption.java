/*
 * Runs time-dependent mesh adaption as a solver feature. The time range of a companion time solver
 * is cut into intervals. Each interval is first solved on the current mesh to get refinement data;
 * a mesh adapted from that data is then built, the save point is extended onto it, and the
 * interval is solved again there. Each finished interval adds a solution, an xmesh and a mesh list
 * to a separate output sequence ("tadapsol") and its save point, and adapted meshes are appended
 * to "tadapmesh". The study's mesh entry for the adapted geometry points at the newest adapted
 * mesh during the run and is set back to orgMesh when the run ends or is rolled back.
 * solveAdaption dereferences "tadapsol", which getAdaptionSol creates, and nested singleton groups
 * declare the properties that getProps forwards to native code.
 */
package com.zentaria.solver.solution;

import com.zentaria.geommesh.geom.GeomReference;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.automodeling.SolverOperationNames;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.MESH_TYPES;
import com.zentaria.model.internal.MeshSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelFactory;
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
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.assembly.StepAssembler;
import com.zentaria.nativemph.mesh.AdaptedMeshBuilder;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.NativeThreadGuard;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.MinBound;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropConstraints;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.RangeBound;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.runnable.ComputeControl;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.SolSeqDescriptor;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayStats;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.NumberFormatter;
import com.zentaria.util.methods.StringSplitter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Apart from the singleton property groups, the only instance state is orgMesh; every other value
 * a run needs is passed between the private helpers as arguments.
 */
public class SolverTAdaption extends SolverStandardAttributeNode {

	/**
	 * Original mesh of adaption.
	 */
	private String orgMesh = null;

	/**
	 * Builds a default error indicator from the gradients of the solved-for fields, but only in
	 * user mode with an adaption geometry set. For each solved component that is not itself a
	 * coordinate, the expression is the root of the sum of squares of every scalar variable whose
	 * name ends in component plus coordinate. A later component overwrites an earlier one unless a
	 * component described as a level set stops the search first.
	 */
	@Override
	public void postCreateInit(SolverSequence seq, SolverFeature feature) {
		super.postCreateInit(seq, feature);
		
		// If control type is user and the time adaption geometry is set then set eefunctime
		if (feature.getString("eefuntime").equals("user") &&
		    (feature.getString("timeadapgeom")!=null)) {
		    		    
			// Geometry
			String geomTag = feature.getString("timeadapgeom");
			// Coordinate names of the spatial frame, e.g. {x, y} in 2D, serve both as gradient
			// suffixes and as the names to skip among the components.
			GeomSequence geomSeq = seq.getModel().geom(geomTag);
			String[] coordAll = geomSeq.getFrame(FrameType.spatial.name()).coord();
			
			// Find dependent field of the time dependent adaption, comps and fields
			FlStringList comps = new FlStringList();
			SolverFeature varsFeature = null;
			// When several dependent-variable features are present, the last one found is used.
			Iterator svIter = seq.feature().iterator();
			while (svIter.hasNext()) {
				PropFeature df = (PropFeature)svIter.next();
				if (df.getOperation().getID().equals(SolverOperationID.ID.VARS.getPrimaryName()))
					varsFeature = (SolverFeature)df;
				Iterator iterDf;
				if (df.getOperation().getID().equals(SolverOperationID.ID.TIME.getPrimaryName())) {
					iterDf = df.getFeature().iterator();
					while (iterDf.hasNext()) {
						PropFeature it = (PropFeature)iterDf.next();
						if (it.tag().equals(feature.tag())) {
							break;
						}
					}
				}
			}
			// Find solved for comps 
			if (varsFeature != null) {
				// Every field flagged solvefor adds all of its components, so comps may hold
				// several names per field.
				Iterator iterDf = varsFeature.feature().iterator();
				while (iterDf.hasNext()) {
					PropFeature fn = (PropFeature)iterDf.next();
					if (fn.getBoolean("solvefor")) {
						String[] fieldComps = fn.getStringArray("comp");
						for (String s : fieldComps) comps.add(s);
					}
				}
			}
			
			// If no component yields gradient names, the stored expression is kept unchanged.
			String eefunctime =  feature.getString("eefunctime");
			IVariableData varData = feature.getModel().physics().getVarData();
			String[] namesAll = varData.getAllScalarVariables();
			for (int i=0; i<comps.size(); i++) {
				String comp = comps.get(i);
				if (!StringSplitter.contains(coordAll, comp)) {
					FlStringList names = new FlStringList();
					// Name of the tma gradient
					for (String coord : coordAll) {
						String gradName = comp + coord;
						for (String s : namesAll) {
							if (s.endsWith(gradName)) {
								names.add(s);
							}
						}
					}
					// Example: comp T with coordinates x, y and variables comp1.Tx and comp1.Ty
					// gives sqrt(comp1.Tx^2+comp1.Ty^2).
					if (names.size() > 0) {
						eefunctime = "sqrt(";
						for (int j=0; j<names.size()-1; j++)
							eefunctime += names.get(j) + "^2" + "+";
						eefunctime += names.get(names.size()-1) + "^2)";
						String compFullName = varData.replaceWithCompleteNames(comp, feature.scopeDot());
						if (varData.getDescription(compFullName) != null && varData.getDescription(compFullName).contains("Level_set")) {
							// In this case just assume first field
							break; 
						}
					}
				}
			}
			
			// Names are qualified in the feature's scope; if the result is still not rooted and
			// the model has exactly one model node, they are qualified again in that node's scope,
			// and the root prefix is stripped before storing.
			eefunctime = varData.replaceWithCompleteNames(eefunctime, feature.scopeDot());
			if (!eefunctime.startsWith("root.") && feature.getModel().modelNode().size()==1) {
				ModelNodeList mnl = feature.getModel().modelNode();
				eefunctime = varData.replaceWithCompleteNames(eefunctime, mnl.get(mnl.tags()[0]).scopeDot());
			}
			feature.set("eefunctime", varData.checkRemoveRoot(eefunctime));
		}
	}
	
	/**
	 * Create the operation.
	 * 
	 * @param instTag instance tag
	 */
	public SolverTAdaption(String instTag) {
		// Registers the four property groups in the order general, error estimation, restart,
		// output.
		super(
			instTag,
			new AbstractSolverProps[] {
				GeneralProps.getInstance(),
				ErrorEstimation.getInstance(),
				RestartProps.getInstance(),
				OutputProps.getInstance()
			}
		);
	}

	@Override
	public void addEventHandlers(ModelEventManager mgr, SolverSequence seq, SolverFeature feature) {
		super.addEventHandlers(mgr, seq, feature);
		// Ties any property change on this feature to the shared solver control synchronization
		// event.
		mgr.addPropertyEventHandler(
				feature,
				PROPERTY_EVENT_TYPES.ANYPROPERTY,
				feature,
				SolverControlSync.getInstance().getEvent().toString(),
				false
			);
	}
	
	/**
	 * Get the native parameters.
	 * 
	 * @param runState run time state data
	 */
	@Override
	public void getProps(SolverRunState runState) {
		
		// Names listed in props are copied from the feature into the native parameter set by
		// toProp at the end, after the derived values below are written.
		NativePropBuilder propSet = runState.getSecondaryResult();
		ArrayList<String> props = new ArrayList<String>();
		props.add("tadapsol");
		props.add("tadapmesh");
		props.add("elselect");
		props.add("elselectauto");
		props.add("timeadapgeom");
		props.add("globalminpar");
		props.add("globalminparauto");
		props.add("worstpar");
		props.add("elementspar");
		props.add("l2scale");
		props.add("l2staborder");
		props.add("eefunctime");
		props.add("tfrac");
		props.add("tfracactive");
		props.add("tfracauto");
		props.add("tfracautoactive");
		props.add("gf");
		props.add("rf");
		props.add("elfrac");
		props.add("tauto");
		props.add("minti");
		props.add("mintiactive");
		props.add("convertmesh");
		props.add("clearprev");
		props.add("initmethod");
		props.add("initsol");
		props.add("consistent");
		props.add("initialstep");
		props.add("initialsteprestart");
		props.add("initialsteprestartactive");
		props.add("consistentrestart");
		props.add("samplepts");
		
		if (feature.getString("timeadapgeom")!=null) {
			
			// Each parameter pass reuses or creates the output sequence, clearing its old
			// solution, and replaces all earlier adapted meshes with one fresh empty mesh.
			getAdaptionSol(sequence, feature);
			getAdaptionMesh(sequence, feature);
			
			// Only runs with an adaption geometry pass parameters; otherwise the feature properties are
			// never written.
			propSet.putInt("geomnum", ((GeomSequence)feature.getReference("timeadapgeom")).getXmeshIndex());
			
			// If control type is user and the time adaption geometry is set then set eefunctime
			if (feature.getString("eefuntime").equals("user")) {
			    // The indicator is qualified with the same two-scope rule as in postCreateInit
			    // before being passed on.
			    String eefunctime =  feature.getString("eefunctime");
				IVariableData varData = feature.getModel().physics().getVarData();
				eefunctime = varData.replaceWithCompleteNames(eefunctime, feature.scopeDot());
				if (!eefunctime.startsWith("root.") && feature.getModel().modelNode().size()==1) {
					ModelNodeList mnl = feature.getModel().modelNode();
					eefunctime = varData.replaceWithCompleteNames(eefunctime, mnl.get(mnl.tags()[0]).scopeDot());
				}
				propSet.putString("eefunctime", varData.checkRemoveRoot(eefunctime));
			}
			
			propSet.putDoubles("resorder", new double[]{0});
			
			// Element selection parameter
			String elselect = feature.getString("elselect");
			// Each choice maps to a native tpfun name plus the matching parameter; any other value
			// leaves tpfun and tppar unset.
			if (elselect.equals("globalmin")) {
				propSet.putString("tpfun", "fltpft");
				propSet.putDouble("tppar", feature.getDouble("globalminpar"));
			} else if (elselect.equals("worst")) {
				propSet.putString("tpfun", "fltpworst");
				propSet.putDouble("tppar", feature.getDouble("worstpar"));			
			} else if (elselect.equals("elements")) {
				propSet.putString("tpfun", "fltpqty");
				propSet.putDouble("tppar", feature.getDouble("elementspar"));							
			}

			// Element selection parameter for automatic time interval length
			elselect = feature.getString("elselectauto");
			// In automatic mode with globalmin this overwrites the tpfun and tppar written above;
			// elselectauto offers globalmin as its only choice.
			if (feature.getString("tauto").equals("automatic") &&
				elselect.equals("globalmin")) {
				propSet.putString("tpfun", "fltpft");
				propSet.putDouble("tppar", feature.getDouble("globalminparauto"));			
			}

			this.propSet.toProp(propSet, props);
		}
		
	}

	/**
	 * Returns the original mesh of adaption.
	 */
	public String getOrgMesh() {
		return orgMesh;
	}
		
	/**
	 * Returns the sequence used to store the adaption solution for an adaption.
	 */
	public SolverSequence getAdaptionSol(SolverSequence seq, SolverFeature feature) {
		// A stored reference is reused with its solution cleared; otherwise a new sequence is
		// created and its tag is saved in "tadapsol", so the next call takes the reuse branch.
		SolverSequence l_adapSeq = (SolverSequence)feature.getReference("tadapsol");
		if (l_adapSeq==null) {
			String tag = feature.getModel().sol().uniquetag("sol");
			l_adapSeq = feature.getModel().sol().create(tag);
			l_adapSeq.setSolType(SOLSEQ_TYPES.SEQUENCE);
			// The localized default name is cut out of the generated name and the rest is appended
			// to the localized description, e.g. a generated name with suffix " 3" keeps " 3"
			// after the description.
			l_adapSeq.name(FlLocale.getString(getDescription(), true) +
					l_adapSeq.name().replaceFirst(FlLocale.getString(l_adapSeq.getDefaultName(), true),""));
			if (seq.getStudy()!=null)
				l_adapSeq.study(seq.study());
			feature.set("tadapsol", tag);
		} else {
			l_adapSeq.clearSolution();
		}
		return l_adapSeq;
	}		

	/**
	 * Removes the previous adaption meshes and creates the mesh used to contain the adapted mesh for an adaption.
	 */
	public void getAdaptionMesh(SolverSequence seq, SolverFeature feature) {
		
		// Every mesh listed from a previous run is removed, and "tadapmesh" is reset to a single
		// new mesh on the adaption geometry.
		String[] meshTags = feature.getStringArray("tadapmesh");
		for (String s : meshTags)
			feature.getModel().mesh().remove(s);
		
		Model model = feature.getModel();
		GeomSequence geomSeq = (GeomSequence)feature.getReference("timeadapgeom");
		String tag = model.mesh().uniquetag("mesh");
		model.mesh().create(tag, geomSeq.tag());
		feature.set("tadapmesh", tag);
		
	}		
		
	/**
	 * Localization key used by getAdaptionSol to name the output sequence.
	 */
	public String getDescription() {
		return "Time_adaption";
	}

	@Override
	public void addInit(SolverSequence seq, PropFeature feature) {
		// The "time" view is chosen only when this feature sits in the feature list of a feature
		// whose operation is a SolverTime.
		PrimitiveModelEntity parent = ((SolverFeatureList)feature.getContainer()).getContainer();
		if (parent instanceof SolverFeature && ((SolverFeature)parent).getOperation() instanceof SolverTime)
			setViewID("time");
	}

	@Override
	protected boolean hasResultMCase(SolverSequence seq, SolverFeature feature) {
		return false;
	}
				
	/**
	 * Runs all intervals over timeSolver's "tlist". Steps are fractions of the total time range.
	 * Each outer pass handles one interval: the inner loop first computes the interval and
	 * pre-solves it on the current mesh, then adapts the mesh and solves the interval with the
	 * time solver's assembler. When a solve stops, the run steps back and retries with step*rf. A
	 * failure on the first interval, at minimal step or on a retry rolls everything back and
	 * throws.
	 */
	public void solveAdaption(SolverSequence seq, SolverFeature feature, SolverFeature timeSolver, 
			SolverRunState origRunState, SolverRunState runState, SavePoint savePoint, XMeshNative l_xmeshNative) {
		
		boolean convertMesh = feature.getBoolean("convertmesh");
		
		double growthFactor = feature.getDouble("gf");
		double reductionFactor = feature.getDouble("rf");
		double maxref = feature.getDouble("elfrac");
		
		double[] tlist = timeSolver.getDoubleArray("tlist");
		// Returns quietly without output times or with a zero range, since trange is a divisor
		// below.
		if (tlist==null || tlist.length==0)
			return;
			
		double trange = tlist[tlist.length-1] -  tlist[0];
		if (trange == 0)
			return;
		
		// Example: tfrac 0.5 with a range of 10 gives startStep 0.05; values above the range are
		// capped at 1, i.e. the whole range.
		double startStep = 0.1;
		if (feature.getBoolean("tfracactive"))
			startStep = Math.min(feature.getDouble("tfrac") / Math.abs(trange), 1);
		if (feature.getString("tauto").equals("automatic")) {
			if (feature.getBoolean("tfracautoactive"))
				startStep = Math.min(feature.getDouble("tfracauto") / Math.abs(trange), 1);
		}	
		
		double minStep = 0.01;
		if (feature.getBoolean("mintiactive"))
			minStep = Math.max(Math.min(feature.getDouble("minti") / Math.abs(trange), 1), Math.abs(trange)*1e-14);
		
		double maxStep = 1;
		// The working step is startStep clamped to [minStep, 1], so minStep wins if it exceeds
		// startStep.
		double step = Math.min(Math.max(startStep, minStep), maxStep);
		double initStep = 0;
		
		double[] tlistLast = null;
		
		double[] samplePts = feature.getDoubleArray("samplepts");
		// An empty list, or one whose last point is below 1e-14, becomes {0}, which switches the
		// sampling solve off.
		if (samplePts.length==0 || samplePts[samplePts.length-1]<1e-14)
			samplePts = new double[]{0};

		String consType = feature.getString("consistentrestart");
		// off, on and bweuler map to 0, 1 and 2, which setSolutionInit applies from the second
		// interval on.
		int consistent = StringSplitter.indexOf(new String[]{"off", "on", "bweuler"}, consType);
			
		// Holds the time solver's arguments; each pass copies it, so per-interval settings such as
		// loginfo "first" or "last" never leak into later intervals.
		NativeArgs mainPara = runState.getPrimaryResult();
		mainPara.setString("loginfo", "intermediate");
		
		// Local parameters
		NativeArgs localPara = runState.getSecondaryResult();
		localPara.setInt("blocksize", 1000);
		localPara.setInt("complexfun", 0);
		localPara.setInt("matherr", 0);			
		// Example: a range of 10 gives a factor of 0.1, matching the relative time used by the
		// step solve.
		localPara.setDouble("timederivfactor", 1/Math.abs(trange));
		
		String seqTag = seq.getTag();
		
		double[] oldInterval = tlistLast;	
		Solution firstSol = null;
		Solution tmaSol1 = null;
		Solution tmaSol = null;
		boolean tmaOK = false;
		
		// An optional "u" solution, if present, is interpolated onto every new mesh alongside the
		// main solution (tmaOK).
		runState.getPrimaryResult().fetchOptional("u", false);
		if (runState.getPrimaryResult().hasSolution("u")) {
			tmaSol = runState.getPrimaryResult().getSolution("u");
			tmaOK = true;
		}
		
		GeomSequence geomSeq = (GeomSequence)feature.getReference("timeadapgeom");
		int geomNum = geomSeq.getXmeshIndex();					
		
		StudyFeature studyFeature = ModelInternalUtil.getAnalysisFeature(feature.getModel(), runState.getLabel());
		String[] oldMeshes = studyFeature.getStringArray("mesh");
		// The study mesh list pairs a geometry tag with the mesh tag that follows it, e.g.
		// {"geom1","mesh1"} gives ind 1 and orgMesh "mesh1".
		int ind = StringSplitter.indicesOf(oldMeshes, geomSeq.getTag())[0]+1;
		orgMesh = oldMeshes[ind];
		
		Xmesh xmesh = savePoint.getXmesh().getXmesh();
		Xmesh newXmesh = null;
		
		seq.getSolution();
		// Snapshot of the sequence's solution that every rollback restores.
		SolutionNative copySn = seq.getSolutionnative().copy();
		
		// Unchanged copy of the study mesh list for rollbacks, since oldMeshes[ind] is overwritten
		// by each adapted mesh.
		String[] oldMeshes1 = oldMeshes.clone();
		Xmesh oldXmesh = xmesh;
		
		SolverSequence adapSeq = (SolverSequence)feature.getReference("tadapsol");
		adapSeq.setSolverMode(SOLVER_MODE.RUNNING);

		// The output sequence and its save point are seeded with the current solution and a copy
		// of the current xmesh; the first completed interval replaces these entries.
		setSequenceSolution(adapSeq, timeSolver, seq.getSolution());	
		SolutionNative adaptSN = adapSeq.getSolutionnative();
		
		String spTag;
		if (adapSeq.getSavePoint()==null)
			spTag = adapSeq.getModel().getUniqueSavePointTag();
		else
			spTag = adapSeq.getSavePoint().getTag();
				
		SavePoint adapSp = adapSeq.getModel().createSavePoint(spTag, savePoint.getStudy(), savePoint.isSplitComplex(), adapSeq);
		
		Model model = adapSp.getSavedModel();
		adaptSN.addSolution(seq.getSolution());
		
		XMeshNative xm = savePoint.getXmesh().copy();
		adapSp.addXmeshNative(xm, oldMeshes);
		adapSp.getXmeshnativeGen().get(0).setXmesh(oldXmesh);
		
		// err marks an interval to retry, first stays true until an interval completes, and i
		// counts completed intervals and indexes adaptSN and adapSp.
		boolean err = false;
		boolean lastStep = false;
		boolean first = true;
		int i=0;
		int totalStepInfo = 0;
		int stepInfo = 0;
		
		while (!lastStep) {
			
			// Return if error occurred
			if (savePoint.getModel().sol(seqTag).getSolution() == null) {
				break;
			}
						
			boolean errorInRun = false;
			boolean interrupted = false;
			int errMeshNum = 0;
			int prevStepInfo = stepInfo;
			stepInfo = 0;
			// Native step counts are summed over intervals; a retry subtracts both the last and
			// the previous count (see below).
			if (runState.getSecondaryResult().has("stepinfo")) {
				stepInfo = runState.getSecondaryResult().getInt("stepinfo");
				totalStepInfo += stepInfo;
			}
							
			// Fresh result arguments for each pass, so outputs such as "stop" from the failed run
			// are not read again.
			runState.setSecondaryResult(new NativeArgs());
			runState.setPrimaryResult(new NativeArgs(mainPara));
			localPara = new NativeArgs(localPara);
			NativeArgs tma = null;
									
			// A failure before any interval has completed has nothing to step back to, so the run
			// aborts; a retry of the second interval sets first again, so its failure also aborts
			// here.
			if (err && first) {
				rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
						errorInRun, adaptSN, adapSp);
				throw new FlException("Time_adaption_interrupted");
			}
			
			// Retry path: the interval is recomputed from the start of the last completed
			// interval, since tlistLast returns to oldInterval and i drops by one. With only one
			// completed interval (i==1), it goes back to the original mesh and the first interval
			// is redone.
			if (err) {
				Xmesh rollbackXmesh = l_xmeshNative.getXmesh();
				int rollbackTimeStep = 0;

				if (i==1) {
					rollbackTimeStep = 1;
					first = true;
					rollbackXmesh = oldXmesh;
				}
				
				Solution seqSol = restoreSolution(feature, savePoint, l_xmeshNative, oldMeshes, ind, adaptSN, adapSp, model, rollbackXmesh, copySn.getSolution(), rollbackTimeStep==1);					
				seq.getSolutionnative().setSolution(seqSol);
				
				adapSeq.setSolverMode(SOLVER_MODE.RUNNING);
				adapSeq.setSolverMode(SOLVER_MODE.DONE);
								
				// Extend save point
				try {
					// On any extension failure here and in the same blocks below, the study step
					// is reset and the whole adaption is rolled back before the exception
					// propagates.
					savePoint = extendSavePoint(savePoint, feature, studyFeature, runState, oldMeshes, savePoint.getTag(), seqTag);
				} catch (FlException fe) {
					resetStudyStep(feature, runState, seqTag);
					rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
						errorInRun, adaptSN, adapSp);
					throw fe;				
				}
				xmesh = savePoint.getXmesh().getXmesh();
				
				// Restore u
				if (tmaOK) {
					Solution uInit = tmaSol1;
					
					if (rollbackTimeStep == 1) // Use original init for u
						uInit = runState.getPrimaryResult().getSolution("u");

					tma = initArgsAllSolutions(uInit, rollbackXmesh);
					tmaSol = xmesh.interpolate(tma);
				}			
				
				tlistLast = oldInterval;	
				err = false;
				// A nonzero errMeshNum marks this pass as a retry: a further stop aborts instead
				// of shrinking again, and automatic growth is blocked.
				errMeshNum = 1;
				totalStepInfo -= stepInfo + prevStepInfo;
				i--;				
			}
			
			// Update total step info
			runState.getPrimaryResult().setInt("stepinfo", totalStepInfo);
			
			// Pairs the sequence solution with its current xmesh, the argument form that
			// Xmesh.interpolate takes.
			NativeArgs ta = initArgs(seq.getSolution(), xmesh);
			
			if (tmaOK)
				tma = initArgsAllSolutions(tmaSol, xmesh);

			// Extract xmesh and solution for next step
			if (first) {
				runState.getPrimaryResult().setString("loginfo", "first");
				
				// Convert to simplex mesh for the first step
				if (convertMesh && geomSeq.getSdim()>1) {
					// Only for 2D and 3D geometries: the converted mesh fills the last "tadapmesh"
					// entry and replaces the study mesh before the save point is extended onto it.
					try {
						initAdaptedMesh(feature, extractMesh(xmesh, geomSeq, geomNum), oldMeshes, ind);
						savePoint = extendSavePoint(savePoint, feature, studyFeature, runState, oldMeshes, savePoint.getTag(), seqTag);	
					} catch (FlException fe) {
						resetStudyStep(feature, runState, seqTag);
						rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
								errorInRun, adaptSN, adapSp);
						throw fe;	
					}
					xmesh = savePoint.getXmesh().getXmesh();
					l_xmeshNative.setXmesh(xmesh);
				}
				// firstSol is the starting solution on the first interval's mesh; the first
				// adapted mesh later interpolates from it.
				firstSol = xmesh.interpolate(ta);
				seq.getSolutionnative().setSolution(firstSol);
				if (tmaOK)				
					tmaSol1 = xmesh.interpolate(tma);
			} else {
				xmesh = l_xmeshNative.getXmesh();
			}
			// Initial guess for the pre-solve on the current mesh.
			Solution sol = xmesh.interpolate(ta);				
			
			if (tmaOK)				
				tmaSol = xmesh.interpolate(tma);
							
			FlStringList msgs = new FlStringList();
			
			// Adapt step size using automatic interval length for first step
			if (feature.getString("tauto").equals("automatic") && first) {
				
				// Solve the first step and check the element fraction
				runStepSolver(seq,feature, timeSolver, runState, savePoint, l_xmeshNative, localPara, 
								studyFeature,ind, xmesh, adaptSN, adapSp, errorInRun, copySn, oldXmesh, oldMeshes1, sol);
				
				// Without refinement output the fraction equals maxref, which leaves maxref and
				// the step unchanged.
				double elmQty = calcTriFraction(runState, localPara, maxref, geomSeq.getSdim());
				
				// Raise the fraction of maximum refinement to the initial data
				if (maxref<elmQty) {
					maxref = elmQty;
					msgs.add("Increasing_fraction_of_maximum_refinement_to_X_based_on_initial_data#"+NumberFormatter.format(maxref,2));
				}
				
			}
			
			// Each inner pass either pre-solves (solved false) or adapts and solves for real
			// (solved true); restricted allows only one automatic step change per interval.
			boolean solved = false;
			boolean restricted = false;
			double[] interval = tlistLast;
			
			while (true) {

				if (solved) {
					Mesh mesh = xmesh.getMesh(geomNum, 0);
					Mesh adaptedMesh;
					try {
						// The adapted mesh is built from the refinement data the pre-solve left in
						// the secondary result.
						adaptedMesh = adaptMesh(mesh, runState, geomSeq, geomNum);
					} catch (FlException fe) {
						resetStudyStep(feature, runState, seqTag);
						rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
								errorInRun, adaptSN, adapSp);
						throw fe;
					}
					
					Solution baseSol;
					// Later intervals start from the stored solution of the previous interval on
					// that interval's own xmesh.
					if (!first) {
						baseSol = adaptSN.getSolutionGen().get(i-1);
						xmesh = adapSp.getXmesh(i-1).getXmesh();
					} else {
						baseSol = firstSol;
					}
					NativeArgs baseArgs = initArgs(baseSol, xmesh);
					
					try {
						// The adapted mesh replaces the study mesh at ind, then extending the save
						// point yields the xmesh on which the interval is solved.
						initAdaptedMesh(feature, adaptedMesh, oldMeshes, ind);
						savePoint = extendSavePoint(savePoint, feature, studyFeature, runState, oldMeshes, savePoint.getTag(), seqTag);
					} catch (FlException fe) {
						resetStudyStep(feature, runState, seqTag);
						rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
								errorInRun, adaptSN, adapSp);
						throw fe;
					}
					newXmesh = savePoint.getXmesh().getXmesh();
					setSolutionInit(runState, feature, newXmesh.interpolate(baseArgs), interval, initStep, consistent, first, trange);
					
					// Set loginfo for last step
					if (lastStep) {
						runState.getPrimaryResult().setString("loginfo", "last");
					}
					
					if (tmaOK) {
						tmaSol = newXmesh.interpolate(tma);
						setTmaSolutionInit(runState, tmaSol, newXmesh);
					}
					
					// Store record data
					SolverBase.saveRecovery(origRunState, runState, timeSolver, seq);
					
					// Assembler of the time solver itself, driven by the primary arguments that
					// setSolutionInit filled for this interval.
					MatrixAssemblerBase assembler = ((SolverBase)timeSolver.getOperation()).createAssembler(newXmesh, runState.getPrimaryResult(), runState.getSecondaryResult());
					if (runState.getSolution() != null)
						assembler.setSolution(runState.getSolution());
					else
						assembler.initDefault();
					setSequenceSolution(seq, timeSolver, assembler.getSolution());
					
					// On the first interval the placeholder entries made at setup are replaced.
					if (first) {
						adaptSN.setSolution(seq.getSolution());
						for (int j=adapSp.getXmeshnativeGen().size()-1; j>=0; j--)
							adapSp.getXmeshnativeGen().remove(j);
						for (int j=adapSp.getMeshes().size()-1; j>=0; j--)
							adapSp.getMeshes().remove(j);
					} else {
						adaptSN.addSolution(seq.getSolution());
					}
					// Stores this interval's xmesh native and mesh list at index i in the output
					// save point.
					adapSp.addXmeshNative(savePoint.getXmesh(), oldMeshes);
					adapSp.getXmeshnativeGen().get(i).setXmesh(newXmesh);
					
					String[] meshTags = feature.getStringArray("tadapmesh");
					MeshSequence adapMesh = feature.getModel().mesh(meshTags[meshTags.length-1]);
					// The saved model of the output save point gets a mesh sequence with the same
					// tag holding the adapted mesh, created on demand.
					if (!StringSplitter.contains(model.mesh().tags(), adapMesh.getTag()))
						model.mesh().create(adapMesh.getTag(), geomSeq.tag());
					model.mesh(adapMesh.getTag()).setMesh(feature.getModel().mesh(adapMesh.getTag()).getMesh(), 0L);
					
					try {
						registerPlotWhileSolvingCallback(seq, timeSolver);
					} catch (FlException fe) {
						resetStudyStep(feature, runState, seqTag);
						rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
								errorInRun, adaptSN, adapSp);
						throw fe;
					}
					SolverAnalysis.updateProbes(feature.getModel(), adapSeq.tag());
					
					// errorInRun means a progress step opened by reportProgress, which always
					// returns true, still needs ComputeControl.endStep before a new one is
					// reported.
					if (errorInRun) {
						ComputeControl.endStep();
						errorInRun = false;
					}
					
					// Do solution for current step
					try {
						try {
							FlStringList stepMsgs = new FlStringList();
							stepMsgs.add("Time_interval_X#" + (i+1));
							if (errMeshNum != 0)
								stepMsgs.add("Reducing_time_interval_length");
							errorInRun = reportProgress(tlist, trange, step, tlistLast, lastStep, stepMsgs, stepMsgs.get(0));
							assembler.run();
						} catch (FlException fe) {
							rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
									errorInRun, adaptSN, adapSp);
							throw fe;
						}
					} finally {
						NativeThreadGuard.getInstance().release();
						if (errorInRun) {
							interrupted = ComputeControl.isInterrupted();
							if (ComputeControl.isCanceled()) {
								rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
										errorInRun, adaptSN, adapSp);
								throw new FlException("Canceled_computation");
							}
						}
						NativeArgs resultArgs = runState.getSecondaryResult();
						if (!interrupted && resultArgs != null && resultArgs.has("stop") && resultArgs.has("interrupted")) {
							interrupted = resultArgs.getInt("stop") == 1 && resultArgs.getInt("interrupted") == 1;
						}
						if (!interrupted && resultArgs != null && resultArgs.has("stop") && resultArgs.getInt("stop") > 0) {
							// A stop at minimal step or during a retry is fatal; otherwise the
							// step shrinks, e.g. 0.1 with rf 0.5 and minStep 0.01 gives 0.05.
							if (Math.abs(step-minStep) < 1e-14*minStep || errMeshNum != 0) {
								reportSolverError(feature, runState, resultArgs);
								rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
										errorInRun, adaptSN, adapSp);
								if (runState.getError() != null) {
									throw runState.getError();
								}
								throw new FlException("Time_adaption_interrupted");
							}
							// Step back and retry with a shorter interval
							err = true;
							// A failed last interval is no longer last, so the outer loop runs the
							// retry.
							if (lastStep) {
								lastStep = false;
							}
							step = Math.min(Math.max(step*reductionFactor, minStep), maxStep);
						}
					}
					
					if (err) {
						if (errorInRun) {
							ComputeControl.endStep();
						}
						break;
					}
					
					((SolverBase)timeSolver.getOperation()).setSolution(assembler.getSolution());
					((SolverBase)timeSolver.getOperation()).setXmesh(newXmesh);
					
					runState.getPrimaryResult().fetch("tsteps");
					// The native time step of this interval becomes the initial step of the next
					// one unless steps are manual, capped at the first spacing of tlist.
					if (runState.getSecondaryResult().has("timestep") && !runState.getPrimaryResult().getString("tsteps").equals("manual"))
						initStep = Math.min(runState.getSecondaryResult().getDouble("timestep"), tlist[1]-tlist[0]);
					xmesh = newXmesh;
					oldInterval = tlistLast;
					tlistLast = interval;
					first = false;
					i++;
					
					if (errorInRun) {
						// An interruption after a completed interval rolls back using the current
						// solution and xmesh rather than the start snapshots, then stops the run.
						if (interrupted) {
							rollbackAdaption(seq, seq.getSolutionnative(), xmesh, oldMeshes, ind, studyFeature, savePoint, l_xmeshNative, 
									errorInRun, adaptSN, adapSp);
							throw new FlException("Time_adaption_interrupted");
						}
						ComputeControl.endStep();
					}
					
					// Add new mesh
					if (!lastStep) {
						String newMeshTag = feature.getModel().mesh().uniquetag("mesh");
						feature.getModel().mesh().create(newMeshTag, geomSeq.tag());
						feature.set("tadapmesh", StringSplitter.replaceAt(meshTags, newMeshTag, meshTags.length));
					}
					break;
				}
												
				runState.getPrimaryResult().setString("autosavefilename", "");
				// The interval starts where tlistLast ends and spans step times the range, picking
				// up the output times inside it.
				interval = computeStepTimes(tlistLast, tlist, step, maxStep, minStep);
				
				// The interval is last when its end reaches the end of tlist within a relative
				// 1e-14.
				lastStep = Math.abs(1-(interval[interval.length-1]-tlist[0])/trange) < 1e-14;
				
				// Rescale the time list if extra sampling is used 
				double[] timeInterval = scaleTimeList(interval, samplePts);
								
				Solution newInitSol = sol;
				
				// Solve again to get sampling error estimate
				if (samplePts[samplePts.length-1]>1e-14) {
										
					// The sampling solve runs over the scaled sample times and yields the initial
					// solution for the pre-solve.
					setSolutionInit(runState, feature, newInitSol, timeInterval, initStep, consistent, first, trange);
					if (tmaOK)
						setTmaSolutionInit(runState, tmaSol, xmesh);
				
					try {
						newInitSol = solveSamplingError(seq, feature, timeSolver, runState, tlist, trange, tlistLast, mainPara, tmaOK, xmesh, tma, newInitSol, msgs);
						// solveSamplingError leaves a progress step open, so the flag is set for
						// the later endStep.
						errorInRun = true;
					} catch (FlException fe) {
						rollbackAdaption(seq, copySn, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, 
								true, adaptSN, adapSp);
						throw fe;	
					}
				} else {
					// Without sampling, progress is still reported once with zero step length to
					// carry the messages.
					errorInRun = reportProgress(tlist, trange, 0, tlistLast, false, msgs, "");										
				}
				
				if (newInitSol.getSolutionCount()==1 && timeInterval.length!=1) {
					// Time of the single initial solution
					double[] initTimes = {newInitSol.getTimes()[0]};
				}
			
				runState.getPrimaryResult().setInt("stepinfo", totalStepInfo);
				
				// Solve the current step on the current mesh
				runStepSolver(seq, feature, timeSolver, runState, savePoint, l_xmeshNative, localPara, studyFeature,
						ind, xmesh, adaptSN, adapSp, errorInRun, copySn, oldXmesh, oldMeshes1, newInitSol);
						
				solved = true;
				
				// Adapt step size using automatic interval length, only check for step time sizes
				// not spatial mesh quality
				if (feature.getString("tauto").equals("automatic") && !restricted) {
					// Growing tolerance
					double tol = 0.2;
					// Example: maxref 0.2 with tol 0.2 shrinks the step above 0.24 and grows it
					// below 0.16; growth is skipped on the last interval, on retries and at the
					// maximum step.
					double elmQty = calcTriFraction(runState, localPara, maxref, geomSeq.getSdim());
					
					if (elmQty>(1+tol)*maxref && Math.abs(step-minStep)>1e-14*minStep) {
						step = Math.min(Math.max(step*reductionFactor,minStep),maxStep);
						solved = false;
						restricted = true;
						if (errorInRun) {
							ComputeControl.endStep();
							errorInRun = false;	
						}
						msgs = new FlStringList();
						msgs.add("Reducing_time_interval_length");
						if (Math.abs(step-minStep)<1e-14*minStep)
							msgs.add("Minimal_interval_length");
						// continue re-enters the pre-solve branch with the new step; the growth
						// branch reaches the same point by falling through.
						continue;
					}
					if (elmQty<(1-tol)*maxref && Math.abs(step-maxStep)>1e-14*maxStep && 
							!lastStep && errMeshNum==0) {
						step = Math.min(Math.max(step*growthFactor,minStep),maxStep);
						solved = false;
						restricted = true;
						if (errorInRun) {
							ComputeControl.endStep();
							errorInRun = false;	
						}
						msgs = new FlStringList();
						msgs.add("Increasing_time_interval_length");
					}
				}
			}
			
		}
		
		// The last adapted xmesh becomes the active one, and the study mesh list goes back to the
		// original mesh.
		replaceXmeshNative(newXmesh, oldMeshes, savePoint, l_xmeshNative);
		
		adaptSN.updateInfo();
		adapSeq.setSolverMode(SOLVER_MODE.DONE);
		oldMeshes[ind] = orgMesh;
		studyFeature.set("mesh", oldMeshes);
	}

	/**
	 * Compute the weighted fraction of refined elements relative to the maximum refinement level. 
	 */
	private double calcTriFraction(SolverRunState runState, NativeArgs nArgs, double maxref, int sdim) {
		
		// Refinement levels per element come from the native result. The fraction is sum of
		// 2^(f*t) over nonzero levels t divided by 2^(f*max)*n, where f is 2 for rmethod 0 below
		// 3D and otherwise 1. Example: levels {0,1,2,0} with f 1 give (2+4)/(4*4) = 0.375.
		runState.getSecondaryResult().fetch("tri");
		int[] tri = null;
		if (runState.getSecondaryResult().has("tri")) {
			tri = runState.getSecondaryResult().getInts("tri");
		}
		double elmQty = maxref;
		if (tri!=null && tri.length >0) {
			elmQty = 0;
			int len = tri.length;
			double factor = 1;
			if (nArgs.has("rmethod") &&
				nArgs.getInt("rmethod")==0 && sdim<3)
				factor = 2;
			int maxTri = Math.max(ArrayStats.maxValue(tri), 1);
			for (int j=0; j<len; j++) {
				if (tri[j]!=0)
					elmQty += Math.pow(2,(factor*tri[j]));
			}
			elmQty /= (Math.pow(2,(factor*maxTri))*len);
		}
		return elmQty;
	}
	
	/**
	 * Report progress to status bar.
	 */
	private boolean reportProgress(double[] tlist, double trange, double stepLength, double[] prevInterval, 
			boolean lastStep, FlStringList msgs, String currStateTxt) {
		// previous is the completed fraction of the range; on the last interval the step shown is
		// cut to what remains, e.g. previous 0.9 and step 0.2 show 0.1.
		double previous=0;
		if (prevInterval!=null && prevInterval.length > 0) {
			previous = (prevInterval[prevInterval.length-1] - tlist[0])/trange;
			if (lastStep)
				stepLength = Math.min(stepLength, Math.abs(1-previous));
		}	
		ComputeControl.reportStep("Time_adaption", Math.abs(previous), stepLength, msgs.toArray(), currStateTxt);
		// Always true; callers use it to remember that a progress step is open.
		return true;
	}
	
	private void runStepSolver(SolverSequence seq, SolverFeature feature, SolverFeature timeSolver, 
			SolverRunState runState, SavePoint savePoint, XMeshNative l_xmeshNative,
			NativeArgs localPara, StudyFeature studyFeature, int ind, Xmesh xmesh, SolutionNative solVec,
			SavePoint adapSp, boolean errorInRun, SolutionNative seqSol, Xmesh oldXmesh, String[] oldMeshes1,
			Solution initSol) {
		
		// Pre-solve on the current mesh with StepAssembler, whose results feed the refinement
		// fraction and adaptMesh; a failure rolls back the whole adaption before rethrowing.
		localPara.putSolution("init", initSol);
		MatrixAssemblerBase assembler = new StepAssembler(xmesh, localPara, runState.getSecondaryResult(), seq.tag() +"/" + feature.tag(),
				seq.getStudy() == null ? 
						false : seq.getStudy().isGenConv());		
		if (runState.getSolution()!=null)
			assembler.setSolution(runState.getSolution());
		else
			assembler.initDefault();
		setSequenceSolution(seq, timeSolver, assembler.getSolution());
		try {
			assembler.run();
		} catch (FlException fe) {
			rollbackAdaption(seq, seqSol, oldXmesh, oldMeshes1, ind, studyFeature, savePoint, l_xmeshNative, errorInRun, 
					solVec, adapSp);
			throw fe;	
		}			
	}
	
	private Solution solveSamplingError(SolverSequence seq, SolverFeature feature, 
			SolverFeature timeSolver, SolverRunState runState, double[] tlist,
			double trange, double[] interval, NativeArgs mainPara, boolean tmaOK, 
			Xmesh xmesh, NativeArgs tma, Solution newInitSol, FlStringList msgs) {
		
		// Local parameters
		NativeArgs localPara = runState.getPrimaryResult();
		localPara.remove("callback");
		localPara.remove("callbfreq");
		localPara.remove("callblevel");
		localPara.remove("callbtag");
		localPara.fetch("convinfo");
		if (localPara.has("convinfo")) {
			int convInfo = localPara.getInt("convinfo");
			localPara.setInt("convinfo", Math.max(0, convInfo-1));			
		}
		
		localPara.fetch("tsteps");
		// Unless steps are manual, the solve uses free stepping with consistent set to 2.
		if (!localPara.getString("tsteps").equals("manual")) {
			localPara.setInt("consistent", 2);
			localPara.setString("tsteps", "free");
		}
		
		boolean failed = false;
		MatrixAssemblerBase assembler = ((SolverBase)timeSolver.getOperation()).createAssembler(xmesh, localPara, runState.getSecondaryResult());
		
		// A solution already held by the run state replaces the given initial guess and is the
		// fallback if sampling fails.
		if (runState.getSolution() != null) {
			newInitSol = runState.getSolution();
			assembler.setSolution(newInitSol);
		} else {
			assembler.initDefault();
		}
			
		setSequenceSolution(seq, timeSolver, assembler.getSolution());
		
		boolean errFlag;
		try {
			msgs.add("Sampling_error_estimate");
			errFlag = reportProgress(tlist, trange, 0, interval, false, msgs, msgs.get(0));
			assembler.run();
		} catch (FlException fe) {
			throw fe;	
		}
		
		if (errFlag) {
			if (ComputeControl.isCanceled()) {
				throw new FlException("Canceled_computation");
			}
			if (ComputeControl.isInterrupted()) {
				throw new FlException("Time_adaption_interrupted");
			}
			// A stop with an error message keeps the initial estimate and reports the failure
			// instead of aborting.
			if (runState.getSecondaryResult()!=null && runState.getSecondaryResult().has("stop") && runState.getSecondaryResult().getInt("stop")>0) {
				reportSolverError(feature, runState, runState.getSecondaryResult());
				if (runState.getError() != null) {
					// Keep the initial estimate
					failed = true;
					ComputeControl.endStep();
					FlStringList tmpMsgs = new FlStringList();
					tmpMsgs.add("Failed_to_sample_error_estimate._Using_initial_estimate");
					reportProgress(tlist, trange, 0, interval, false, tmpMsgs, "");
				}
			}				
		}
		
		// On success the sampled sequence solution becomes the next initial solution.
		if (!failed)
			newInitSol = seq.getSolution();			
		
		// Resets the run state's arguments so the pre-solve starts from the time solver's
		// settings.
		runState.setSecondaryResult(new NativeArgs());
		runState.setPrimaryResult(new NativeArgs(mainPara));							
		return newInitSol;

	}
	
	/**
	 * Report solver error
	 */
	private void reportSolverError(SolverFeature feature, SolverRunState runState, NativeArgs nArgs) {
		
		// The first message becomes the exception text and the rest are appended; with no messages
		// the run state's error is left as it was.
		if (nArgs.has("msg")) {
			String[] errMsg = nArgs.getStrings("msg");		
			if (errMsg.length>0) {
				FlException fe = new FlException(errMsg[0]);
				for (int i=1; i<errMsg.length; i++)
					fe.appendMessage(errMsg[i]);
				runState.setError(addError(feature, fe));						
			}	
		}
	}
	
	private void setSequenceSolution(SolverSequence seq, SolverFeature timeSolver, Solution sol) {
		// Wraps the solution in a new native solution bound to the time solver's model and
		// installs it as the sequence's solution.
		SolutionNative sn = ModelFactory.eINSTANCE.createSolutionNative();
		sn.setModelRef(timeSolver.getModel());
		sn.setSolution(sol);
		seq.setSolutionnative(sn);
		seq.setSolType(SOLSEQ_TYPES.SEQUENCE);
	}
	
	private void rollbackAdaption(SolverSequence seq, SolutionNative seqSol, Xmesh oldXmesh, 
			String[] oldMeshes1, int ind, StudyFeature studyFeature, SavePoint savePoint, XMeshNative l_xmeshNative, 
			boolean errorInRun, SolutionNative solVec, SavePoint adapSp) {
		
		// Restores the given solution, xmesh and study mesh list. An output save point with one
		// empty solution entry is reset to the given solution and original mesh list; with more
		// entries only an empty last one is dropped. An open progress step is closed.
		seq.setSolutionnative(seqSol);
		replaceXmeshNative(oldXmesh, oldMeshes1, savePoint, l_xmeshNative);	
		oldMeshes1[ind] = orgMesh;
		studyFeature.set("mesh", oldMeshes1);
				
		// Erase already generated solutions and meshes
		int size = solVec.getSolutionGen().size();
		if (size==1 && solVec.getSolutionGen().get(0).getSolutionCount()==0) {
			solVec.setSolution(seqSol.getSolution());
			adapSp.getXmesh().setXmesh(oldXmesh);
			for (int j=adapSp.getMeshes().size()-1; j>=0; j--)
				adapSp.getMeshes().remove(j);
			adapSp.getMeshes().add(oldMeshes1);
		} else {
			if (size>1)	{
				if (solVec.getSolutionGen().get(size-1).getSolutionCount()==0) {
					solVec.getSolutionGen().remove(size-1);
					adapSp.getXmeshnativeGen().remove(size-1);
					adapSp.getMeshes().remove(size-1);
				}
			}
		}
		
		solVec.updateInfo();
		
		if (errorInRun)
			ComputeControl.endStep();
	}
	
	private void setSolutionInit(SolverRunState runState, SolverFeature feature, Solution newInitSol, 
			double[] timeInterval, double initStep, int consistent, boolean first, double trange) {
		
		// Solution, time list and time scale are set for every interval, while restart settings
		// (consistent, initialstep) apply only from the second interval on.
		runState.getPrimaryResult().putSolution("init", newInitSol );			
					
		runState.getPrimaryResult().putDoubles("tlist", timeInterval);
		runState.getPrimaryResult().setDouble("timederivfactor", 1/Math.abs(trange));

		// Use restart parameters
		if (!first) {
			if (consistent>-1)
				runState.getPrimaryResult().setInt("consistent", consistent);
			// A user restart step takes precedence over the recorded native step, which applies
			// only when positive.
			if (feature.getBoolean("initialsteprestartactive"))
				runState.getPrimaryResult().setDouble("initialstep", feature.getDouble("initialsteprestart"));
			else if (initStep>0)
				runState.getPrimaryResult().setDouble("initialstep", initStep);
		}
	}

	private void setTmaSolutionInit(SolverRunState runState, Solution initSol, Xmesh xmesh) {

		runState.getPrimaryResult().putSolution("u", initSol);
		
	}
	
	private Mesh adaptMesh(Mesh oldMesh, SolverRunState runState, GeomSequence geomSeq, int geomNum) {		
		NativeArgs res = new NativeArgs();
		// The builder reads the refinement data from the secondary result; res receives the
		// builder's own output arguments.
		AdaptedMeshBuilder mb = new AdaptedMeshBuilder(oldMesh, geomSeq.getGeom(), runState.getSecondaryResult(), res);
		mb.build();
		return mb.getResult();
	}
	
	/**
	 * Get initial values.
	 */
	private NativeArgs initArgs(Solution sol, Xmesh xmesh) {
		NativeArgs res = new NativeArgs();
		res.putSolution("init", sol);
		res.putXmesh("xmesh", xmesh);
		return res;
	}

	/**
	 * Get initial values for all solutions.
	 */
	private NativeArgs initArgsAllSolutions(Solution sol, Xmesh xmesh) {
		NativeArgs res = new NativeArgs();
		// solnum lists every stored solution, 0 to count-1, so all of them are interpolated; with
		// none stored the key is omitted.
		int[] arr = new int[sol.getSolutionCount()];
		for (int i=0; i<arr.length; i++)
			arr[i] = i;
		if (arr.length>0)
			res.putInts("solnum", arr);
		res.putSolution("init", sol);
		res.putXmesh("xmesh", xmesh);
		return res;
	}
	
	private SavePoint extendSavePoint(SavePoint savePoint, SolverFeature feature, StudyFeature studyFeature, 
			SolverRunState runState, String[] oldMeshes, String spTag, String seqTag) {
		Model model = feature.getModel();
		// The mesh list goes to the study first so that meshextend builds on the adapted mesh.
		studyFeature.set("mesh", oldMeshes);

		String mCase = runState.getLabel();
		SolverFeature stdFeature = null;
		SolverSequence seq = feature.getModel().sol(seqTag);
		Iterator svIter = seq.feature().iterator();
		while (svIter.hasNext()) {
			PropFeature df = (PropFeature)svIter.next();
			// If several study-step features exist, the last one found is used.
			if  (df.getOperationID().equals(SolverOperationNames.Names.STUDYSTEP.getPrimaryName()))
				stdFeature = (SolverFeature)df;
		}
		
		boolean splitComplex = false;
		if (stdFeature!=null) {
			((ISolverOperation)stdFeature.getOperation()).mCaseHandle(seq, stdFeature, mCase, true);
			splitComplex = stdFeature.getBoolean("splitcomplex");
		}
		
		// Extend save point
		SavePoint extendedSp = model.meshextend(spTag, runState.getLabel(), false, feature.getModel().sol(seqTag),
				splitComplex);	
		
		if (stdFeature!=null)
			((ISolverOperation)stdFeature.getOperation()).mCaseHandle(seq, stdFeature, mCase, false);
		
		return extendedSp;
	}

	/**
	 * Helper function to store adapted mesh.
	 */
	private void initAdaptedMesh(SolverFeature feature, Mesh meshData, String[] oldMeshes, int ind) {
		// The newest "tadapmesh" entry receives the mesh data as an adapted mesh, and its tag
		// replaces the geometry's entry at ind.
		String[] meshTags = feature.getStringArray("tadapmesh");					
		MeshSequence mesh = feature.getModel().mesh(meshTags[meshTags.length-1]);
		mesh.initialize(meshData, MESH_TYPES.ADAPTED);
		oldMeshes[ind] = mesh.getTag();
	}
		
	/**
	 * Helper function to reset study step.
	 */
	private void resetStudyStep(SolverFeature feature, SolverRunState runState, String seqTag) {
		String mCase = runState.getLabel();
		SolverFeature stdFeature = null;
		SolverSequence seq = feature.getModel().sol(seqTag);
		Iterator svIter = seq.feature().iterator();
		while (svIter.hasNext()) {
			PropFeature df = (PropFeature)svIter.next();
			if  (df.getOperationID().equals(SolverOperationNames.Names.STUDYSTEP.getPrimaryName()))
				stdFeature = (SolverFeature)df;
		}
		
		if (stdFeature!=null)
			((ISolverOperation)stdFeature.getOperation()).mCaseHandle(seq, stdFeature, mCase, false);
	}

	private Mesh extractMesh(Xmesh xmesh, GeomSequence geomSeq, int geomNum) {
		// Mesh 0 of the geometry at geomNum is converted to a simplex mesh.
		Mesh meshBase = xmesh.getMesh(geomNum, 0);

		NativePropBuilder propSet = new NativeArgs();
		return meshBase.convertToSimplex(new NativeArgs(), propSet, geomSeq.getGeom());
	}
	
	private double[] computeStepTimes (double[] oldInterval, double[] tlist, 
			double step, double upperStepLimit, double lowerStepLimit) {
		// Example: tlist {0,1,2,3,4}, last interval ending at 1.5 and step 0.5 give nextPos
		// min(1.5+2, 4) = 3.5; output times strictly between are 2 and 3, so the result is
		// {1.5,2,3,3.5}. Without a previous interval it starts at tlist[0].
		double currentPos = tlist[0];
		int finalI = tlist.length-1;
		double trange = tlist[finalI] - tlist[0];
		double nextPos = currentPos + trange*step;

		if (oldInterval!=null) {
			currentPos = oldInterval[oldInterval.length-1];
			if (trange>0)
				nextPos = Math.min(currentPos + trange*step, tlist[finalI]);
			else
				nextPos = Math.max(currentPos + trange*step, tlist[finalI]);
		}
		
		// Find first index
		int startI = 0;
		// The tolerance scales with the range, so times within 1e-8 of the range from the start
		// count as already passed.
		double tol = 1e-8*trange;
		for (int i=0; i<tlist.length; i++) {
			if (trange>0 && tlist[i]>currentPos+tol)
				break;
			else if (trange<0 && tlist[i]<currentPos+tol)
				break;
			startI++;
		}
		
		// Find intervals
		int resInt = 2;
		for (int i=startI; i<tlist.length; i++) {
			if (trange>0) {
				if (tlist[i]>currentPos+tol && tlist[i]<nextPos-tol)
					resInt++;
				else if (tlist[i]>nextPos)
					break;
			} else {
				if (tlist[i]<currentPos+tol && tlist[i]>nextPos-tol)
					resInt++;
				else if (tlist[i]<nextPos)
					break;
			}
		}
		
		double[] result = new double[resInt];
		result[0] = currentPos;
		for (int i=1; i<resInt-1; i++)
			result[i] = tlist[startI+i-1];
		result[resInt-1] = nextPos;
	
		return result;
	}
	
	private double[] scaleTimeList(double[] tlistSub, double[] tlistSuper) {
		
		// Relative sample points map into the interval, e.g. {1.5,...,3.5} with {0,0.5,1} gives
		// {1.5,1.5,2.5,3.5}; a zero last point gives only the start time.
		double currentPos = tlistSub[0];
		if (tlistSuper[tlistSuper.length-1]<1.e-14)
			return new double[]{currentPos};
		
		int finalI = tlistSub.length-1;
		double trange = tlistSub[finalI] - tlistSub[0];
		double[] result = new double[tlistSuper.length+1];
		result[0] = tlistSub[0];
		for (int i=0; i<tlistSuper.length; i++)
			result[i+1] = tlistSub[0] + tlistSuper[i]*trange;

		return result;
	}
	
	private Solution restoreSolution (SolverFeature feature, SavePoint savePoint, XMeshNative l_xmeshNative, String[] oldMeshes, 
			int ind, SolutionNative solVec, SavePoint adaptSp, Model model, Xmesh xmesh, Solution initSol,
			boolean rollbackToOrgMesh) {
		// Removes the failed adapted mesh from both models. The geometry's entry goes back to the
		// original mesh or, when not rolling back to it, to the mesh of entry size-2. The two
		// newest solution and mesh entries are removed and one "tadapmesh" tag is dropped.
		Model threadModel = feature.getModel();
		String meshTag = oldMeshes[ind];
		threadModel.mesh().remove(meshTag);					
		model.mesh().remove(meshTag);
				
		int size = solVec.getSolutionGen().size();
		Xmesh oldXmesh = xmesh;
		Solution oldSol = initSol;
		oldMeshes[ind] = orgMesh;
		
		if (!rollbackToOrgMesh) {
			// Mesh list entries are copies of the study mesh list, so this geometry's mesh tag sits at
			// index ind; entry size-2 is the last interval kept after the two newest ones are removed below.
			oldMeshes[ind] = adaptSp.getMeshes().get(size-2)[ind];
			Solution keptSol = solVec.getSolutionGen().get(size-2);
			xmesh = adaptSp.getXmeshnativeGen().get(size-2).getXmesh();				
			NativeArgs ta = initArgs(keptSol, xmesh);
			// solnum {0} interpolates only the first stored solution of the kept entry.
			ta.replaceInts("solnum", new int[1]);
			oldSol = xmesh.interpolate(ta);
		}
		
		String[] meshTags = feature.getStringArray("tadapmesh");

		// Erase already generated solutions and meshes
		for (int ii=size-1; ii>=size-2; ii--)	{
			solVec.getSolutionGen().remove(ii);
			adaptSp.getXmeshnativeGen().remove(ii);
			adaptSp.getMeshes().remove(ii);
		}
			
		feature.set("tadapmesh", StringSplitter.truncate(meshTags,  meshTags.length-1));
		solVec.updateInfo();
		
		replaceXmeshNative(xmesh, oldMeshes, savePoint, l_xmeshNative);
		// The active xmesh becomes the given rollback xmesh, after the save point is switched to
		// the kept entry's xmesh.
		l_xmeshNative.setXmesh(oldXmesh);
		
		return oldSol;
	}
	
	private static class ErrorEstimation extends AbstractSolverProps {
		
		private static ErrorEstimation instance = new ErrorEstimation();
		
		protected ErrorEstimation() {
			super("errorestimation", "Error_estimation");
		}
		
		public static ErrorEstimation getInstance() {
			return instance;
		}
		
		@Override
		public void addProps(PropertyRegistry reg, PropFeature feature) {
			// Error estimate select
			ChoiceProp2 chProp = new ChoiceProp2("eefuntime", "Error_estimate", "user", new String[]{"user"}, new String[]{"User"});
			chProp.registerProp("user", new ChoiceProp("eefunctime", "Error_indicator", ""));
			
			PropConstraints constraint = new PropConstraints();
			// Sample points are fractions of each interval, bounded to [0, 1].
			constraint.add(new RangeBound(0, 1));
			
			chProp.registerProp("user", new ExpressionProp("samplepts", "Sample_points", "range(0.0,0.1,1.0)", constraint));
			
			reg.registerProp(chProp);
		}			
		
	}
	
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
			PropAnnotationInfo.Condition visible = createControlCheck(feature);
			
			// Mesh geometry
			GeomReference geomRef = new GeomReference(feature, feature.getModel().geom(), null, null);
			// The adaption geometry; leaving it unset makes getProps skip every native parameter.
			ReferenceProperty geomProp = new ReferenceProperty("timeadapgeom", "Adaption_in_geometry", geomRef);			
			SolverProperties.applyVisibilityCondition(geomProp, visible);
			reg.registerProp(geomProp);
									
			// Time interval
			ChoiceProp2 chProp = new ChoiceProp2("tauto", "Time_interval_length", "manual", 
					new String[]{"manual", "automatic"}, new String[]{"Manual", "Automatic"});
			chProp.annotate().setSection("Time_interval_control");
			reg.registerProp(chProp);

			PropConstraints constraint = new PropConstraints();
			constraint.add(new RangeBound(0, 1));			
			chProp.registerProp("automatic", new DoubleProp("elfrac", "Fraction_of_maximum_refinement", "0.2", constraint));

			constraint = new PropConstraints();
			constraint.add(new MinBound(1));						
			chProp.registerProp("automatic", new DoubleProp("gf", "Interval_growth_factor", "2.0", constraint));

			constraint = new PropConstraints();
			constraint.add(new RangeBound(0, 1));			
			DoubleProp prop = new DoubleProp("rf", "Interval_reduction_factor", "0.5", constraint);
			chProp.registerProp("automatic", prop); 
			// The reduction factor is shared by both modes, as the retry after a failed interval
			// needs it.
			chProp.registerProp("manual", prop);

			constraint = new PropConstraints();
			constraint.add(new MinBound(0));			
			constraint.add(new UnitCheck(PhysicalQuantityID.TIME.dimension(), reg.getUnitConverter(), feature));			
			Property tprop = new DoubleProp("tfrac", "Interval_length", 0.1, constraint);
			// Each toggle takes the value's name plus "active", e.g. "tfracactive", the keys
			// solveAdaption reads.
			BooleanProp bProp = new BooleanProp(tprop.getName()+"active", "Interval_length", false);				
			chProp.registerProp("manual", tprop); 
			chProp.registerProp("manual", bProp); 

			tprop = new DoubleProp("tfracauto", "Initial_interval_length", 0.1, constraint);
			bProp = new BooleanProp(tprop.getName()+"active", "Initial_interval_length", false);				
			chProp.registerProp("automatic", tprop); 
			chProp.registerProp("automatic", bProp); 

			constraint = new PropConstraints();
			constraint.add(new MinBound(0));			
			constraint.add(new UnitCheck(PhysicalQuantityID.TIME.dimension(), reg.getUnitConverter(), feature));			
			tprop = new DoubleProp("minti", "Minimal_interval_length", 0.01, constraint);
			bProp = new BooleanProp(tprop.getName()+"active", "Minimal_interval_length", false);				
			chProp.registerProp("automatic", tprop); 
			chProp.registerProp("manual", tprop); 			
			chProp.registerProp("automatic", bProp);
			chProp.registerProp("manual", bProp);
			
			ChoiceProp2 elProp = new ChoiceProp2("elselect", "Element_selection", "globalmin", 
					new String[]{"globalmin", "worst", "elements"}, 
					new String[]{"Rough_global_minimum", "Fraction_of_worst_error", "Fraction_of_elements"});
			elProp.annotate().setSection("Mesh_element_control");
			elProp.registerProp("globalmin", new DoubleProp("globalminpar", "Element_growth_rate", 1.7));
			elProp.registerProp("worst", new DoubleProp("worstpar", "Element_fraction", 0.5));
			elProp.registerProp("elements", new DoubleProp("elementspar", "Element_fraction", 0.5));
			chProp.registerProp("manual", elProp); 

			ChoiceProp2 elSelTProp = new ChoiceProp2("elselectauto", "Element_selection", "globalmin", 
					new String[]{"globalmin"}, new String[]{"Rough_global_minimum"});
			elSelTProp.annotate().setSection("Mesh_element_control");
			elSelTProp.registerProp("globalmin", new DoubleProp("globalminparauto", "Element_growth_rate", 1.7));
			chProp.registerProp("automatic", elSelTProp); 
	
			// Automatic refinement method
			reg.registerProp(new ChoiceProp2("rmethod", "Refinement_method", "longest", 
					new String[]{"longest", "regular"}, new String[]{"Longest", "Regular"}));

			// Maximum number of local refinements
			reg.registerProp(new IntegerProp("ngenlocal", "Maximum_element_refinements", 2, new IntRange(0)));
			
			// Convert to simplex mesh
			reg.registerProp(new BooleanProp("convertmesh", "Convert_to_simplex_mesh", true));
					
			// Hidden cap on the element count.
			Property tintProp = new IntegerProp("maxt", "Maximum_number_of_elements", 10000000);
			tintProp.annotate().setHidden();
			reg.registerProp(tintProp);					
		}

	}
	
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

			// Read-only output sequence that getAdaptionSol fills.
			PropertyHandle solHandle = SolverProperties.solutionGroup(feature, "tadapsol", feature.getModel().sol(), "none", "None", null, null);
			solHandle.annotate().setWidgetType(IAnnotation.WidgetType.SOLUTION_SELECT);
			// Add sequence descriptor annotation
			solHandle.annotate().addDescriptor(new SolSeqDescriptor(feature, "tadapsol"));
			solHandle.annotate().setReadOnly();
			reg.registerProp(solHandle);

			// Read-only list of adapted meshes, one per interval, kept by getAdaptionMesh and
			// solveAdaption.
			StringArrayProp prop = new StringArrayProp("tadapmesh", "Meshes", new String[]{"None"});
			prop.annotate().setWidgetType(IAnnotation.WidgetType.MESH_LIST);
			prop.annotate().setReadOnly();
			reg.registerProp(prop);		
		}			
	}
			
	private static class RestartProps extends AbstractSolverProps {
		
		private static RestartProps instance = new RestartProps();
		
		protected RestartProps() {
			super("restart", "Restart");
		}
		
		public static RestartProps getInstance() {
			return instance;
		}
				
		@Override				
		public void addProps(PropertyRegistry reg, PropFeature feature) {
			
			// Initial step
			IUnitConverter uc = reg.getUnitConverter();
			PropConstraints pc = new PropConstraints();
			pc.add(new MinBound(0.0));
			pc.add(new UnitCheck(PhysicalQuantityID.TIME.dimension(), uc, feature));
			// Initial step for restarted intervals, applied only with "initialsteprestartactive"
			// on.
			Property prop = new DoubleProp("initialsteprestart", "Initial_step", 0.001, pc);
			BooleanProp bProp = new BooleanProp(prop.getName()+"active", "Initial_step", false);				
			reg.registerProp(prop);
			reg.registerProp(bProp);
						
			// Consistent initialization
			ChoiceOptions choiceOpts1 = new ChoiceOptions(new String[]{"off", "on", "bweuler"}, new String[]{"Off", "On", "Backward_Euler"});
			reg.registerProp(new ChoiceProp("consistentrestart", "Consistent_initialization", "off", choiceOpts1));
		}			
	}
	
}
