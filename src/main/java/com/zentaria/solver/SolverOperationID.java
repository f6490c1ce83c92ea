/*
 * Maps solver operation names to enum constants that each record a category, GUI visibility, a set
 * of names and an implementation class, and builds operation instances from those names. Every
 * lookup scans the constants in declaration order through matchesName, and createOperation,
 * findIdByName and the type checks are all built on that scan. Each constant reflects on its
 * implementation class once while the enum loads. It keeps the String constructor for later
 * instantiation and caches the description of a temporary instance. The list methods and static
 * arrays hand out name sets per category, and the generating lists gate optimization names behind
 * a license check made at call time.
 */
package com.zentaria.solver;

import com.zentaria.model.automodeling.SolverOperationNames;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.IOperation;
import com.zentaria.solver.solution.SolverAWE;
import com.zentaria.solver.solution.SolverAdaption;
import com.zentaria.solver.solution.SolverAdvanced;
import com.zentaria.solver.solution.SolverAnalysis;
import com.zentaria.solver.solution.SolverAssemble;
import com.zentaria.solver.solution.SolverAutoRemesh;
import com.zentaria.solver.solution.SolverCoarse;
import com.zentaria.solver.solution.SolverControlField;
import com.zentaria.solver.solution.SolverControlState;
import com.zentaria.solver.solution.SolverDirect;
import com.zentaria.solver.solution.SolverEigenvalue;
import com.zentaria.solver.solution.SolverError;
import com.zentaria.solver.solution.SolverField;
import com.zentaria.solver.solution.SolverFullyCoupled;
import com.zentaria.solver.solution.SolverILU;
import com.zentaria.solver.solution.SolverIterative;
import com.zentaria.solver.solution.SolverJacobi;
import com.zentaria.solver.solution.SolverKrylovPreconditioner;
import com.zentaria.solver.solution.SolverLowerLimit;
import com.zentaria.solver.solution.SolverLumpedStep;
import com.zentaria.solver.solution.SolverModal;
import com.zentaria.solver.solution.SolverMultigrid;
import com.zentaria.solver.solution.SolverOptimization;
import com.zentaria.solver.solution.SolverParametric;
import com.zentaria.solver.solution.SolverPlugflow;
import com.zentaria.solver.solution.SolverPostSmoother;
import com.zentaria.solver.solution.SolverPreSmoother;
import com.zentaria.solver.solution.SolverPreviousSolution;
import com.zentaria.solver.solution.SolverProblem;
import com.zentaria.solver.solution.SolverSOR;
import com.zentaria.solver.solution.SolverSORGauge;
import com.zentaria.solver.solution.SolverSORLine;
import com.zentaria.solver.solution.SolverSORVector;
import com.zentaria.solver.solution.SolverSegCoupled;
import com.zentaria.solver.solution.SolverSegStep;
import com.zentaria.solver.solution.SolverSensitivity;
import com.zentaria.solver.solution.SolverSolution;
import com.zentaria.solver.solution.SolverState;
import com.zentaria.solver.solution.SolverStateSpace;
import com.zentaria.solver.solution.SolverStationary;
import com.zentaria.solver.solution.SolverStationaryAcceleration;
import com.zentaria.solver.solution.SolverStationaryAttribute;
import com.zentaria.solver.solution.SolverStopCondition;
import com.zentaria.solver.solution.SolverTAdaption;
import com.zentaria.solver.solution.SolverTime;
import com.zentaria.solver.solution.SolverTimeAttribute;
import com.zentaria.solver.solution.SolverTimeDiscrete;
import com.zentaria.solver.solution.SolverTimeExplicit;
import com.zentaria.solver.solution.SolverTimeParametric;
import com.zentaria.solver.solution.SolverVanka;
import com.zentaria.solver.solution.SolverVariables;
import com.zentaria.solver.solution.SolverWarning;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.license.LicenseChecker;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds only static members and nested enums. The static name arrays below are built during class
 * initialization, which first forces ID to load and so runs the reflective constructor of every
 * constant.
 */
public class SolverOperationID
{
  /**
   * Hide keeps a constant out of listVisibleGeneratingNames; in the table only ERROR, PROBLEM and
   * WARNING use Hide.
   */
  public enum GUI { Hide, Show }

