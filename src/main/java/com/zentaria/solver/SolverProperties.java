/*
 * Static factories that build the property trees the solver features show and check. Most builders
 * create a choice property and use attach or registerProp to hang a dependent property under one
 * of its choice values. They then add checks, side effects and annotations. Several builders share
 * derived names: solutionSelector creates the previous name plus "use", which
 * solverTypeAndTimeProperties checks against. userDefinedControlGroup creates the "control"
 * property, whose value notUserControlCondition reads and applyVisibilityCondition declares as a
 * dependency. findVariablesFeatureList walks the EMF containment tree to find the Variables
 * feature that the variable reference checks offer.
 */
package com.zentaria.solver;

import com.zentaria.core.solutions.RecheckSideEffect;
import com.zentaria.core.solutions.SolutionNumberCheck;
import com.zentaria.core.solutions.SolutionNumberList;
import com.zentaria.core.solutions.SolutionNumberOptions;
import com.zentaria.core.solutions.SolutionTimeCheck;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.SolverSequenceList;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.operations.ReferenceArrayProperty;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.CompositeCheck;
import com.zentaria.nativeutil.properties.DoubleInterval;
import com.zentaria.nativeutil.properties.DoubleLowerBound;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.ExpressionLowerBound;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.QuantityCheck;
import com.zentaria.solver.annotations.FeatureReferenceCheck;
import com.zentaria.solver.annotations.SolutionReferenceCheck;
import com.zentaria.solver.annotations.SolverFeatureArrayCheck;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.solution.InitialSolutionSource;
import com.zentaria.util.classes.Caption;
import com.zentaria.util.exceptions.FlException;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

public class SolverProperties {

  /**
   * The reference is limited to PARAMSTORE and STORE sequences, with hasAll and hasCurrent both
   * false, so neither an All nor a Current entry is offered.
   */
  public static PropertyHandle zeroSolutionGroup( PropFeature pf, String control, SolverSequenceList solutionProvider ) {
    ChoiceOptions options = new ChoiceOptions( new String[]{ "zero" }, new String[]{ "Zero" } );
    ChoiceProp solutionC = new ChoiceProp( control, "Solution", "zero", options );
    PropertyHandle solutionPH = new PropertyHandle( solutionC );
    ReferenceProperty solutionR = solutionReference( pf, control, solutionProvider, "zero", false, false,
                                                     new SOLSEQ_TYPES[]{ SOLSEQ_TYPES.PARAMSTORE, SOLSEQ_TYPES.STORE } );
    solutionPH.attach( solutionR );
    return solutionPH;
  }

  /**
   * Builds a choice property handle with a single choice that controls a solution reference property.
   */
  public static PropertyHandle solutionGroup( PropFeature pf, String control, SolverSequenceList solutionProvider,
                                              String choice, String prop, int[] allowedTypes, SOLSEQ_TYPES[] stypes ) {

    // Both arrays have length one, and choice is also the initial value, so the handle always
    // starts on its only option.
    ChoiceOptions options = new ChoiceOptions( new String[]{ choice }, new String[]{ prop } );
    ChoiceProp solutionC = new ChoiceProp( control, "Solution", choice, options );
    PropertyHandle solutionPH = new PropertyHandle( solutionC );
    ReferenceProperty solutionR = solutionReferenceForIndices( pf, control, solutionProvider, choice, allowedTypes, stypes );
    solutionPH.attach( solutionR );
    return solutionPH;
  }

  /**
   * This differs from solutionReferenceForIndices only in the check constructor: here it takes the
   * hasAll and hasCurrent flags, there it takes an allowedTypes array.
   */
  public static ReferenceProperty solutionReference( PropFeature pf, String solutionVarName, SolverSequenceList solutionProvider, String choice,
                                                     boolean hasAll, boolean hasCurrent, SOLSEQ_TYPES[] stypes ) {
    SolutionReferenceCheck sdc = new SolutionReferenceCheck( pf, solutionProvider, choice, hasAll, hasCurrent, stypes );
    ReferenceProperty solutionR = new ReferenceProperty( solutionVarName, "Solution", sdc );
    return solutionR;
  }

  public static ReferenceProperty solutionReferenceForIndices( PropFeature pf, String solutionVarName, SolverSequenceList solutionProvider,
                                                               String choice, int[] allowedTypes, SOLSEQ_TYPES[] stypes ) {
    SolutionReferenceCheck sdc = new SolutionReferenceCheck( pf, solutionProvider, choice, allowedTypes, stypes );
    ReferenceProperty solutionR = new ReferenceProperty( solutionVarName, "Solution", sdc );
    return solutionR;
  }

