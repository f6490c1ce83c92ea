/*
 * Base for solver nodes that add settings to a parent instead of solving themselves. When
 * contributeProps returns true, doExecute writes the node's props into the run state's primary
 * result through getProps, leaving out the names from getPropNames. Creating a node deactivates
 * its siblings, and activation events go to AttributeActiveHandler. Nodes of this kind report no
 * solution, no xmesh and no solver log.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.AttributeActiveHandler;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;

public abstract class SolverAttributeNode extends SolverOperation
{
  public SolverAttributeNode(final String s, final AbstractSolverProps[] array) {
    super(s, array);
  }
  
  /**
   * Lets a subclass decide at run time whether its props are exported; returning false makes
   * doExecute do nothing.
   */
  public abstract boolean contributeProps();
  
  @Override
  public final void doExecute(final SolverRunState solverRunState) throws FlException {
    if (this.contributeProps()) {
      this.getProps(solverRunState);
    }
  }
  
  @Override
  public final void doClear(final SolverRunState solverRunState) {
  }
  
  @Override
  public void addEventHandlers(final ModelEventManager modelEventManager, final SolverSequence solverSequence, final SolverFeature solverFeature) {
    // Routes ACTIVE changes of the feature to AttributeActiveHandler's event.
    modelEventManager.addEntityEventHandler(solverFeature, ENTITY_EVENT_TYPES.ACTIVE, solverFeature, AttributeActiveHandler.getInstance().getEvent().toString(), false);
  }
  
  @Override
  public void postCreateInit(final SolverSequence solverSequence, final SolverFeature solverFeature) {
    // Siblings are deactivated before the subclass hook runs, so the hook sees the new node as the
    // active one.
    AttributeActiveHandler.deactivateSiblings(solverFeature);
    this.addPostCreateInit(solverSequence, solverFeature);
  }
  
  protected void addPostCreateInit(final SolverSequence solverSequence, final PropFeature propFeature) {
  }
  
  /**
   * Names the properties left out of toProp; the default is empty, so every property is passed.
   */
  protected ArrayList<String> getPropNames() {
    return new ArrayList<String>();
  }
  
  /**
   * Writes every registered prop except those named by getPropNames into the primary result.
   */
  public void getProps(final SolverRunState solverRunState) {
    this.propSet.toProp(solverRunState.getPrimaryResult(), this.getPropNames());
  }
  
  public boolean isAttributeOperation() {
    return true;
  }
  
  public final Solution getSolution() {
    return null;
  }
  
  public final boolean hasSolution() {
    return false;
  }
  
  public final Xmesh getXmesh() {
    return null;
  }
  
  public final boolean hasXmesh() {
    return false;
  }
  
  @Override
  public final boolean hasSolverLog() {
    return false;
  }
}