  /**
   * Generating and NoSolution constants feed both generating-name lists, and AttributeLin
   * constants feed listAttributeLinNames. No list method here selects Attribute constants.
   */
  public enum OperationType { Generating, NoSolution, Attribute, AttributeLin }

  /**
   * Declaration order matters: findIdByName returns the first constant whose names contain the
   * query, and the list methods emit names in this order.
   */
  public enum ID
  {
    /**
     * STUDYSTEP is the only NoSolution entry, and the generating-name lists treat it exactly like
     * a Generating one.
     */
    STUDYSTEP(OperationType.NoSolution, GUI.Show, SolverAnalysis.class, SolverOperationNames.Names.STUDYSTEP),
    VARS(OperationType.Generating, GUI.Show, SolverVariables.class, SolverOperationNames.Names.VARS),
    ASSEMBLE(OperationType.Generating, GUI.Show, SolverAssemble.class, SolverOperationNames.Names.ASSEMBLE),
    STAT(OperationType.Generating, GUI.Show, SolverStationary.class, SolverOperationNames.Names.STAT),
    STATATTRIB(OperationType.Attribute, GUI.Show, SolverStationaryAttribute.class, SolverOperationNames.Names.STATATTRIB),
    EIG(OperationType.Generating, GUI.Show, SolverEigenvalue.class, SolverOperationNames.Names.EIG),
    OPT(OperationType.Generating, GUI.Show, SolverOptimization.class, SolverOperationNames.Names.OPT),
    FIELD(OperationType.Attribute, GUI.Show, SolverField.class, SolverOperationNames.Names.FIELD),
    CONTROLFIELD(OperationType.Attribute, GUI.Show, SolverControlField.class, SolverOperationNames.Names.CONTROLFIELD),
    STATE(OperationType.Attribute, GUI.Show, SolverState.class, SolverOperationNames.Names.STATE),
    CONTROLSTATE(OperationType.Attribute, GUI.Show, SolverControlState.class, SolverOperationNames.Names.CONTROLSTATE),
    STATESPACE(OperationType.Generating, GUI.Show, SolverStateSpace.class, SolverOperationNames.Names.STATESPACE),
    /**
     * From DIRECT through COARSESOLVE every constant is AttributeLin, fourteen in all, and their
     * names are what listAttributeLinNames returns.
     */
    DIRECT(OperationType.AttributeLin, GUI.Show, SolverDirect.class, SolverOperationNames.Names.DIRECT),
    ITERATIVE(OperationType.AttributeLin, GUI.Show, SolverIterative.class, SolverOperationNames.Names.ITERATIVE),
    SOR(OperationType.AttributeLin, GUI.Show, SolverSOR.class, SolverOperationNames.Names.SOR),
    SORVEC(OperationType.AttributeLin, GUI.Show, SolverSORVector.class, SolverOperationNames.Names.SORVEC),
    SORGAUGE(OperationType.AttributeLin, GUI.Show, SolverSORGauge.class, SolverOperationNames.Names.SORGAUGE),
    SORLINE(OperationType.AttributeLin, GUI.Show, SolverSORLine.class, SolverOperationNames.Names.SORLINE),
    VANKA(OperationType.AttributeLin, GUI.Show, SolverVanka.class, SolverOperationNames.Names.VANKA),
    ILU(OperationType.AttributeLin, GUI.Show, SolverILU.class, SolverOperationNames.Names.ILU),
    JACOBI(OperationType.AttributeLin, GUI.Show, SolverJacobi.class, SolverOperationNames.Names.JACOBI),
    KRYLOVPRECONDITIONER(OperationType.AttributeLin, GUI.Show, SolverKrylovPreconditioner.class, SolverOperationNames.Names.KRYLOVPRECONDITIONER),
    MG(OperationType.AttributeLin, GUI.Show, SolverMultigrid.class, SolverOperationNames.Names.MG),
    PRESMOOTH(OperationType.AttributeLin, GUI.Show, SolverPreSmoother.class, SolverOperationNames.Names.PRESMOOTH),
    POSTSMOOTH(OperationType.AttributeLin, GUI.Show, SolverPostSmoother.class, SolverOperationNames.Names.POSTSMOOTH),
    COARSESOLVE(OperationType.AttributeLin, GUI.Show, SolverCoarse.class, SolverOperationNames.Names.COARSESOLVE),
    COUP(OperationType.Attribute, GUI.Show, SolverFullyCoupled.class, SolverOperationNames.Names.COUP),
    SEG(OperationType.Attribute, GUI.Show, SolverSegCoupled.class, SolverOperationNames.Names.SEG),
    SEGST(OperationType.Attribute, GUI.Show, SolverSegStep.class, SolverOperationNames.Names.SEGST),
    LUMPEDST(OperationType.Attribute, GUI.Show, SolverLumpedStep.class, SolverOperationNames.Names.LUMPEDST),
    ADV(OperationType.Attribute, GUI.Show, SolverAdvanced.class, SolverOperationNames.Names.ADV),
    PREVIOUSSOLUTION(OperationType.Attribute, GUI.Show, SolverPreviousSolution.class, SolverOperationNames.Names.PREVIOUSSOLUTION),
    PARAM(OperationType.Attribute, GUI.Show, SolverParametric.class, SolverOperationNames.Names.PARAM),
    SENS(OperationType.Attribute, GUI.Show, SolverSensitivity.class, SolverOperationNames.Names.SENS),
    TIME(OperationType.Generating, GUI.Show, SolverTime.class, SolverOperationNames.Names.TIME),
    TIMEADAPTION(OperationType.Attribute, GUI.Show, SolverTAdaption.class, SolverOperationNames.Names.TIMEADAPTION),
    AUTOREMESH(OperationType.Attribute, GUI.Show, SolverAutoRemesh.class, SolverOperationNames.Names.AUTOREMESH),
    TIMEATTRIB(OperationType.Attribute, GUI.Show, SolverTimeAttribute.class, SolverOperationNames.Names.TIMEATTRIB),
    PLUGFLOW(OperationType.Generating, GUI.Show, SolverPlugflow.class, SolverOperationNames.Names.PLUGFLOW),
    TIMEDISC(OperationType.Generating, GUI.Show, SolverTimeDiscrete.class, SolverOperationNames.Names.TIMEDISC),
    TIMEEXPLICIT(OperationType.Generating, GUI.Show, SolverTimeExplicit.class, SolverOperationNames.Names.TIMEEXPLICIT),
    TIMEPARAM(OperationType.Attribute, GUI.Show, SolverTimeParametric.class, SolverOperationNames.Names.TIMEPARAM),
    STOPCOND(OperationType.Attribute, GUI.Show, SolverStopCondition.class, SolverOperationNames.Names.STOPCOND),
    STATACC(OperationType.Attribute, GUI.Show, SolverStationaryAcceleration.class, SolverOperationNames.Names.STATACC),
    AWE(OperationType.Generating, GUI.Show, SolverAWE.class, SolverOperationNames.Names.AWE),
    MODAL(OperationType.Generating, GUI.Show, SolverModal.class, SolverOperationNames.Names.MODAL),
    SOLUTION(OperationType.Generating, GUI.Show, SolverSolution.class, SolverOperationNames.Names.SOLUTION),
    ADAPTION(OperationType.Attribute, GUI.Show, SolverAdaption.class, SolverOperationNames.Names.ADAPTION),
    /**
     * The three Hide constants, ERROR, PROBLEM and WARNING, are all Attribute and get dedicated
     * icons in getIconFileName.
     */
    ERROR(OperationType.Attribute, GUI.Hide, SolverError.class, SolverOperationNames.Names.ERROR),
    PROBLEM(OperationType.Attribute, GUI.Hide, SolverProblem.class, SolverOperationNames.Names.PROBLEM),
    WARNING(OperationType.Attribute, GUI.Hide, SolverWarning.class, SolverOperationNames.Names.WARNING),
    LOWERLIMIT(OperationType.Attribute, GUI.Show, SolverLowerLimit.class, SolverOperationNames.Names.LOWERLIMIT);


