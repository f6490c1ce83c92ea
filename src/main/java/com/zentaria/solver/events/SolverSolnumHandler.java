/*
 * Tracks which solutions a solver feature uses for "linpsol", "initsol" and "notsol" and keeps its
 * analysis type updated, as the singleton handler for SOLVER_SOLNUM. attach registers a handler on
 * the SOLUTIONNATIVE attribute of each referenced sequence, for each of those properties the
 * feature's property set declares. A property event on a "...use" property moves that registration
 * to the new reference. When a watched native solution changes, its analysis type goes to
 * AnalysisTypeUpdater, with suffix "not" for notsol and "" otherwise.
 */
package com.zentaria.solver.events;

import com.zentaria.core.analysis.AnalysisTypeUpdater;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOL_ANALYSIS_TYPES;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.util.classes.FlStringList;

public class SolverSolnumHandler extends SolverEventHandler
{
  private static SolverEventHandler instance = new SolverSolnumHandler();

  public SolverSolnumHandler() {
    super(SolverEvent.SOLVER_SOLNUM);
  }

  public static SolverEventHandler getInstance() {
    return instance;
  }

  public void attach(PropFeature solver, ModelEventManager evtMgr)
  {
    // A feature without a property set gets no handlers.
    PropertyRegistry prop = solver.getOperation().getPropSet();
    if (prop != null) {
      FlStringList propList = new FlStringList();
      if (prop.getFromAllProperty("linpsol") != null) {
        propList.add("linpsol");
      }
      if (prop.getFromAllProperty("initsol") != null) {
        propList.add("initsol");
      }
      if (prop.getFromAllProperty("notsol") != null) {
        propList.add("notsol");
      }
      String[] props = propList.toArray();

      int len = props.length;
      for (int i = 0; i < len; i++) {
        String name = props[i];
        addHandler(solver, evtMgr, name);
      }
    }
  }

  public void onPropertyEvent(SolverSequence context, PropFeature feature, com.zentaria.model.internal.events.PropertyEvent event) {
    onUseChanged(feature, event);
  }

  public void onModelEntityEvent(SolverSequence context, PropFeature feature, com.zentaria.model.internal.events.ModelEntityEvent event) {
    // Only events whose new value is a SolutionNative are handled, and only for features with a
    // property set.
    if (((event.getNewValue() instanceof com.zentaria.model.internal.SolutionNative )) && (feature.getOperation().getPropSet() != null))
    {
      if (feature.getOperation().getPropSet().getFromAllProperty("notsol") != null) {
        ModelEntity modelEntity;
        // "current" in "<prop>use" means the reference stored in the property itself is watched;
        // any other value means the "<prop>use" reference is watched.
        if ("current".equals(feature.getString("notsoluse"))) {
          modelEntity = (ModelEntity)feature.getReference("notsol");
        } else
          modelEntity = (ModelEntity)feature.getReference("notsoluse");
        if ((modelEntity != null) && ((modelEntity instanceof SolverSequence))) {
          SolutionNative sol = ((SolverSequence)modelEntity).getSolutionnative();
          // Updates only when the new value is not null and either the old or the new value equals
          // the sequence's current solution, so the event concerns this sequence.
          if ((event.getNewValue() != null) && (((event.getOldValue() != null) && (event.getOldValue().equals(sol))) || (event.getNewValue().equals(sol))))
          {
            AnalysisTypeUpdater.update(feature, ((SolutionNative)event.getNewValue()).getAnalysisType(), "not");
          }
        }
      }

      String[] props = new String[] { "linpsol", "initsol" };

      int len = props.length;
      for (int i = 0; i < len; i++) {
        String prop = props[i];
        ModelEntity modelEntity;
        if (feature.getOperation().getPropSet().getFromAllProperty(prop) != null) {
          if ("current".equals(feature.getString(prop + "use"))) {
            modelEntity = (ModelEntity)feature.getReference(prop);
          } else
            modelEntity = (ModelEntity)feature.getReference(prop + "use");
          if ((modelEntity != null) && ((modelEntity instanceof SolverSequence))) {
            SolutionNative sol = ((SolverSequence)modelEntity).getSolutionnative();
            if ((event.getNewValue() != null) && (((event.getOldValue() != null) && (event.getOldValue().equals(sol))) || (event.getNewValue().equals(sol))))
            {
              AnalysisTypeUpdater.update(feature, ((SolutionNative)event.getNewValue()).getAnalysisType(), "");
            }
          }
        }
      }
    }
  }

  private void onUseChanged(PropFeature feature, PropertyEvent event) {
    // Removing "use" from the property name gives the base name; for example, "initsoluse" becomes
    // "initsol".
    String name = event.getPropName().replace("use", "");
    ModelEventManager evtMgr = event.getEventManager();

    Object oldRef = event.getOldValue();
    // The handler on the previous reference is removed before one is added for the current
    // reference, and then the analysis type is pushed at once.
    if ((oldRef instanceof ModelEntity)) {
      evtMgr.removeEntityEventHandler((ModelEntity)oldRef, ENTITY_EVENT_TYPES.ATTRIBUTE, SolverSequence.SOLUTIONNATIVE, feature, getEvent().toString(), false);
    }
    addHandler(feature, evtMgr, name);
    if (name.equals("notsol"))
      AnalysisTypeUpdater.update(feature, analysisTypeOf(feature, name), "not");
    else
      AnalysisTypeUpdater.update(feature, analysisTypeOf(feature, name), "");
  }

  /**
   * Nothing is registered when the property's value is "zero"; otherwise the reference that
   * "<prop>use" selects is watched, as in onModelEntityEvent.
   */
  private void addHandler(PropFeature feature, ModelEventManager evtMgr, String prop)
  {
    if (!feature.getString(prop).equals("zero")) {
      if ("current".equals(feature.getString(prop + "use")))
        evtMgr.addEntityEventHandler((ModelEntity)feature.getReference(prop), ENTITY_EVENT_TYPES.ATTRIBUTE, SolverSequence.SOLUTIONNATIVE, feature, getEvent().toString(), false);
      else
        evtMgr.addEntityEventHandler((ModelEntity)feature.getReference(prop + "use"), ENTITY_EVENT_TYPES.ATTRIBUTE, SolverSequence.SOLUTIONNATIVE, feature, getEvent().toString(), false);
    }
  }

  /**
   * Returns null for "zero", NONE when the chosen sequence has no native solution, and otherwise
   * that solution's analysis type.
   */
  private static SOL_ANALYSIS_TYPES analysisTypeOf(PropFeature feature, String prop) {
    SOL_ANALYSIS_TYPES result = null;
    if (!feature.getString(prop).equals("zero")) {
      SolutionNative sol;
      if (feature.getString(prop + "use").equals("current"))
        sol = ((SolverSequence)feature.getReference(prop)).getSolutionnative();
      else
        sol = ((SolverSequence)feature.getReference(prop + "use")).getSolutionnative();
      if (sol == null)
        result = SOL_ANALYSIS_TYPES.NONE;
      else
        result = sol.getAnalysisType();
    }
    return result;
  }
}