  public static Property solutionSelector( Property previousSolutionProp, PropFeature pf, boolean allowHiding ) {
    // With no previous property the base name is "solution", so the derived names become
    // "solutionuse" and "solutionhide".
    String variableName = previousSolutionProp != null ? previousSolutionProp.getName() : "solution";
    // informational control prop
    ChoiceOptions options = new ChoiceOptions( new String[]{ "current" }, new String[]{ "Current[present]" } );
    ChoiceProp solutionUse = new ChoiceProp( variableName + "use", "Use", "current", options );
    PropertyHandle solutionUseHandle = new PropertyHandle( solutionUse );
    // The check reads from the model's sol() list, starts on "current" and receives the base
    // variable name as a one-element array.
    SolutionReferenceCheck sdc = new SolutionReferenceCheck( pf, pf.getModel().sol(), "current", null, new String[]{ variableName }, null );
    ReferenceProperty solutionUseRef = new ReferenceProperty( variableName + "use", "Use", sdc );
    solutionUseHandle.attach( solutionUseRef );
    // When hiding is allowed, the use handle is shown only while "control" is not "user".
    if( allowHiding )
      applyVisibilityCondition( solutionUseHandle, notUserControlCondition( pf ) );

    // control prop to make the whole thing disappear
    ChoiceProp2 solutionDisplay = new ChoiceProp2( variableName + "hide", "Hide_solution_selection", "on",
                                                   new String[]{ "on", "off" }, new String[]{ "On", "Off" } );
    solutionDisplay.annotate().setWidgetType( IAnnotation.WidgetType.TOGGLE );
    // The use handle is registered only under "off", while the toggle defaults to "on".
    solutionDisplay.registerProp( "off", solutionUseHandle );
    return solutionDisplay;
  }

