/*
 * Builds the native arguments for a modal solve from precomputed eigenpairs, either as a
 * frequency-domain sweep or as a time-dependent run. The constructor passes six singleton property
 * groups to the base class. These groups register the settings the user edits, the eigenpair and
 * linearization-point solution references, and the per-variable tolerances. After creation,
 * postCreateInit adds the direct and advanced sub-operations, and addEventHandlers wires handlers
 * for the control, solution and dataset properties. At run time, addProp runs the child operations
 * and loads the referenced solutions through loadSolution. It then writes the specialised entries
 * itself and transfers every other property generically.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.model.operations.LoadParameters;
import com.zentaria.model.operations.ReferenceGroupProp;
import com.zentaria.nativemph.assembly.MatrixAssembler;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.UnitParser;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.ActivationListener;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DefaultValidator;
import com.zentaria.nativeutil.properties.DimensionalProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.MinValue;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.annotations.VariableNameCheck;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.SolverSolnumHandler;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.solver.events.SubListHandler;
import com.zentaria.solver.solution.SolverPropertyGroups.LogOutput;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.emf.ecore.EObject;

/**
 * The feature and sequence fields used by the run methods are not declared here, so they come from
 * the superclass chain.
 */
public class SolverModal extends SolverBase
{


  public SolverModal(String opName)
  {
    // Each entry is the shared singleton of its group, so every modal solver registers its
    // properties from the same group objects, in this order.
    super(opName, new AbstractSolverProps[] {
    		GeneralGroup.getInstance(),
                    EigenpairGroup.getInstance(),
                    LinearizationGroup.getInstance(),
                    OutputGroup.getInstance(),
                	AdvancedGroup.getInstance(),
                	LogOutput.getInstance() 
            });
  }

  /*add the handlers to the solver when it is created*/
  @Override
  public void addEventHandlers(ModelEventManager mgr, SolverSequence sol, SolverFeature feature) {
	  Property p;
	  PropertyHandle handle;
	 // Refreshes, for this feature, the variable list that the fieldselection check offers, before
	 // any handler is attached.
	 p = getPropSet().getFromAllProperty("fieldselection");
	  ((VariableNameCheck)p.getCheck()).updateEntityList(feature, p);
	  
	 // Runs the control property's study-step check once on the current value of control, as if
	 // that value had just changed.
	 handle = (PropertyHandle) getPropSet().getFromAllProperty("control");
	  ((StudyStepReference)handle.getExternalCheck()).onPropertyChanged(feature, handle);

	  

	  // A change to control itself goes to the study control handler.
	  mgr.addPropertyEventHandler(feature,  PROPERTY_EVENT_TYPES.PROPERTY, "control", feature, StudyControlHandler.getInstance().getEvent().toString(), false);

	  // Any property change on the solver feature goes to the control synchronisation handler.
	  mgr.addPropertyEventHandler(feature,  PROPERTY_EVENT_TYPES.ANYPROPERTY, feature,  SolverControlSync.getInstance().getEvent().toString(), false);

	  // Any list change among the child features (the sub-operations) triggers a feature update;
	  // the next line sends their activation changes to the same handler.
	  mgr.addListEventHandler((ModelEntityList)sol.feature(), LIST_EVENT_TYPES.ANY, feature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);

	  mgr.addEntityEventHandler((ModelEntityList)sol.feature(), ENTITY_EVENT_TYPES.ACTIVE, feature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
	  
	  // eigsol and linpsol both go to the sub-list handler, and linpsol is also subscribed to the
	  // solnum handler below, so one linpsol change reaches two handlers.
	  mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "eigsol", feature, SubListHandler.getInstance().getEvent().toString(), false);

	  mgr.addPropertyEventHandler(feature,  PROPERTY_EVENT_TYPES.PROPERTY,  "linpsol", feature,  SubListHandler.getInstance().getEvent().toString(), false);

	  //on synchronization of linearisation point dataset
	  mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "linpsol", feature, SolverSolnumHandler.getInstance().getEvent().toString(), false);
	  
