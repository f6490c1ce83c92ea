/*
 * Drives one solver node run. doExecute checks the input, clears cached results, and requires a
 * save point with an xmesh whose multigrid sub-levels have no more DOFs than the top level. It
 * then calls addProp, runSolve and fireSolvedEvent in that order on a copied run state. The
 * default runSolve shares a new secondary result with the outer state, writes a recovery file, and
 * runs the assembler that createAssembler builds. It installs a new SolutionNative before the run
 * and puts the previous one back if the run throws FlException.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.applapi.SolEventInfo;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativeCallbacks;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.cluster.ClusterSync;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

import org.eclipse.emf.ecore.EObject;

public abstract class SolverBase extends SolverSequenceNode
{
  public SolverBase(final String s, final AbstractSolverProps[] array) {
    super(s, array);
  }
  
  @Override
  public final void doExecute(final SolverRunState solverRunState) {
    this.checkSolverInput(solverRunState);
    // Clears results from a previous run so fireSolvedEvent cannot report stale data if this run
    // fails.
    this.solution = null;
    this.xmesh = null;
    this.sequence.getSolutioninfo().clear();
    // addProp and runSolve write into this copy; the outer state receives only the secondary
    // result.
    final SolverRunState solverRunState2 = new SolverRunState(solverRunState);
    final SavePoint savePoint = this.sequence.getSavePoint();
    if (savePoint == null || savePoint.getXmesh() == null || savePoint.getXmesh().getXmesh() == null) {
      throw new FlException("No_solver_configuration");
    }
    final XMeshNative xmesh = savePoint.getXmesh();
    final int[] dofs = xmesh.getXmesh().getDofCounts();
    // Index 0 is the top level; every sub-level from index 1 is compared with it. For example,
    // counts {100, 200, 5} throw.
    for (int i = 1; i < dofs.length; ++i) {
      if (dofs[i] > dofs[0]) {
        throw new FlException("Multigrid_sub-level_has_more_degree_of_freedoms_than_top-level");
      }
    }
    this.addProp(solverRunState2);
    this.runSolve(solverRunState, solverRunState2, savePoint, xmesh);
    this.fireSolvedEvent(solverRunState2.getSecondaryResult());
  }
  
  protected void runSolve(final SolverRunState solverRunState, final SolverRunState solverRunState2, final SavePoint savePoint, final XMeshNative xMeshNative) {
    this.checkSolverInput(solverRunState2);
    solverRunState2.setSecondaryResult(new NativeArgs());
    solverRunState.setSecondaryResult(solverRunState2.getSecondaryResult());
    final SolutionNative solutionnative = this.sequence.getSolutionnative();
    // Optimization keeps initu even when it is empty; other operations pass it only when it holds
    // a value.
    if (!"Optimization".equals(this.feature.getOperationID())) {
      solverRunState2.getPrimaryResult().ensureProp("initu");
      if (solverRunState2.getPrimaryResult().isPropEmpty("initu")) {
        solverRunState2.getPrimaryResult().removeProp("initu");
      }
    }
    // The recovery file is written before the assembler is built and run.
    saveRecovery(solverRunState, solverRunState2, this.feature, this.sequence);
    final MatrixAssemblerBase assembler = this.createAssembler(xMeshNative.getXmesh(), solverRunState2.getPrimaryResult(), solverRunState2.getSecondaryResult());
    // A solution carried in the run state is the starting point; without one, the assembler builds
    // its default.
    if (solverRunState2.getSolution() != null) {
      assembler.setInitialSolution(solverRunState2.getSolution());
    }
    else {
      assembler.initDefaultSolution();
    }
    // The new solution wrapper replaces the sequence's current one before the run; the previous
    // one, read earlier, is restored if run throws FlException.
    final SolutionNative solutionNative = ModelFactory.eINSTANCE.createSolutionNative();
    solutionNative.setModelRef(this.feature.getModel());
    solutionNative.setSolution(assembler.getSolution());
    // Names the solution parameter after the kind of solver node: volume for plug-flow solvers,
    // time for time-dependent ones.
    if (this.feature.getOperation() instanceof SolverPlugflow) {
      assembler.getSolution().setParamName("Volume");
    }
    else if (this.feature.getOperation() instanceof SolverTimeBase) {
      assembler.getSolution().setParamName("Time");
    }
    this.sequence.setSolutionnative(solutionNative);
    this.sequence.setSolType(SOLSEQ_TYPES.SEQUENCE);
    this.registerPlotWhileSolvingCallback(this.sequence, this.feature);
    try {
      assembler.run();
    }
    catch (FlException ex) {
      this.sequence.setSolutionnative(solutionnative);
      throw ex;
    }
    finally {
      // Clears the run state's solution whether run succeeds or fails, and resets the native
      // callbacks registered for plotting.
      solverRunState2.setSolution(null);
      NativeCallbacks.getInstance().reset();
    }
    this.solution = assembler.getSolution();
    this.xmesh = savePoint.getXmesh().getXmesh();
  }
  
  protected void checkSolverInput(final SolverRunState solverRunState) {
    final String label = solverRunState.getLabel();
    final String detail = solverRunState.getDetail();
    // Only empty strings fail these checks; a null label or detail passes, because "".equals(null)
    // is false.
    if ("".equals(label)) {
      throw new FlException("No_studystep_found");
    }
    if ("".equals(detail)) {
      throw new FlException("No_dependent_variables_found");
    }
  }
  
  public static void saveRecovery(final SolverRunState solverRunState, final SolverRunState solverRunState2, final SolverFeature solverFeature, final SolverSequence solverSequence) {
    try {
      if (SystemUtil.isCluster()) {
        // The cluster lock is held for the whole method and released in the finally block, even
        // when saving fails.
        ClusterSync.lock(ClusterSync.defaultLock());
      }
      // A non-main cluster process, or the system property cs.autosave set to anything but "on"
      // (the default), gets an empty autosave file name.
      if (SystemUtil.isCluster() && !ClusterSync.isMainProcess() || !"on".equals(System.getProperty("cs.autosave", "on"))) {
        solverRunState2.getPrimaryResult().putString("autosavefilename", "");
      }
      else {
        String imageName = null;
        try {
          // The model image name is cleared while the recovery file is saved and restored in the
          // finally block even if the save throws.
          imageName = solverSequence.getModel().getModelImageName();
          if (imageName != null) {
            solverSequence.getModel().setModelImageName(null);
          }
          ModelInternalUtil.saveRecoveryFile(solverSequence.getModel());
        }
        finally {
          if (imageName != null) {
            solverSequence.getModel().setModelImageName(imageName);
          }
        }
        final String recoveryDir = com.zentaria.util.methods.RecoveryPaths.getRecoveryDirectory();
        solverRunState.getPrimaryResult().ensureProp("autosavefilename");
        // The file name comes from the outer state and is joined to the recovery directory, giving
        // "<dir><separator><name>".
        final String fileName = solverRunState.getPrimaryResult().getString("autosavefilename");
        if (!"Optimization".equals(solverFeature.getOperationID())) {
          solverRunState2.getPrimaryResult().putString("autosavefilename", recoveryDir + File.separator + fileName);
        }
        else {
          // For Optimization, the path goes into the solprop sub-props instead of the top-level
          // props.
          solverRunState2.getPrimaryResult().ensureProp("solprop");
          solverRunState2.getPrimaryResult().getSubProps("solprop").putString("autosavefilename", recoveryDir + File.separator + fileName);
        }
      }
    }
    finally {
      if (SystemUtil.isCluster()) {
        ClusterSync.unlock();
      }
    }
  }
  
  protected abstract void addProp(final SolverRunState p0);
  
  protected abstract MatrixAssemblerBase createAssembler(final Xmesh p0, final NativePropBuilder p1, final NativePropBuilder p2);
  
  protected final void fireSolvedEvent(final NativeArgs nativeArgs) {
    // beforeSolve always runs; afterSolve and the event follow only when a solution exists.
    this.beforeSolve(nativeArgs);
    if (!this.hasSolution()) {
      return;
    }
    this.afterSolve(nativeArgs);
    final SolEventInfo solEventInfo = new SolEventInfo(this.solution);
    StudyFeature studyFeature = null;
    // Finds the study of the last study step before this node; it stays null when no such step
    // references a StudyFeature, and the event is fired with null.
    for (final PropFeature propFeature : this.sequence.feature()) {
      if (propFeature.tag().equals(this.feature.tag())) {
        break;
      }
      if (!propFeature.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
        continue;
      }
      final EObject reference = propFeature.getReference("studystep");
      if (!(reference instanceof StudyFeature)) {
        continue;
      }
      studyFeature = (StudyFeature)reference;
    }
    this.sequence.getModel().getModelEventManager().fireMultiphysicsEvent(new MultiphysicsEvent(studyFeature, solEventInfo));
  }
  
  protected void beforeSolve(final NativeArgs nativeArgs) {
  }
  
  protected void afterSolve(final NativeArgs nativeArgs) {
  }
  
  @Override
  public final boolean isAttributeOperation() {
    return false;
  }
  
  @Override
  public final boolean hasSolverLog() {
    return true;
  }
  
  /**
   * Lets subclasses that override runSolve publish their own results for fireSolvedEvent.
   */
  protected void setSolution(final Solution solution) {
    this.solution = solution;
  }
  
  protected void setXmesh(final Xmesh xmesh) {
    this.xmesh = xmesh;
  }
}