    /**
     * Category tested by the list methods when filtering constants.
     */
    private OperationType type;
    private GUI guiGroup;
    private SolverOperationNames.Names names;
    /**
     * Computed once in the constructor from a temporary instance, so getDescription never has to
     * build an operation.
     */
    private String description;
    /**
     * Public one-argument String constructor of the implementation class. createOperation invokes
     * it, and isOperationIdOfType uses its declaring class as the implementation class.
     */
    @SuppressWarnings("rawtypes")
    private Constructor constructor;


    /**
     * Runs during enum initialization. Any reflection failure (no public String constructor, a
     * constructor that throws, or a result that is not a SolverOperation) is wrapped in
     * FlException. Thrown from an enum constructor, that makes ID's initialization fail with
     * ExceptionInInitializerError, and later uses of ID then fail with NoClassDefFoundError.
     */
    @SuppressWarnings("rawtypes")
    ID(OperationType type, GUI guiGroup, Class implClass, SolverOperationNames.Names names)
    {
      this.type = type;
      this.guiGroup = guiGroup;
      this.names = names;
      try {
        // getConstructor only finds public constructors, so the implementation class needs a
        // public constructor taking exactly one String.
        constructor=implClass.getConstructor(new Class[]{String.class});
        // The temporary instance gets an empty name and is discarded after its description is
        // read.
        description=((SolverOperation)constructor.newInstance("")).getDescription();
      }
      catch (Exception e) { throw new FlException("Internal_error_in_solver_sequence",e); }
    }