	  //on update of linearisation point dataset use
	  mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "linpsoluse", feature, SolverSolnumHandler.getInstance().getEvent().toString(), false);

	  

	  // Both handlers are also attached directly to this feature, on top of the property
	  // subscriptions above.
	  SolverSolnumHandler.getInstance().attach(feature, mgr);
	  SubListHandler.getInstance().attach(feature, mgr);
	  
	  //If in a standard study then respond to changes on the study feature
	  if (! "user".equals(feature.getString("control"))) {
		  // Only a standard study, where control is not "user", has a study feature; if the
		  // reference is not a StudyFeature, no study subscription is made.
		  EObject studyObj = feature.getReference("control");
		  if (studyObj instanceof StudyFeature) {
			  StudyFeature studyFeature = (StudyFeature)studyObj;
			  // Changes on the study feature go to the same synchronisation handler as changes on
			  // the solver feature.
			  mgr.addPropertyEventHandler(studyFeature, PROPERTY_EVENT_TYPES.ANYPROPERTY, feature,  SolverControlSync.getInstance().getEvent().toString(), false);
		  }
	  }
  }
  
  
  /**
   * Runs after creation: calls handleRemove on the control check for the control property, then
   * creates one direct and one advanced sub-operation under the feature, each with its ID's
   * default operation code and primary name.
   */
  @Override
  public void postCreateInit( SolverSequence sol, SolverFeature feature) {
	  PropertyHandle handle;
	  handle = (PropertyHandle) getPropSet().getFromAllProperty("control");

	  ((StudyStepReference)handle.getExternalCheck()).handleRemove( feature, handle.getName());

      //create the sub operations
      feature.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(), SolverOperationID.ID.DIRECT.getPrimaryName());
      feature.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(), SolverOperationID.ID.ADV.getPrimaryName());
  }

  
  @Override
  public String[] getAllowedSubOperations() {
	// Children of this solver may only be the operations listed in linearSolverNames.
	return SolverOperationID.linearSolverNames;
  }
  

  //------------------------------------------------------------------------------------------------------------

  @Override
  protected void addProp(SolverRunState runState)
  {
	  // Child operations write first, through the collector. Then the required eigsol and the
	  // optional eigsolleft are loaded and turned into solutions, and manual mode numbers are
	  // shifted to zero-based. Transient- or frequency-specific entries are set next, and
	  // everything not in the exclusion list is transferred last.
	  NativeArgs result = runState.getPrimaryResult();
	  ISolverPropCollector [] collector = {runState};

	  // Each child feature's operation writes its own entries into runState, which is the only
	  // collector passed.
	  for (PropFeature p : feature.feature()) {
		  ((SolverOperation)p.getOperation()).execute(sequence, (SolverFeature)p, collector);
    }

      

    /*properties excluded from the generic property transfer*/
	  ArrayList<String> soluseParams = new ArrayList<String>();
	  // These names are written by hand below, or deliberately left out, and propSet.toProp at the
	  // end skips them; any property handled by hand here must be listed too.
	  soluseParams.add("analysistype");
	  soluseParams.add("dampratio");
	  soluseParams.add("eigsol");
	  soluseParams.add("eigsolhide");
	  soluseParams.add("eigsoluse");
	  soluseParams.add("eigsolleft");
	  soluseParams.add("eigsollefthide");
	  soluseParams.add("eigsolleftuse");
	  soluseParams.add("linpmethod");
	  soluseParams.add("linpsol");
	  soluseParams.add("linpsolhide");
	  soluseParams.add("linpsoluse");
	  soluseParams.add("loadparameters");
	  soluseParams.add("loadfact");
	  soluseParams.add("modeselection");
	  soluseParams.add("modes");
	  soluseParams.add("outsollinearized");
	  soluseParams.add("plist");
	  soluseParams.add("solnum");
	  soluseParams.add("solnumdescr");
	  soluseParams.add("solvertype");
	  soluseParams.add("t");
	  soluseParams.add("timeinterp");
	  soluseParams.add("message");
	  soluseParams.add("control");
	  soluseParams.add("atol");
	  soluseParams.add("atolmethod");
	  soluseParams.add("atoludot");
	  soluseParams.add("atolglobal");
	  soluseParams.add("atolglobalmethod");
	  
	  
	  //do we have a damping ratio
	  if (feature.getString("dampratio").length() > 0) {
		 // An empty damping-ratio string writes nothing; otherwise the whole string is parsed as a
		 // double array under dampratio.
		 result.set("dampratio",  ParseUtil.parseDoubleArray(feature.getString("dampratio"), "dampratio"));
	  }

	  //handle the left and right eigenvalue solutions
	  

	  NativeArgs tempSol = new NativeArgs();
	  //required
	  if (feature.getString("eigsol").equals("none"))
	  {
		  // "none" is the default of the eigsol group, so a solver whose eigenpair solution was
		  // never chosen fails here, before any native call.
		  throw new FlException("No_eigenpair_solution_selected");
	  }
	  // Fills tempSol with init, xmesh, the mesh mapping and solnum for the eigsol reference.
	  loadSolution(tempSol, "eigsol");
	  
	  // Requested before getStructs reads the variable structs on the following lines.
	  result.fetch("variables", false);
	  
	  //merge the outcomps
	  ArrayList<NativePropBuilder> vars = new ArrayList<NativePropBuilder>();
	  
	  vars.addAll(Arrays.asList(result.getStructs("variables")));
	  
	  FlStringList outcomps = new FlStringList();

	  // Only variables whose solvefor is "on" contribute, and their comp lists are concatenated in
	  // variable order; for example, solved variables with comps [u, v] and [p] give outcomp [u,
	  // v, p].
	  for (NativePropBuilder variable:vars) {
		  variable.fetch("solvefor",  false);
		  //only add the components of solved-for variables
		  if (variable.getString("solvefor").equals("on")) {
			  
			   variable.load("comp");
			  outcomps.addAll(new FlStringList(variable.getStrings("comp")).toStringArray());
		  }
		  
	  }
	  
	  // The outcomp entry carries the merged components of all solved-for variables. It goes into
	  // tempSol before createSolution builds the eigsol solution from it.
	  tempSol.append("outcomp", outcomps.toStringArray());
	  
	  // createSolution turns the data gathered in tempSol into the value stored under eigsol.
	  result.set("eigsol", createSolution(tempSol, "sol", "eigsol"));
	  
	  //optional
	  if (!feature.getString("eigsolleft").equals("none"))
	  {
		  // tempSol is reused, so the outcomp appended above is still present when the left
		  // eigensolution is built, while init, xmesh and solnum are set again from eigsolleft.
		  loadSolution(tempSol, "eigsolleft");
		  result.set("eigsolleft", createSolution(tempSol, "sol", "eigsolleft"));
	  }

	  
	  //collect the manual eigenpair numbers, shifting them to convert to zero-based numbering
	  if ("manual".equals(feature.getString("modeselection")) && feature.getString("modes").length() > 0)
	  {
		  // Entered numbers start at 1; for example, modes 1, 3 and 4 are written as [0, 2, 3].
		  int[] modes = ParseUtil.parseIntArray(feature.getString("modes"), "modes");
		  for (int i = 0; i < modes.length; i++) {
			  modes[i]--;
		  }
		  
		  result.set("modes", modes);
    }
	 
	  
	  // Used when loadfact is evaluated near the end.
	  IUnitConverter conv = feature.getModel().getConverter();
	  
	  
	  /*handle transient and parametric differently*/
	   if (feature.getString("analysistype").equals("transient")) {
		   
		   // Time-dependent branch: the times go out as tlist, and the tolerances are collected
		   // per field.
		   result.set("tlist", feature.getDoubleArray("tlist"));
		   soluseParams.add("plist");
		   
		   //collect the atol fields
		   FlStringList atolMethod = new FlStringList();
		   FlStringList atol = new FlStringList();
		   FlStringList atolDot = new FlStringList();
		   
		   // Fills the three parallel lists from the global tolerance, its method, the variables
		   // that fieldselection allows and the default "1e-3"; each list is then written as an
		   // array under atol, atoludot and atolmethod.
		   SolverAdaptionUtils.collectTolerances(feature, feature.getDouble("atolglobal"),
				   feature.getString("atolglobalmethod"), 
				   propSet.getFromAllProperty("fieldselection").getCheck().getAllowedValues(),
				   GeneralGroup.DEFAULT_ATOL, atolMethod,atol,atolDot);
		   
		   result.set("atol", atol.toStringArray());
		   result.set("atoludot", atolDot.toStringArray());
		   result.set("atolmethod", atolMethod.toStringArray());
		   
	   } else {
		   
		   // Frequency-domain branch: the parameter values go out as plist, tlist is kept out of
		   // the generic transfer, and nonlin is set to "linper".
		   result.set("plist", feature.getDoubleArray("plist"));
		   soluseParams.add("tlist");
		   
		   result.set("nonlin", "linper");
		   
		   storeLinpoint(runState);
		   
		   // When storelinpoint is on, outsol is forced to "du", whatever outsollinearized holds.
		   if (feature.getBoolean("storelinpoint")) {
			  result.set("outsol", "du");
		   } else {
			  result.set("outsol", feature.getString("outsollinearized"));
		   }
		   
	   }
	   
	  
	  // loadfact holds an expression, default "1" from AdvancedGroup, so it is evaluated with the
	  // model's unit converter rather than copied as text.
	  result.set("loadfact", UnitParser.evaluate(feature.getString("loadfact"), conv,  new boolean[]{true}));
	  
	  // Copies every remaining property into result, except the names collected in soluseParams.
	  propSet.toProp(result, soluseParams);	    
	  
  }
  
  

  /*loads the solution and mesh referenced by the given property into the native arguments
   * @param res the nativeargs into which the solution is constructed for a native call
   */
  protected void loadSolution(NativeArgs res, String suffix) {
	  // suffix names the reference property, such as "eigsol", and suffix + "use" selects the
	  // source. When that is "current", the sequence is read from the suffix property, otherwise
	  // from the suffix + "use" property. In both cases a missing sequence or solution throws
	  // Solution_not_initialized and a missing mesh throws Xmesh_not_initialized, so res is filled
	  // only when both exist.
	  Solution sol = null;
	  Xmesh xmesh = null;
		  
	  //get the physics references
	  if (feature.getString(suffix + "use").equals("current"))
	  {
		  SolverSequence ref = (SolverSequence)feature.getReference(suffix);
		  
		  if (ref != null) {
			  sol = ref.getSolution();
		  }
		  
		  if (sol == null) {
			  throw new FlException("Solution_not_initialized");
		  } 
		  
		  xmesh = ref.getXmesh();
		  if (xmesh == null) {
			  throw new FlException("Xmesh_not_initialized");
		  } 
		  
	  } else {
		 SolverSequence ref = (SolverSequence)feature.getReference(suffix + "use");
		  
		  if (ref != null) {
			  sol = ref.getSolution();
		  }
		  
		  if (sol == null) {
			  throw new FlException("Solution_not_initialized");
		  } 
		  
		  xmesh = ref.getXmesh();
		  if (xmesh == null) {
			  throw new FlException("Xmesh_not_initialized");
		   } 
	  }
	  
	  res.set("init", sol);
	  res.set("xmesh", xmesh);

	  //now map the xmesh and solution to the dependent physics
    SolverAdaptionUtils.setMeshMapping(res, sequence.getXmesh(), xmesh, feature.getModel()); 

    //this is an array of integers from 0.. max number of solutions in this solver sequence
    int memSolSize = sol.getNumSolutions();
    // Selects every stored solution: with 3 stored solutions solnum is [0, 1, 2], and with none,
    // solnum is not set at all.
    int[] soln = new int[memSolSize];
    for (int i = 0; i < soln.length; i++) {
      soln[i] = i;
    }
    

    if (soln.length > 0) {
    	res.set("solnum", soln);
    }

  }
  
  @Override
  protected MatrixAssemblerBase createAssembler(Xmesh xmesh, NativePropBuilder nc, NativePropBuilder linearCore) {
	  // The assembler is tagged "<sequence tag>/<feature tag>" and gets the study's isGenConv
	  // flag, or false when the sequence has no study.
	  return new MatrixAssembler(xmesh, nc, linearCore, sequence.tag() + "/" + feature.tag(), sequence.getStudy() == null ? false : sequence.getStudy().isGenConv());
  }
  
  public String getDescription() {
      return "Modal_solver";
  }

  //-------------------------------------

  private static class GeneralGroup extends AbstractSolverProps {

	  /**
	   * Default absolute tolerance as text. It is parsed for atolglobal, used directly as the
	   * initial value of atol and atoludot, and passed to collectTolerances in addProp.
	   */
	  static String DEFAULT_ATOL = "1e-3";
	  
	  /**
	   * Each group has a private constructor and a single instance created when the class loads.
	   */
	  private GeneralGroup() {
	      super("general", "General");
	    }

	    private static GeneralGroup instance = new GeneralGroup();

	    public static GeneralGroup getInstance() {
	      return instance;
	    }

	    @Override
	    protected void addProps(PropertyRegistry props, PropFeature feature) {
	      // The control group is limited to the Modal solver type.
	      PropertyHandle control = SolverProperties.userDefinedControlGroup(feature, new String[]{SolverType.Modal.name()}, null);
	      props.registerProp(control);
		  
		  // The condition is applied to pout, plist, loadparameters, tlist and analysistype
		  // itself.
		  PropAnnotationInfo.Condition ann = SolverProperties.notUserControlCondition(feature);


		  //analysis type hidden for user defined
		  ChoiceProp2 analysistype = new ChoiceProp2("analysistype", "Study_type", "frequency",  new String[]{"frequency", "transient"}, new String[]{"Frequency_domain", "Time_dependent"});

		  /**************************frequencies*******************************************************/
		  //format of the parameter list
		  ChoiceOptions options = new ChoiceOptions(new String[]{"plist", "fraction", "spread"}, new String[]{"Frequency", "Fraction", "Spread"});
		  ChoiceProp pprop = new ChoiceProp("pout", "Parameter_list_type", "plist", options);
		  SolverProperties.applyVisibilityCondition(pprop, ann);
		  analysistype.registerProp("frequency", pprop);
		  
		  //the parameter list
		  ExpressionProp freqList = new ExpressionProp("plist", "Parameter_values", "", new DefaultValidator());
		  
		  SolverProperties.applyVisibilityCondition(freqList, ann);
		  analysistype.registerProp("frequency", freqList);

		  /*external file*/
		  ChoiceProp loadparameters = new ChoiceProp("loadparameters", "Load_parameter_values", "", new DefaultValidator());
		  /*annotate if loadable and give lookup operation*/
		  FlFileTypes.Type[] types = new FlFileTypes.Type[] { FlFileTypes.Type.X};
		  // Adds a browse action for the listed file type; the LoadParameters side effect acts on
		  // this feature.
		  loadparameters.annotate().setBrowse("Load_parameter_values",PropAnnotationInfo.BrowseOperation.BROWSE, types);
		  loadparameters.addSideEffect(new LoadParameters(feature));
		  SolverProperties.applyVisibilityCondition(loadparameters, ann);
		  /*only enable for frequency*/
		  analysistype.registerProp("frequency", loadparameters);
		  
		    // rtol is registered under both options, so both study types share one relative
		    // tolerance, with a minimum of 0.
		    Property rtol = new DoubleProp("rtol", "Relative_tolerance", 0.01, new MinValue(0.0));
		    rtol.annotate().setSection("Tolerance");
		    analysistype.registerProp("frequency", rtol);
		  
		  /**************************transient*******************************************************/
		   DimensionalProp times = new DimensionalProp(PhysicalQuantityID.TIME.dimension(), props.getUnitConverter(), feature);
		  // tlist is checked as a time quantity, with default range(0,0.1,1).
		  ExpressionProp tlist = new ExpressionProp("tlist", "Times", "range(0,0.1,1)", times);
		  SolverProperties.applyVisibilityCondition(tlist, ann);
		  analysistype.registerProp("transient", tlist);
		  
		  analysistype.registerProp("transient", rtol);  
		  
		  ChoiceOptions atolGlobalOptions = new ChoiceOptions(new String[]{"scaled", "unscaled"}, new String[]{"Scaled", "Unscaled"});
		  ChoiceProp atolglobalmethod = new ChoiceProp("atolglobalmethod", "Absolute_global_tolerance_method", "scaled",  atolGlobalOptions);
		  analysistype.registerProp("transient", atolglobalmethod);
		  
		  // The numeric default of atolglobal is DEFAULT_ATOL parsed as a double.
		  analysistype.registerProp("transient", new DoubleProp("atolglobal", "Absolute_global_tolerance",
				  ParseUtil.parseDouble(GeneralGroup.DEFAULT_ATOL), new MinValue(0.0)));

		  
		  analysistype.registerProp("transient", new BooleanProp("ewtrescale", "Update_scaled_absolute_tolerance",
				  true));
		  
		  /*field selection*/
		  VariableNameCheck fieldSelectionCheck = new VariableNameCheck(feature);
		  // The per-variable tolerance settings hang under fieldselection; its VariableNameCheck
		  // is the one refreshed in addEventHandlers and read by addProp.
		  ReferenceGroupProp fieldselection  = new ReferenceGroupProp("fieldselection", "Variables", fieldSelectionCheck);
		  
		  /*scaled absolute tolerance*/
		  ChoiceProp2 absTolProp = new ChoiceProp2("atolmethod", "Method","global",new String []{"global","scaled","unscaled"},new String[]{"Use_global", "Scaled", "Unscaled"});

		  DoubleProp atol = new DoubleProp("atol","Absolute_tolerance", GeneralGroup.DEFAULT_ATOL);
		  
		  // The same atol property is registered under scaled and unscaled, so both share one
		  // value; "global" registers none.
		  absTolProp.registerProp("scaled", atol);
		  absTolProp.registerProp("unscaled", atol);

		  
		    Property atoludot = new DoubleProp("atoludot", 
			        "Absolute_tolerance,_time-derivative", GeneralGroup.DEFAULT_ATOL, new MinValue(0.0));

		    // The switch is named after atoludot, giving atoludotactive.
		    BooleanProp atoludots =
		      new BooleanProp(atoludot.getName() + "active", "Specification_of_time_derivatives", false);

		    absTolProp.registerProp("scaled", atoludot);
		    absTolProp.registerProp("scaled", atoludots);
		    absTolProp.registerProp("unscaled", atoludot);
		    absTolProp.registerProp("unscaled", atoludots);

		    
		    fieldselection.registerProp(absTolProp);
		    

		  // fieldselection and its tolerances exist only under the transient option.
		  analysistype.registerProp("transient", fieldselection);
		  
		  SolverProperties.applyVisibilityCondition(analysistype, ann);
		  
		  props.registerProp(analysistype);
	  
	  }

  }

  private static class LinearizationGroup extends AbstractSolverProps
  {
    private LinearizationGroup()
    {
      super("linearization_point","Linearization_point");
      // The group starts collapsed; OutputGroup and AdvancedGroup do the same.
      defaultExpanded = false;
    }

    private static LinearizationGroup instance = new LinearizationGroup();

    public static LinearizationGroup getInstance()
    {
      return instance;
    }
    
    @Override
    public void addProps(PropertyRegistry props, PropFeature feature)
    {

    	props.registerProp(SolverProperties.methodSelector("linp", "Prescribed_by", "init"));
    	// linpsol refers to the model's solution sequences and is built by zeroSolutionGroup.
    	PropertyHandle linpsol = SolverProperties.zeroSolutionGroup(feature, "linpsol", feature.getModel().sol());
    	props.registerProp(linpsol);
    	props.registerProp(SolverProperties.solutionSelector(linpsol, feature, false));

        // The solver-type and time properties tied to linpsol come from a helper and are
        // registered one by one.
        Property[] solprops = SolverProperties.solverTypeAndTimeProperties(props, linpsol, feature, "", true, false);

        for (Property m:solprops)
        {
          props.registerProp(m);
        }

	    // addProp reads storelinpoint to force outsol to "du".
	    props.registerProp(new BooleanProp("storelinpoint", "Store_linearization_point_and_deviation_in_output", false));

      }

    
    @Override
    protected void addExtraProps(PropertyRegistry props, PropFeature feature) {
    	ChoiceOptions options = new ChoiceOptions(new String[]{"u", "du"}, new String[]{"Solution", "Increment"});
	    // Default "du"; addProp uses it only while storelinpoint is off.
	    props.registerProp(new ChoiceProp("outsollinearized", "Solution_to_store_in_output", "du", options));

    }
  }
  
  private static class EigenpairGroup extends AbstractSolverProps
  {
    private EigenpairGroup()
    {
      super("eigenpairs","Eigenpairs");

    }

    private static EigenpairGroup instance = new EigenpairGroup();

    public static EigenpairGroup getInstance()
    {
      return instance;
    }

    @Override
    protected void addProps(PropertyRegistry props, PropFeature feature)
    {

      // eigsol defaults to "none" (label None) and is limited to sequences of type PARAMSTORE or
      // STORE; addProp refuses to run while it is "none".
      PropertyHandle eigsol =
        SolverProperties.solutionGroup(feature, "eigsol", feature.getModel().sol(), "none", "None", new int[] {}, new SOLSEQ_TYPES[]{ SOLSEQ_TYPES.PARAMSTORE, SOLSEQ_TYPES.STORE});

	  props.registerProp(eigsol);
	  props.registerProp(SolverProperties.solutionSelector(eigsol, feature, false));

      // Defaults to "all"; the modes field exists only under "manual".
      ChoiceProp2 modeselection =
        new ChoiceProp2("modeselection", "Eigenpairs", "all", new String[]{"all", "manual"}, new String[]{"All", "Manual"});

     
      String propName = "modes";
      String propDesc ="Eigenpair_numbers";
      String initValue = "";
      
      Property modes = new ChoiceProp(propName, propDesc, initValue);
      // The side effect receives modeselection, not modes, as the property it changes.
      modes.addSideEffect(new ModeSideEffect(feature, modeselection));
      modeselection.registerProp("manual", modes);
      props.registerProp(modeselection);

      // Empty by default, and an empty value writes no dampratio entry.
      props.registerProp(new ChoiceProp("dampratio", "Damping_ratios", ""));
    }
    @Override
    protected void addExtraProps(PropertyRegistry props, PropFeature feature)
    {

      // Optional left eigensolution, with the same type limit; "none" makes addProp skip it.
      PropertyHandle eigsolleft =
          SolverProperties.solutionGroup(feature, "eigsolleft", feature.getModel().sol(), "none", "None", new int[] {},new SOLSEQ_TYPES[]{ SOLSEQ_TYPES.PARAMSTORE, SOLSEQ_TYPES.STORE});


      props.registerProp(eigsolleft);
      props.registerProp(SolverProperties.solutionSelector(eigsolleft, feature, false));
	  
    	
    }
    
    
    /*switches the mode selection to manual when eigenpair numbers are given*/
    private static class ModeSideEffect implements ActivationListener {

    	/**
    	 * The choice property whose value is set to "manual".
    	 */
    	private Property property;
    	private PropFeature feature;
    	
    	
		public ModeSideEffect(PropFeature feature, Property p) {
			this.feature = feature;
			this.property = p;
		}

		public void activate(Property prop) {
             // A null or empty modes value leaves the selection as it is; any non-empty value
             // switches modeselection to "manual".
             if (feature.getString("modes") != null && feature.getString("modes").length() > 0) {
            	 feature.set(property.getName(), "manual");
             }
		}
    }
   
  }
  
  
  private static class OutputGroup extends AbstractSolverProps
  {
    private OutputGroup()
    {
      super("output","Output");
      defaultExpanded = false;
    }

    private static OutputGroup instance = new OutputGroup();

    public static OutputGroup getInstance()
    {
      return instance;
    }

    @Override
    public void addProps(PropertyRegistry props, PropFeature feature)
    {

      // On by default.
      props.registerProp(new BooleanProp("solfile", "Store_solution_out-of-core", true));

    }

    @Override
    protected void addExtraProps(PropertyRegistry props, PropFeature feature)
    {
      // Default 16, with a lower bound of 1.
      props.registerProp(new IntegerProp("solfileblock", "Max_size_of_solution_block_(MB)", 16, new IntRange(1)));

    }
  }

  private static class AdvancedGroup extends AbstractSolverProps{

	  private AdvancedGroup()
	    {
	      super("advanced","Advanced");
	      defaultExpanded = false;
	    }

	    private static AdvancedGroup instance = new AdvancedGroup();

	    public static AdvancedGroup getInstance()
	    {
	      return instance;
	    }
	  
	    @Override
	    public void addProps(PropertyRegistry props, PropFeature feature)
	    {
		    IUnitConverter conv = feature.getModel().getConverter();

	    	// loadfact is checked as a dimensionless quantity against the model's converter.
	    	DimensionalProp dimless = new DimensionalProp(PhysicalQuantityID.DIMENSIONLESS.dimension(), conv, feature);

	    	props.registerProp(new ChoiceProp("loadfact", "Load_factor", "1", dimless));

	    }
}
}
