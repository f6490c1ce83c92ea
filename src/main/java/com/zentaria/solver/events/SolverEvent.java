/*
 * Names the solver events and maps each one to the singleton handler that serves it.
 */
package com.zentaria.solver.events;

public enum SolverEvent
{
  COUPLED_ACTIVE, ATTRIBUTE_ACTIVE, ITERATIVE_SOLVER_CHANGE, LIN_SOLVER_ACTIVE, LIN_SOLVER_CHANGE, SOLVER_SOLNUM, STUDY_CHANGE, SWITCH_SUB_LIST, UPDATE_FEATURE_LIST, REMOVE_FEATURE, UPDATE_COMPONENTS_LIST, RK_LIN_SOLVER_CHANGE, STUDY_CONTROL, STUDY_SYNCH;

  /**
   * Each listed constant yields its handler's getInstance(). Any constant without a case reaches
   * default and throws RuntimeException "Undefined event caught". A null event throws
   * NullPointerException from the switch.
   */
  public static SolverEventHandler handlerFor(SolverEvent event)
  {
    SolverEventHandler result;
    switch (event) {
    case COUPLED_ACTIVE: 
      result = CouplingActivationHandler.getInstance();
      break;
    case ATTRIBUTE_ACTIVE: 
      result = AttributeActiveHandler.getInstance();
      break;
    case ITERATIVE_SOLVER_CHANGE: 
      result = SolverChangeHandler.getInstance();
      break;
    case LIN_SOLVER_ACTIVE: 
      result = LinearSolverHandler.getInstance();
      break;
    case LIN_SOLVER_CHANGE: 
      result = LinSolverChangeHandler.getInstance();
      break;
    case SOLVER_SOLNUM: 
      result = SolverSolnumHandler.getInstance();
      break;
    case STUDY_CHANGE: 
      result = StudyChangeHandler.getInstance();
      break;
    case SWITCH_SUB_LIST: 
      result = SubListHandler.getInstance();
      break;
    case UPDATE_FEATURE_LIST: 
      result = FeatureUpdateHandler.getInstance();
      break;
    case REMOVE_FEATURE: 
      result = SolRemovalHandler.getInstance();
      break;
    case UPDATE_COMPONENTS_LIST: 
      result = ComponentsListHandler.getInstance();
      break;
    case RK_LIN_SOLVER_CHANGE: 
      result = RkLinSolverChangeHandler.getInstance();
      break;
    case STUDY_CONTROL: 
      result = StudyControlHandler.getInstance();
      break;
    case STUDY_SYNCH: 
      result = SolverControlSync.getInstance();
      break;
    default: 
      throw new RuntimeException("Undefined event caught");
    }
    return result;
  }
}