    /**
     * Each call builds a new instance and passes opType as the constructor's only argument, so the
     * operation keeps the exact name it was requested by. Any reflection failure, including an
     * exception thrown inside the constructor, surfaces as FlException.
     */
    public IOperation createOperation(String opType)
    {
      try { return (IOperation)constructor.newInstance(opType); }
      catch (Exception e) {throw new FlException("Internal_error_in_solver_sequence",e);}
    }


    /** Checks whether the given name is one of this operation's names. */
    boolean matchesName(String nameToFind)
    {
      return com.zentaria.util.methods.ArrayUtil.contains(names.getNames(), nameToFind);
    }


    /**
     * These accessors delegate to the Names entry; the primary name is what the static arrays and
     * the icon file names are built from.
     */
    public String getPrimaryName()
    {
      return names.getPrimaryName();
    }


    public String getOpCode()
    {
      return names.getOpCode();
    }


    public String getDefaultOpCode()
    {
      return names.getDefaultOpCode();
    }


    public String getDescription()
    {
      return description;
    }

    // Attribute operations reuse the icon of the operation they belong to.
    public String getIconFileName()
    {
      switch (this) {
      case STUDYSTEP: case VARS: case ASSEMBLE:
      case STAT:  case EIG: case OPT:  case STATESPACE: case DIRECT:
      case ITERATIVE: case SOR: case SORVEC:  case SORGAUGE:
      case SORLINE: case VANKA:  case ILU: case JACOBI: case KRYLOVPRECONDITIONER:
      case MG: case COUP: case SEG: case SEGST: case LUMPEDST:
      case ADV: case PREVIOUSSOLUTION: case PARAM:
      case SENS: case TIME: case TIMEADAPTION: case AUTOREMESH:
      case PLUGFLOW: case TIMEDISC: case TIMEEXPLICIT: case STOPCOND:
      case STATACC: case AWE: case MODAL: case SOLUTION:
      case ADAPTION: case LOWERLIMIT:
        return "solver_" + getPrimaryName().toLowerCase(Locale.ENGLISH) + ".png";
      // STATATTRIB, TIMEATTRIB and TIMEPARAM build their file names from the primary name of STAT,
      // TIME and PARAM respectively, so each shares that constant's icon.
      case STATATTRIB:
        return "solver_" +
          SolverOperationNames.Names.STAT.getPrimaryName().toLowerCase(Locale.ENGLISH) + ".png";
      case TIMEATTRIB:
        return "solver_" +
          SolverOperationNames.Names.TIME.getPrimaryName().toLowerCase(Locale.ENGLISH) + ".png";
      case TIMEPARAM:
        return "solver_" +
          SolverOperationNames.Names.PARAM.getPrimaryName().toLowerCase(Locale.ENGLISH) + ".png";
      // ERROR has its own icon, while PROBLEM and WARNING share one file.
      case ERROR:
        return "old_error.png";
      case PROBLEM:
        return "warning_problem.png";
      case WARNING:
        return "warning_problem.png";
      // Reached by the seven constants not named in any case above, all of which share solve.png.
      default:
        return "solve.png";
      }
    }
  }