  /**
   * Constructs the solution type and times properties
   *
   * @param tdm              provides the unit converter
   * @param previousProperty the previous property
   * @param stationary       the feature that owns the properties
   * @param withAll          whether the solution number offers an All choice
   * @return [solutiontype, time] properties
   */
  public static Property[] solverTypeAndTimeProperties( PropertyRegistry tdm, Property previousProperty, PropFeature stationary, String name, boolean withAll,
                                                        boolean withVisibility ) {
    // The name argument prefixes every key. For example, name "s" yields "ssolvertype", "ssolnum",
    // "stimeinterp" and "st".
    ChoiceProp2 solTypeDisplay = new ChoiceProp2( name + "solvertype", "Solver number type", "none", new String[]{ "none", "solnum" }, new String[]{ "None", "Solnum" } );
    solTypeDisplay.annotate().setWidgetType( IAnnotation.WidgetType.TOGGLE );
    // previousProperty must be non-null because its name is read here and below.
    InitialSolutionSource initialSolutionSource = new InitialSolutionSource( stationary, previousProperty.getName() );
    // The two names match the ones solutionSelector creates for the same property: its own name
    // and that name plus "use". The options and checks therefore look at both.
    SolutionNumberOptions ss = new SolutionNumberOptions( initialSolutionSource,
                                                          new String[]{ previousProperty.getName(), previousProperty.getName() + "use" },
                                                          withAll ? new String[]{ "auto", "all" } : new String[]{ "auto" },
                                                          withAll ? new String[]{ "Automatic", "All" } : new String[]{ "Automatic" } );
    // The choice starts with an empty value. The options are offered by ss, and "all" is included
    // only when withAll is true.
    ChoiceProp solutionNumberSelect = new ChoiceProp( name + "solnum", "Solution_number", "", ss );
    PropertyHandle solutionNumberSelectHandle = new PropertyHandle( solutionNumberSelect );
    Property numberProp;
    // The integer branch must pass both checks: the number check and the time check, which
    // receives the "solnum" key of this group.
    CompositeCheck numberChecks = new CompositeCheck();
    SolutionNumberCheck numberCheck = new SolutionNumberCheck( initialSolutionSource, new String[]{ previousProperty.getName(), previousProperty.getName() + "use" }, false );
    SolutionTimeCheck timeCheck = new SolutionTimeCheck( PhysicalQuantityID.TIME.dimension(), tdm.getUnitConverter(), stationary, stationary, previousProperty.getName(), name + "solnum" );
    numberChecks.add( numberCheck );
    numberChecks.add( timeCheck );
    // Uses the same key, name plus "solnum", as the choice, so the integer branch and the choice
    // share one property name.
    numberProp = new IntegerProp( name + "solnum", "Solution_number", 1, numberChecks );
    solutionNumberSelectHandle.attach( numberProp );
    // Sets the handle to the integer branch with value 1 before ss.update() and
    // numberCheck.updateAllowedValues(), so the option list and the allowed values are computed against an
    // existing number property.
    solutionNumberSelectHandle.set( 1 );
    ss.update();
    numberCheck.updateAllowedValues();
    // Each InitialSolutionSource here is a separate instance built from the same feature and
    // property name.
    solutionNumberSelectHandle.annotate().setValueList( new SolutionNumberList( new InitialSolutionSource( stationary, previousProperty.getName() ), false ) );
    // One side-effect instance is added both to the number handle and to the time property further
    // down. A change in either one triggers the same recheck.
    RecheckSideEffect recheckSideEffect = new RecheckSideEffect( stationary, new InitialSolutionSource( stationary, previousProperty.getName() ),
                                                                 withAll ? new String[]{ "auto", "all" } : new String[]{ "auto" }, name, "" );
    solutionNumberSelectHandle.addSideEffect( recheckSideEffect );
    solutionNumberSelectHandle.annotate().setSolutionNumberLayout();
    // The condition is built once and shared by the number handle and the time property when
    // withVisibility is set.
    PropAnnotationInfo.Condition condition = notUserControlCondition( stationary );
    if( withVisibility )
      applyVisibilityCondition( solutionNumberSelectHandle, condition );
    // The number handle is registered only under "solnum", while the type toggle defaults to
    // "none".
    solTypeDisplay.registerProp( "solnum", solutionNumberSelectHandle );

    // After the solution number
    // next handle is time to interpolate
    ChoiceProp2 timeInterpolateDisplayProp = new ChoiceProp2( name + "timeinterp", "Interpolated_time", "off", new String[]{ "on", "off" }, new String[]{ "On",
                                                                                                                                                          "Off" } );
    // The interpolation toggle defaults to "off", and the time property is registered under "on".
    timeInterpolateDisplayProp.annotate().setWidgetType( IAnnotation.WidgetType.TOGGLE );
    QuantityCheck timeRestrictionChecker = new QuantityCheck( PhysicalQuantityID.TIME.dimension(), tdm.getUnitConverter(), stationary );
    // Time defaults to 0.0 and is checked against the time dimension through the registry's unit
    // converter.
    Property timeInterpolationProperty = new DoubleProp( name + "t", "Time", 0.0, timeRestrictionChecker );
    timeInterpolationProperty.annotate().setTimeLayout();
    timeInterpolationProperty.annotate().getCaption().setText( "Time:" );
    timeInterpolationProperty.addSideEffect( recheckSideEffect );
    if( withVisibility )
      applyVisibilityCondition( timeInterpolationProperty, condition );

    timeInterpolateDisplayProp.registerProp( "on", timeInterpolationProperty );

    // Exactly two properties are returned. The number handle and the time property are reachable
    // only through these toggles.
    return new Property[]{ solTypeDisplay, timeInterpolateDisplayProp };
  }

  public static ReferenceArrayProperty variablesArrayProperty( String name, PropFeature callingObject, boolean purged ) {
    // The list of candidates comes from findVariablesFeatureList, and the purged flag is passed
    // through to the check unchanged.
    SolverFeatureArrayCheck variablesCheck = new SolverFeatureArrayCheck( callingObject, SolverOperationID.fieldStateNames, findVariablesFeatureList( callingObject ),
                                                                           purged );
    ReferenceArrayProperty variableList = new ReferenceArrayProperty( name, "Variables", variablesCheck );
    variableList.annotate().setWidgetType( IAnnotation.WidgetType.LIST ).setCaption( new Caption().setText( "Variables" ) );
    return variableList;
  }

  public static ReferenceProperty variablesProperty( String name, String label, PropFeature parent ) {
    // This is the single-reference counterpart of variablesArrayProperty and uses the same
    // candidate list.
    FeatureReferenceCheck variablesCheck = new FeatureReferenceCheck( parent, SolverOperationID.fieldStateNames, findVariablesFeatureList( parent ) );
    ReferenceProperty variableProp = new ReferenceProperty( name, label, variablesCheck );
    return variableProp;
  }

