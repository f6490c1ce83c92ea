/*
 * Maps operation requests to solver operations, but only for the SOLUTION operation type. Any
 * other type yields null from both instance methods. The static helpers expose the visible
 * operation names and look up an operation ID by name.
 */
package com.zentaria.solver;

import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;

public class SolverOperationProvider implements IOperationProvider {

  public String[] getAllowedSequenceOperations( OperationType opType, PropFeatureList pflParent ) {
    // opType must be non-null because equals is called on it.
    return opType.equals( OperationType.SOLUTION ) ? SolverOperationID.listGeneratingNames() : null;
  }

  public static String[] getGUIOperations( SolverSequence parent, SolverFeature currentObject ) {
    return SolverOperationID.listVisibleGeneratingNames();
  }

  public IOperation create( OperationType opType, String opName ) {
    if ( !opType.equals( OperationType.SOLUTION ) )
      return null;
    // opName goes straight to the factory, with no lookup through getOperationID first.
    return SolverOperationID.createOperation( opName );
  }

  /**
   * This is a linear scan in enum declaration order, so the first ID that matches wins. Null is
   * returned when none matches.
   */
  public static SolverOperationID.ID getOperationID( String opName ) {
    for( SolverOperationID.ID opID : SolverOperationID.ID.values() ) {
        if( opID.matchesName( opName ) )
            return opID;
    }
    return null;
  }
}
