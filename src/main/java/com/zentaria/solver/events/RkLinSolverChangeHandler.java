/*
 * Activates one child of an active solver feature, the one whose tag equals its "linsolver" value,
 * and deactivates the others, skipping children whose default name is "Advanced". It is the
 * singleton handler for RK_LIN_SOLVER_CHANGE, and entity events and property events both lead to
 * activateLinSolver.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;

import java.util.Iterator;

public class RkLinSolverChangeHandler extends SolverEventHandler
{
  private static SolverEventHandler instance = new RkLinSolverChangeHandler();
  /**
   * A static guard that blocks re-entry while child activation changes fire further events. It is
   * shared across all features, so it is not thread-safe.
   */
  private static boolean running = false;

  public RkLinSolverChangeHandler() {
    super(SolverEvent.RK_LIN_SOLVER_CHANGE);
  }

  public void onModelEntityEvent(SolverSequence context, PropFeature feature, com.zentaria.model.internal.events.ModelEntityEvent event)
  {
    activateLinSolver((SolverFeature)feature);
  }

  public void onPropertyEvent(SolverSequence context, PropFeature feature, com.zentaria.model.internal.events.PropertyEvent event)
  {
    activateLinSolver((SolverFeature)feature);
  }

  public static SolverEventHandler getInstance() {
    return instance;
  }

  public static void activateLinSolver(SolverFeature thisFeature)
  {
    // Inactive features are left unchanged. While running is set, nested calls triggered by the
    // child activation changes return at once, and finally clears the flag even if selection
    // throws.
    if ((!thisFeature.isActiveFlag()) || (running)) {
      return;
    }
    running = true;
    try {
      selectLinSolver(thisFeature);
    } finally {
      running = false;
    }
  }

  private static void selectLinSolver(SolverFeature thisFeature)
  {
    String selected = thisFeature.getString("linsolver");
    Iterator iterator = thisFeature.feature().iterator();
    while (iterator.hasNext()) {
      PropFeature child = (PropFeature)iterator.next();
      String defName = child.getDefaultName();
      String tag = child.getTag();
      if (defName.equals("Advanced")) {
        continue;
      }
      if (selected.equals(tag))
        child.active(true);
      else {
        // NODEACTIVATE and NOREMOVE are removed from every child that does not match before it is
        // deactivated.
        child.getEntityFlags().remove(com.zentaria.model.internal.ModelEntityFlags.NODEACTIVATE.getLiteral());
        child.getEntityFlags().remove(com.zentaria.model.internal.ModelEntityFlags.NOREMOVE.getLiteral());
        child.active(false);
      }
    }

    if ("lumped".equals(selected))
      thisFeature.set("linsolver", "lumped");
  }
}