  /**
   * Unknown names raise a plain RuntimeException, not FlException. A known name is passed on
   * unchanged, so an alias both selects the constant and becomes the new operation's name.
   */
  public static IOperation createOperation(String opType)
  {
    ID id = findIdByName(opType);
    if (id==null)
      throw new RuntimeException("Solver feature does not exist: "+opType);
    return id.createOperation(opType);
  }


  /**
   * Linear scan over all constants on every call. The first constant whose names contain opType
   * wins, and a null result means no match, which the type checks below turn into false rather
   * than an error.
   */
  public static ID findIdByName(String opType)
  {
    for (ID op : ID.values()) {
      if (op.matchesName(opType))
        return op;
    }
    return null;
  }


  /**
   * Only PropFeature entities are examined, so null or any other entity gives false. The feature's
   * operation id then goes through the same name lookup and class-hierarchy test as
   * isOperationIdOfType.
   */
  public static boolean isEntityOfType(ModelEntity entity, Class searchClass)
  {
    if (entity!=null && entity instanceof PropFeature) {
      PropFeature pf=(PropFeature)entity;
      String opType=pf.getOperationID();
      return isOperationIdOfType(opType,searchClass);
    }
    return false;
  }


  /**
   * A null operation gives false. Otherwise the operation's getID() is matched as a name, so an id
   * that no constant knows also gives false.
   */
  public static boolean isOperationOfType(IOperation operation, Class searchClass)
  {
    if (operation==null)
      return false;
    return isOperationIdOfType(operation.getID(),searchClass);
  }


  /**
   * A null or unknown opType gives false. Starting at the implementation class, the loop climbs
   * superclasses until one equals searchClass or the chain ends above Object. The test is
   * therefore true for the class itself and any superclass, but never for an interface.
   * searchClass must not be null, since equals is called on it. Example: searching Object.class
   * yields true for every known name.
   */
  @SuppressWarnings("rawtypes")
  public static boolean isOperationIdOfType(String opType, Class searchClass)
  {
    if (opType==null)
      return false;
    ID id=SolverOperationID.findIdByName(opType);
    if (id==null)
      return false;
    Class solverClass=id.constructor.getDeclaringClass();
    while (solverClass!=null && !searchClass.equals(solverClass))
      solverClass=solverClass.getSuperclass();
    return (solverClass!=null);
  }


  /**
   * Collects every name of each Generating or NoSolution constant, not just its primary one, in
   * enum order. A constant whose names include OPT's primary name is skipped unless the
   * optimization license is present. The license is queried on each call, so two calls can return
   * different sets, and each call returns a new array.
   */
  public static String[] listGeneratingNames()
  {
    ArrayList<String> keys=new ArrayList<String>();
    for (ID i : ID.values()) {
      if ((i.type==OperationType.Generating || i.type==OperationType.NoSolution) &&
          (!i.matchesName(ID.OPT.getPrimaryName()) || LicenseChecker.hasLicense(LicenseType.OPTIMIZATION)))
        for (String s : i.names.getNames())
          keys.add(s);
    }
    return keys.toArray(new String[keys.size()]);
  }


  /**
   * Same filter and order as listGeneratingNames, with constants marked GUI.Hide also left out.
   */
  public static String[] listVisibleGeneratingNames()
  {
    ArrayList<String> keys=new ArrayList<String>();
    for (ID i : ID.values()) {
      if ((i.guiGroup!=GUI.Hide) && (i.type==OperationType.Generating || i.type==OperationType.NoSolution) &&
          (!i.matchesName(ID.OPT.getPrimaryName()) || LicenseChecker.hasLicense(LicenseType.OPTIMIZATION)))
        for (String s : i.names.getNames())
          keys.add(s);
    }
    return keys.toArray(new String[keys.size()]);
  }


  /**
   * No license check applies here: this returns all names of the AttributeLin constants, DIRECT
   * through COARSESOLVE, in declaration order.
   */
  public static String[] listAttributeLinNames()
  {
    ArrayList<String> keys=new ArrayList<String>();
    for (ID i : ID.values()) {
      if (i.type==OperationType.AttributeLin)
        for (String s : i.names.getNames())
          keys.add(s);
    }
    return keys.toArray(new String[keys.size()]);
  }



