/*
 * Assembles the matrices that the user switches on, in up to two native runs. A MatrixAssembler
 * run produces the Assemble and Optimization matrices, and a FemlinAssembler run produces the
 * Femlin (eliminated) matrices. runSolve decides which runs are needed from the boolean settings
 * keyed by each matrix code; addProp fills the props for the first run and addFemlinProps those
 * for the second. The outer run state receives the secondary result of whichever run happens
 * first. postCreateInit adds an advanced child and turns on eigenvalue naming after an
 * eigenvalue-type study step.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.solver.FemlinAssembler;
import com.zentaria.nativemph.assembly.MatrixAssembler;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativeCallbacks;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.util.classes.FlStringList;

import java.util.ArrayList;

public class SolverAssemble extends SolverMatrices
{
  public SolverAssemble(final String tag) {
    // Each settings group is a singleton created in its class's static block; the log group is
    // shared with other solver nodes.
    super(tag, new AbstractSolverProps[] { EliminatedOutput.getInstance(), NonEliminatedOutput.getInstance(), OptimizationOutput.getInstance(), AdvancedSettings.getInstance(), SolverPropertyGroups.LogOutput.getInstance() });
  }
  
  @Override
  public void postCreateInit(final SolverSequence solverSequence, final SolverFeature solverFeature) {
    // Every new assemble node gets an advanced child at creation; its settings (for example
    // symmetric) reach the run through the child loop in addProp and addFemlinProps.
    solverFeature.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(), SolverOperationID.ID.ADV.getPrimaryName());
    SolverFeature studyStep = null;
    // Keeps the last study step that comes before this node; the loop stops at this node's own
    // tag. For example, in [st1, v1, st2, asm1, st3] it keeps st2.
    for (final PropFeature propFeature : solverSequence.feature()) {
      if (propFeature.tag().equals(solverFeature.tag())) {
        break;
      }
      if (!propFeature.getOperation().getID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
        continue;
      }
      studyStep = (SolverFeature)propFeature;
    }
    if (studyStep != null) {
      final StudyFeature studyFeature = (StudyFeature)studyStep.getReference("studystep");
      // A study step without a study reference leaves eiguse unchanged.
      if (studyFeature == null) {
        return;
      }
      // For eigenfrequency and eigenvalue studies, eiguse is switched on, which makes the eigname
      // and eigref settings of AdvancedSettings apply.
      if (studyFeature.getOperation().getID().equals(ComAnalysisID.Eigenfrequency.id()) || studyFeature.getOperation().getID().equals(ComAnalysisID.Eigenvalue.id())) {
        solverFeature.set("eiguse", "on");
      }
    }
  }
  
  public String getDescription() {
    return "Assemble";
  }
  
  @Override
  protected void runSolve(final SolverRunState outerIn, final SolverRunState currentOut, final SavePoint savePoint, final XMeshNative xMeshNative) {
    // Fails early on an empty label or detail, before any native state is touched.
    this.checkSolverInput(currentOut);
    final NativePropBuilder primaryResult = currentOut.getPrimaryResult();
    // ensureProp followed by a removal when empty means initu is passed on only when it holds a
    // value.
    primaryResult.ensureProp("initu");
    if (primaryResult.isPropEmpty("initu")) {
      primaryResult.removeProp("initu");
    }
    // The solution cached here is dropped again by assembleInto after each group of matrices is
    // collected.
    this.solution = this.sequence.getSolution();
    this.xmesh = savePoint.getXmesh().getXmesh();
    boolean hasAssembleOutput = false;
    this.clearCache();
    for (final SolverMatrixData.MatrixID matrixID : SolverMatrixData.MatrixID.values()) {
      // One switched-on Assemble or Optimization matrix is enough to need the MatrixAssembler run,
      // so the scan stops at the first match.
      if ((matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Assemble) || matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Optimization)) && this.feature.getString(matrixID.getMcode()).equals("on")) {
        hasAssembleOutput = true;
        break;
      }
    }
    if (hasAssembleOutput) {
      currentOut.setSecondaryResult(new NativeArgs());
      // The outer state holds the same NativeArgs object, so matrices written by the run are
      // visible to the caller.
      outerIn.setSecondaryResult(currentOut.getSecondaryResult());
      final MatrixAssemblerBase assembler = this.createAssembler(xMeshNative.getXmesh(), currentOut.getPrimaryResult(), currentOut.getSecondaryResult());
      assembler.run();
      // One MatrixAssembler run yields both groups, so both are collected from the same secondary
      // result.
      this.assembleInto(currentOut.getSecondaryResult(), SolverMatrixData.AssembleType.Assemble);
      this.assembleInto(currentOut.getSecondaryResult(), SolverMatrixData.AssembleType.Optimization);
    }
    boolean hasFemlinOutput = false;
    for (final SolverMatrixData.MatrixID matrixID : SolverMatrixData.MatrixID.values()) {
      // Same scan as above, restricted to Femlin matrices.
      if (matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Femlin) && this.feature.getString(matrixID.getMcode()).equals("on")) {
        hasFemlinOutput = true;
        break;
      }
    }
    if (hasFemlinOutput) {
      // The eliminated output only gets its own run state when assembled output already used the given one
      SolverRunState femlinState;
      if (hasAssembleOutput) {
        // Starts from outerIn instead of reusing currentOut, whose primary props addProp already
        // filled for the first run.
        femlinState = new SolverRunState(outerIn);
      }
      else {
        femlinState = currentOut;
      }
      this.addFemlinProps(femlinState);
      femlinState.setSecondaryResult(new NativeArgs());
      if (!hasAssembleOutput) {
        // The outer state gets the Femlin result only when no first run has claimed it already.
        outerIn.setSecondaryResult(femlinState.getSecondaryResult());
      }
      final MatrixAssemblerBase femlinAssembler = this.createFemlinAssembler(xMeshNative.getXmesh(), femlinState.getPrimaryResult(), femlinState.getSecondaryResult());
      // The Femlin run always starts from the default solution; no initial solution is taken from
      // the run state.
      femlinAssembler.initDefaultSolution();
      this.registerPlotWhileSolvingCallback(this.sequence, this.feature);
      try {
        // The plot callback registered just before stays active only for this run; the finally
        // block resets the callbacks even when run throws.
        femlinAssembler.run();
      }
      finally {
        NativeCallbacks.getInstance().reset();
      }
      // Collects only the Femlin matrices from this run's own secondary result.
      this.assembleInto(femlinState.getSecondaryResult(), SolverMatrixData.AssembleType.Femlin);
    }
  }
  
  @Override
  protected void addProp(SolverRunState solverRunState) {
    // Each child operation contributes its props into solverRunState, which is the only collector
    // passed.
    final NativePropBuilder primaryResult = solverRunState.getPrimaryResult();
    final ISolverPropCollector[] collectors = { solverRunState };
    for (final PropFeature propFeature : this.feature.feature()) {
      ((SolverOperation)propFeature.getOperation()).execute(this.sequence, (SolverFeature)propFeature, collectors);
    }
    // An empty initmethod is removed, so only a set value reaches native code.
    primaryResult.ensureProp("initmethod");
    if (primaryResult.isPropEmpty("initmethod")) {
      primaryResult.removeProp("initmethod");
    }
    // These names are kept out of the generic export by propSet.toProp, because they are set
    // explicitly here or are selection flags rather than native arguments.
    final ArrayList propNames = new ArrayList<String>();
    propNames.add("in");
    propNames.add("out");
    propNames.add("message");
    propNames.add("eiguse");
    final FlStringList flStringList = new FlStringList();
    for (final SolverMatrixData.MatrixID matrixID : SolverMatrixData.MatrixID.values()) {
      propNames.add(matrixID.getMcode());
      // Collects the codes of the switched-on first-run matrices. For example, with two of them
      // on, out receives those two strings.
      if ((matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Assemble) || matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Optimization)) && this.feature.getString(matrixID.getMcode()).equals("on")) {
        flStringList.add(matrixID.getMcode());
      }
    }
    // The first-run arguments are written only when something is selected; otherwise runSolve
    // never builds that assembler.
    if (flStringList.size() > 0) {
      primaryResult.setStrings("out", flStringList.toArray());
      ((NativeArgs)primaryResult).setSolution("u", this.sequence.getSolution());
      // These props are ensured so each exists in the primary props when the first run is
      // prepared.
      primaryResult.ensureProp("init");
      primaryResult.ensureProp("nullfun");
      primaryResult.ensureProp("rowscale");
      primaryResult.ensureProp("symmetric");
      primaryResult.ensureProp("keep");
      // The advanced child passes symmetric as "off"/"on"/"auto"; "auto" is reset to "off", so only
      // off and on are passed on.
      if ("auto".equals(primaryResult.getString("symmetric"))) {
        primaryResult.setString("symmetric", "off");
      }
      SolverVariables.setComp(primaryResult, primaryResult, "solcomp");
      this.propSet.toProp(primaryResult, propNames);
    }
  }
  
  @Override
  protected MatrixAssemblerBase createAssembler(final Xmesh xmesh, final NativePropBuilder props, final NativePropBuilder results) {
    final Study study = this.sequence.getStudy();
    boolean genConv = false;
    if (study != null) {
      genConv = this.sequence.getStudy().isGenConv();
    }
    // With no study, genConv stays false. The label joins the tags, for example "sol1/asm1".
    return new MatrixAssembler(xmesh, props, results, this.sequence.tag() + "/" + this.feature.tag(), genConv);
  }
  
  /**
   * Builds the Femlin run props. Unlike addProp, it writes u, symmetric and nonlin even when no
   * Femlin matrix is selected, and it forces nonlin off.
   */
  protected void addFemlinProps(final SolverRunState solverRunState) {
    final NativePropBuilder primaryResult = solverRunState.getPrimaryResult();
    final ISolverPropCollector[] collectors = { solverRunState };
    for (final PropFeature propFeature : this.feature.feature()) {
      ((SolverOperation)propFeature.getOperation()).execute(this.sequence, (SolverFeature)propFeature, collectors);
    }
    // A longer exclusion list than in addProp, for settings that should not reach the Femlin run
    // as generic props.
    final ArrayList propNames = new ArrayList<String>();
    propNames.add("linpmethod");
    propNames.add("linpsol");
    propNames.add("linpsoluse");
    propNames.add("linpsolhide");
    propNames.add("outsollinear");
    propNames.add("outsollinearized");
    propNames.add("solvertype");
    propNames.add("solnum");
    propNames.add("solnumdescr");
    propNames.add("timeinterp");
    propNames.add("t");
    propNames.add("message");
    propNames.add("eiguse");
    propNames.add("in");
    propNames.add("out");
    final FlStringList flStringList = new FlStringList();
    for (final SolverMatrixData.MatrixID matrixID : SolverMatrixData.MatrixID.values()) {
      propNames.add(matrixID.getMcode());
      if (matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Femlin) && this.feature.getString(matrixID.getMcode()).equals("on")) {
        flStringList.add(matrixID.getMcode());
      }
    }
    if (flStringList.size() > 0) {
      primaryResult.setStrings("out", flStringList.toArray());
    }
    ((NativeArgs)primaryResult).setSolution("u", this.sequence.getSolution());
    primaryResult.ensureProp("symmetric");
    // As in addProp, "auto" is passed on as "off".
    if ("auto".equals(primaryResult.getString("symmetric"))) {
      primaryResult.setString("symmetric", "off");
    }
    primaryResult.setString("nonlin", "off");
    this.propSet.toProp(primaryResult, propNames);
  }
  
  protected MatrixAssemblerBase createFemlinAssembler(final Xmesh xmesh, final NativePropBuilder props, final NativePropBuilder results) {
    final Study study = this.sequence.getStudy();
    // Defaults to true when no study exists, unlike createAssembler, which defaults to false.
    boolean genConv = true;
    if (study != null) {
      genConv = this.sequence.getStudy().isGenConv();
    }
    return new FemlinAssembler(xmesh, props, results, this.sequence.tag() + "/" + this.feature.tag(), genConv);
  }
  
  @Override
  public String[] getAllowedSubOperations() {
    return SolverOperationID.advancedNames;
  }
  
  @Override
  protected void assembleInto(final NativeArgs nativeArgs, final SolverMatrixData.AssembleType assembleType) {
    super.assembleInto(nativeArgs, assembleType);
    // Drops the cached solution after each collection; runSolve sets it again before the next run.
    this.solution = null;
  }
  
  /**
   * Offers one boolean setting per Assemble-type matrix, off by default and keyed by the matrix
   * code that runSolve and addProp read.
   */
  private static class NonEliminatedOutput extends AbstractSolverProps
  {
    private static NonEliminatedOutput instance;
    
    private NonEliminatedOutput() {
      super("noneliminated", "Non-eliminated_output");
    }
    
    public static NonEliminatedOutput getInstance() {
      return NonEliminatedOutput.instance;
    }
    
    @Override
    public void addProps(final PropertyRegistry propertyRegistry, final PropFeature propFeature) {
      for (final SolverMatrixData.MatrixID matrixID : SolverMatrixData.MatrixID.values()) {
        if (matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Assemble)) {
          propertyRegistry.registerProp(new BooleanProp(matrixID.getMcode(), matrixID.getDescription(), false));
        }
      }
    }
    
    static {
      NonEliminatedOutput.instance = new NonEliminatedOutput();
    }
  }
  
  /**
   * Same pattern for Femlin-type matrices, which the FemlinAssembler run produces.
   */
  private static class EliminatedOutput extends AbstractSolverProps
  {
    private static EliminatedOutput instance;
    
    private EliminatedOutput() {
      super("eliminated", "Eliminated_output");
    }
    
    public static EliminatedOutput getInstance() {
      return EliminatedOutput.instance;
    }
    
    @Override
    public void addProps(final PropertyRegistry propertyRegistry, final PropFeature propFeature) {
      for (final SolverMatrixData.MatrixID matrixID : SolverMatrixData.MatrixID.values()) {
        if (matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Femlin)) {
          propertyRegistry.registerProp(new BooleanProp(matrixID.getMcode(), matrixID.getDescription(), false));
        }
      }
    }
    
    static {
      EliminatedOutput.instance = new EliminatedOutput();
    }
  }
  
  /**
   * Same pattern for Optimization-type matrices, which the first run produces together with
   * Assemble-type ones.
   */
  private static class OptimizationOutput extends AbstractSolverProps
  {
    private static OptimizationOutput instance;
    
    private OptimizationOutput() {
      super("optimization", "Optimization_output");
    }
    
    public static OptimizationOutput getInstance() {
      return OptimizationOutput.instance;
    }
    
    @Override
    public void addProps(final PropertyRegistry propertyRegistry, final PropFeature propFeature) {
      for (final SolverMatrixData.MatrixID matrixID : SolverMatrixData.MatrixID.values()) {
        if (matrixID.getAssembleType().equals(SolverMatrixData.AssembleType.Optimization)) {
          propertyRegistry.registerProp(new BooleanProp(matrixID.getMcode(), matrixID.getDescription(), false));
        }
      }
    }
    
    static {
      OptimizationOutput.instance = new OptimizationOutput();
    }
  }
  
  /**
   * Holds the eigenvalue naming settings, shown collapsed by default.
   */
  private static class AdvancedSettings extends AbstractSolverProps
  {
    private static AdvancedSettings instance;
    
    private AdvancedSettings() {
      super("advanced", "Advanced");
      this.defaultExpanded = false;
    }
    
    public static AdvancedSettings getInstance() {
      return AdvancedSettings.instance;
    }
    
    @Override
    public void addProps(final PropertyRegistry propertyRegistry, final PropFeature propFeature) {
      // eigname and eigref are registered under the "on" choice, so they apply only when eiguse is
      // on. eigref converts units with the feature's converter, and its default is 0.
      final ChoiceProp2 eiguse = new ChoiceProp2("eiguse", "Set_eigenvalue_name", "off", new String[] { "on", "off" }, new String[] { "On", "Off" });
      eiguse.registerProp("on", new ChoiceProp("eigname", "Eigenvalue_name", "lambda"));
      final Property eigref = new ExpressionProp("eigref", "Eigenvalue_linearization_point", "0");
      eigref.setUnitConverter(propFeature.getConverter());
      eiguse.registerProp("on", eigref);
      propertyRegistry.registerProp(eiguse);
    }
    
    static {
      AdvancedSettings.instance = new AdvancedSettings();
    }
  }
}