  public static PropertyHandle userDefinedControlGroup( final PropFeature callingObject, String[] operationNames, String[] labelNames ) {
    // The key "control" is the name that notUserControlCondition reads and that
    // applyVisibilityCondition declares as a dependency.
    ChoiceProp userControlVarC = new ChoiceProp( "control", "Defined_by_study_step", "user",
                                                 new ChoiceOptions( new String[]{ "user" }, new String[]{ "User_defined" } ) );
    PropertyHandle userControlVarPH = new PropertyHandle( userControlVarC );
    // The study-step reference starts on "user" and receives the operation and label names as
    // given.
    StudyStepReference stepreference = new StudyStepReference( callingObject, null, "user", operationNames, labelNames );
    ReferenceProperty userControlVar = new ReferenceProperty( "control", "Defined_by_study_step", stepreference );
    userControlVarPH.annotate().setStudyStepLayout();
    userControlVarPH.attach( userControlVar );
    return userControlVarPH;
  }

  // condition that holds unless the control is user defined
  public static PropAnnotationInfo.Condition notUserControlCondition( final PropFeature callingObject ) {
    return new PropAnnotationInfo.Condition() {

      @Override
      public boolean isSatisfied() {
        // Writing "user".equals(...) means a null value from getString counts as not user defined,
        // so the condition holds.
        return !"user".equals( callingObject.getString( "control" ) );
      }
    };
  }

  public static void applyVisibilityCondition( Property prop, PropAnnotationInfo.Condition visibilityCondition ) {
    prop.annotate().setCondition( visibilityCondition );
    // Declares "control" as the property that the allowed values depend on, which is the same
    // property the condition reads.
    prop.getCheck().setAllowedValuesDependProps( new String[]{ "control" } );
  }

  public static SolverFeatureList findVariablesFeatureList( PropFeature parent ) {
    SolverFeatureList variable;
    // Code to find the variables ( if they exist )
    EObject container = parent.getContainer();
    // A parent without a container cannot be placed in a sequence, so this throws FlException
    // instead of returning an empty list.
    if( container == null )
      throw new FlException( "Internal_error_in_solver_sequence" );
    // climb to the element directly below the solver sequence
    while( container.eContainer() != null && !( container.eContainer() instanceof SolverSequence ) )
      container = container.eContainer();
    // position of parent in the traversal order
    TreeIterator<EObject> iterator = container.eAllContents();
    int i = 0;
    // The loop counts the elements before parent. If parent is never found, i ends up as the total
    // element count, and the second pass scans everything.
    while( iterator.hasNext() && !iterator.next().equals( parent ) )
      i++;
    // the last active Variables feature before parent wins
    iterator = container.eAllContents();
    int j = 0;
    // If no active Variables feature comes before parent, an empty new list is returned.
    variable = ModelFactory.eINSTANCE.createSolverFeatureList();
    // Only the first i elements are scanned, and a later match overwrites an earlier one. Example:
    // contents A, V (active Variables), B, parent give i=3, so A, V and B are scanned and
    // V.feature() is returned.
    while( iterator.hasNext() && j < i ) {
      j++;
      EObject eo = iterator.next();
      if( eo instanceof SolverFeature ) {
        SolverFeature sf = (SolverFeature)eo;
        if( sf.isActive() && sf.getOperationID().equals( "Variables" ) )
          variable = sf.feature();
      }

    }
    return variable;
  }

  public static ChoiceProp2 methodSelector( String prefix, String initType, String selectedMethod ) {
    ChoiceProp2 method;
    // The "From_Parent" option is offered only when the initial choice is "parent". initType
    // serves as the label.
    if( selectedMethod.equals( "parent" ) )
      method = new ChoiceProp2( prefix + "method", initType, selectedMethod, new String[]{ "parent", "init", "sol" }, new String[]{ "From_Parent",
                                                                                                                                   "Initial_expression", "Solution" } );
    else
      method = new ChoiceProp2( prefix + "method", initType, selectedMethod, new String[]{ "init", "sol" }, new String[]{ "Initial_expression", "Solution" } );
    return method;
  }