  /**
   * Each static array holds primary names only, so an alias is not found by a plain search of
   * these arrays. This set equals paramSolverNames plus SENS and ADAPTION.
   */
  public static final String[] sensitivityParamSolverNames =
    {ID.DIRECT.getPrimaryName(),
      ID.ITERATIVE.getPrimaryName(),
      ID.COUP.getPrimaryName(),
      ID.SEG.getPrimaryName(),
      ID.PARAM.getPrimaryName(),
      ID.SENS.getPrimaryName(),
      ID.ADV.getPrimaryName(),
      ID.ADAPTION.getPrimaryName()
    };

  public static final String[] paramSolverNames =
    {ID.DIRECT.getPrimaryName(),
      ID.ITERATIVE.getPrimaryName(),
      ID.COUP.getPrimaryName(),
      ID.SEG.getPrimaryName(),
      ID.PARAM.getPrimaryName(),
      ID.ADV.getPrimaryName()
    };

 /**
  * timeSolverNames is the widest time set. timeStopSolverNames drops AUTOREMESH and TIMEADAPTION,
  * and timeAdaptiveSolverNames adds back only TIMEADAPTION.
  */
 public static final String[] timeSolverNames =
  {ID.DIRECT.getPrimaryName(),
    ID.ITERATIVE.getPrimaryName(),
    ID.COUP.getPrimaryName(),
    ID.SEG.getPrimaryName(),
    ID.ADV.getPrimaryName(),
    ID.STOPCOND.getPrimaryName(),
    ID.STATACC.getPrimaryName(),
    ID.TIMEPARAM.getPrimaryName(),
    ID.AUTOREMESH.getPrimaryName(),
    ID.TIMEADAPTION.getPrimaryName()
  };


 public static final String[] timeStopSolverNames =
{ID.DIRECT.getPrimaryName(),
  ID.ITERATIVE.getPrimaryName(),
  ID.COUP.getPrimaryName(),
  ID.SEG.getPrimaryName(),
  ID.ADV.getPrimaryName(),
  ID.STOPCOND.getPrimaryName(),
  ID.STATACC.getPrimaryName(),
  ID.TIMEPARAM.getPrimaryName()
};

 public static final String[] timeAdaptiveSolverNames =
  {ID.DIRECT.getPrimaryName(),
    ID.ITERATIVE.getPrimaryName(),
    ID.COUP.getPrimaryName(),
    ID.SEG.getPrimaryName(),
    ID.ADV.getPrimaryName(),
    ID.STOPCOND.getPrimaryName(),
    ID.STATACC.getPrimaryName(),
    ID.TIMEPARAM.getPrimaryName(),
    ID.TIMEADAPTION.getPrimaryName()
  };

  /**
   * The trailing comma is legal in a Java array initializer and adds no element, so this array has
   * four entries.
   */
  public static final String[] timeParamLinearNames =
    {ID.DIRECT.getPrimaryName(),
      ID.ITERATIVE.getPrimaryName(),
      ID.ADV.getPrimaryName(),
      ID.TIMEPARAM.getPrimaryName(),
    };

  /**
   * advancedNames and advancedOnlyNames both hold the single primary name of ADV.
   */
  public static final String[] advancedNames =
    {ID.ADV.getPrimaryName(),
    };

  public static final String[] advancedOnlyNames =
    {ID.ADV.getPrimaryName(),
    };

  /**
   * Pairs PREVIOUSSOLUTION with STOPCOND, which also appears in the time sets above.
   */
  public static final String[] previousSolutionNames =
    {ID.PREVIOUSSOLUTION.getPrimaryName(),
     ID.STOPCOND.getPrimaryName()
    };

  /**
   * The linear trio DIRECT, ITERATIVE and ADV, plus ADAPTION.
   */
  public static final String[] adaptionSolverNames =
    {ID.DIRECT.getPrimaryName(),
      ID.ITERATIVE.getPrimaryName(),
      ID.ADV.getPrimaryName(),
      ID.ADAPTION.getPrimaryName()
    };

  /**
   * linearAdvancedNames and linearSolverNames hold the same three names, DIRECT, ITERATIVE and
   * ADV, in the same order.
   */
  public static final String[] linearAdvancedNames =
    {ID.DIRECT.getPrimaryName(),
      ID.ITERATIVE.getPrimaryName(),
      ID.ADV.getPrimaryName(),
    };

  public static final String[] linearSolverNames =
    {ID.DIRECT.getPrimaryName(),
      ID.ITERATIVE.getPrimaryName(),
      ID.ADV.getPrimaryName(),
    };

 /**
  * The two attribute constants whose icons are borrowed from STAT and TIME in getIconFileName.
  */
 public static final String[] attributeTypeNames =
  {ID.STATATTRIB.getPrimaryName(),
    ID.TIMEATTRIB.getPrimaryName()
  };

  /**
   * fieldOnlyStateNames below keeps FIELD and STATE and drops the two control variants listed
   * here.
   */
  public static final String[] fieldStateNames =
  {ID.FIELD.getPrimaryName(),
    ID.STATE.getPrimaryName(),
    ID.CONTROLFIELD.getPrimaryName(),
    ID.CONTROLSTATE.getPrimaryName()
  };

  public static final String[] fieldOnlyStateNames =
  {ID.FIELD.getPrimaryName(),
    ID.STATE.getPrimaryName()
  };

  /**
   * Nine preconditioners. iterativePreconditionerNames drops MG, leaving eight, and
   * directPreconditionerNames puts DIRECT in front, giving ten.
   */
  public static final String[] preconditionerNames =
  {ID.SOR.getPrimaryName(),
    ID.JACOBI.getPrimaryName(),
    ID.VANKA.getPrimaryName(),
    ID.SORLINE.getPrimaryName(),
    ID.SORGAUGE.getPrimaryName(),
    ID.SORVEC.getPrimaryName(),
    ID.MG.getPrimaryName(),
    ID.KRYLOVPRECONDITIONER.getPrimaryName(),
    ID.ILU.getPrimaryName()
  };

  public static final String[] iterativePreconditionerNames =
  {ID.SOR.getPrimaryName(),
    ID.JACOBI.getPrimaryName(),
    ID.VANKA.getPrimaryName(),
    ID.SORLINE.getPrimaryName(),
    ID.SORGAUGE.getPrimaryName(),
    ID.SORVEC.getPrimaryName(),
    ID.KRYLOVPRECONDITIONER.getPrimaryName(),
    ID.ILU.getPrimaryName()
  };

  public static final String[] directPreconditionerNames =
    {ID.DIRECT.getPrimaryName(),
     ID.SOR.getPrimaryName(),
     ID.JACOBI.getPrimaryName(),
     ID.VANKA.getPrimaryName(),
     ID.SORLINE.getPrimaryName(),
     ID.SORGAUGE.getPrimaryName(),
     ID.SORVEC.getPrimaryName(),
     ID.MG.getPrimaryName(),
     ID.KRYLOVPRECONDITIONER.getPrimaryName(),
     ID.ILU.getPrimaryName()
    };

  /**
   * The three AttributeLin constants that getIconFileName sends to the default solve.png icon.
   */
  public static final String[] multigridLevelNames =
  {ID.PRESMOOTH.getPrimaryName(),
    ID.POSTSMOOTH.getPrimaryName(),
    ID.COARSESOLVE.getPrimaryName()
  };

  /**
   * SEGST and LUMPEDST are both Attribute step constants, grouped here with LOWERLIMIT.
   */
  public static final String[] stepSolverNames =
  {ID.SEGST.getPrimaryName(),
    ID.LUMPEDST.getPrimaryName(),
    ID.LOWERLIMIT.getPrimaryName()
  };

  /**
   * problemNames, errorNames and warningNames each wrap the primary name of one Hide constant.
   */
  public static final String[] problemNames =
  { ID.PROBLEM.getPrimaryName()
  };


  public static final String[] errorNames =
  { ID.ERROR.getPrimaryName()
  };


  public static final String[] warningNames =
  { ID.WARNING.getPrimaryName()
  };



  /**
   * A zero-length array, for callers that need a name set with no entries instead of null.
   */
  public static final String[] noNames = new String[]{};


}