  public static ChoiceProp2 scaleMethodSelector( String selectedMethod ) {
    ChoiceProp2 scaleMethod;

    // As in methodSelector, the "From_parent" option is added only when the initial selection is
    // "parent".
    if( selectedMethod.equals( "parent" ) )
      scaleMethod = new ChoiceProp2( "scalemethod", "Method", selectedMethod, new String[]{ "parent", "manual", "init", "auto", "none" },
                                     new String[]{ "From_parent", "Manual", "Initial_value_based", "Automatic", "None" } );
    else
      scaleMethod = new ChoiceProp2( "scalemethod", "Method", selectedMethod, new String[]{ "manual", "init", "auto", "none" },
                                     new String[]{ "Manual", "Initial_value_based", "Automatic", "None" } );

    // The scale is stored as the expression text "1.0" and checked with ExpressionLowerBound(0.0).
    // It is registered only under "manual".
    Property scaleval = new DoubleProp( "scaleval", "Scale", "1.0", new ExpressionLowerBound( 0.0 ) );
    scaleMethod.registerProp( "manual", scaleval );
    return scaleMethod;
  }

  public static Property restartIterationsProperty() {
    // Defaults to 50 iterations, checked by IntRange(1).
    return new IntegerProp( "itrestart", "Number_of_iterations_before_restart", 50, new IntRange( 1 ) );
  }

  public static Property preconditioningTypeProperty() {
    ChoiceOptions options = new ChoiceOptions( new String[]{ "left", "right" }, new String[]{ "Left", "Right" } );
    return new ChoiceProp( "prefuntype", "Preconditioning", "left", options );
  }

  public static Property preorderingProperty() {
    ChoiceOptions options = new ChoiceOptions( new String[]{ "mmd", "nd", "ms", "bestof" },
                                               new String[]{ "Minimum_degree", "Nested_dissection", "Multisection", "Best_of_ND_and_MS" } );
    return new ChoiceProp( "preorder", "Preordering_algorithm", "nd", options );
  }

  public static Property iterationsProperty() {
    // This shares the key "iter" with iterationLimitProperty; only the default differs, 2 here and
    // 10 there.
    return new IntegerProp( "iter", "Number_of_iterations", 2, new IntRange( 0 ) );
  }

  public static Property iterationLimitProperty() {
    return new IntegerProp( "iter", "Number_of_iterations", 10, new IntRange( 0 ) );
  }

  public static Property relaxationFactorProperty( double value ) {
    // The factor is checked by DoubleInterval(0.0, true, 2.0, true); the caller sets the default.
    return new DoubleProp( "relax", "Relaxation_factor", value, new DoubleInterval( 0.0, true, 2.0, true ) );
  }

  public static Property errorFactorProperty( double value ) {
    return new DoubleProp( "rhob", "Factor_in_error_estimate", value, new DoubleLowerBound( 0.0 ) );
  }

  public static Property toleranceProperty() {
    return new DoubleProp( "itol", "Relative_tolerance", 0.1, new DoubleLowerBound( 0.0 ) );
  }

  public static Property maxLinearIterationsProperty() {
    return new IntegerProp( "maxlinit", "Maximum_number_of_iterations", 500, new IntRange( 0 ) );
  }

  public static Property blockedSorProperty() {
    return new BooleanProp( "sorblocked", "Blocked_version", true );
  }

  public static Property secondaryIterationsProperty() {
    return new IntegerProp( "seconditer", "Number_of_secondary_iterations", 1, new IntRange( 0 ) );
  }

  public static ChoiceProp2 terminationSelector( String selectedMethod ) {
    // selectedMethod only sets the initial choice. Both "tol" and "iter" are always offered.
    ChoiceProp2 terminationTechnique = new ChoiceProp2( "iterm", "Termination_technique", selectedMethod, new String[]{ "tol", "iter" }, new String[]{ "Use_tolerance",
                                                                                                                                                       "Fixed_number_of_iterations" } );
    terminationTechnique.registerProp( "iter", iterationLimitProperty() );
    terminationTechnique.registerProp( "tol", toleranceProperty() );
    // "tol" carries two dependent properties: tolerance 0.1 and a cap of 500 linear iterations.
    // "iter" carries the limit of 10 iterations.
    terminationTechnique.registerProp( "tol", maxLinearIterationsProperty() );
    return terminationTechnique;
  }

  public static Property terminationProperty( String selectedMethod ) {
    // Uses the same key and options as terminationSelector but registers no dependent properties.
    ChoiceOptions options = new ChoiceOptions( new String[]{ "tol", "iter" }, new String[]{ "Use_tolerance", "Fixed_number_of_iterations" } );
    return new ChoiceProp( "iterm", "Termination_technique", selectedMethod, options );
  }

}
