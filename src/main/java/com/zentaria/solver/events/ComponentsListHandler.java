/*
 * Keeps a solver feature's "segcomp" or "acccomp" component selection in step with its chosen
 * variables, as the singleton handler for UPDATE_COMPONENTS_LIST. Events for "segvar" or "accvar"
 * recompute the selection when the set of chosen variable features changes. Events for "comp"
 * adjust it when one variable's own component list changes. Only features whose operation is
 * SolverSegStepBase or SolverStationaryAcceleration are changed, and the prefix "seg" or "acc"
 * selects the property names.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.solver.solution.SolverSegStepBase;
import com.zentaria.solver.solution.SolverStationaryAcceleration;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.methods.StringSplitter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ComponentsListHandler extends SolverEventHandler
{
  private static SolverEventHandler instance = new ComponentsListHandler();

  public ComponentsListHandler() {
    super(SolverEvent.UPDATE_COMPONENTS_LIST);
  }

  public static SolverEventHandler getInstance() {
    return instance;
  }

  public void onPropertyEvent(SolverSequence context, PropFeature feature, com.zentaria.model.internal.events.PropertyEvent event)
  {
    dispatchProperty((SolverFeature)feature, event);
  }

  private void dispatchProperty(SolverFeature thisFeature, PropertyEvent event)
  {
    // Events for any other property name are ignored.
    String prop = event.getPropName();
    if ((prop.equals("segvar")) || (prop.equals("accvar")))
      updateVarComponents(thisFeature, event);
    else if (prop.equals("comp"))
      updateCompArrays(thisFeature, event);
  }

  private void updateVarComponents(SolverFeature thisFeature, PropertyEvent event)
  {
    // Old and new values are lists of SolverFeature; a first set may carry no old value, which
    // counts as an empty list. The components are collected only from the new list.
    List oldValue = event.getOldValue() != null ? (List)event.getOldValue() : Collections.EMPTY_LIST;
    FlStringList oldTagsList = new FlStringList();
    Iterator iterator = oldValue.iterator();
    while (iterator.hasNext()) {
      SolverFeature child = (SolverFeature)iterator.next();
      oldTagsList.add(child.tag());
    }

    List newValue = (List)event.getNewValue();
    FlStringList newTagsList = new FlStringList();
    FlStringList tagComponentList = new FlStringList();
    iterator = newValue.iterator();
    while (iterator.hasNext()) {
      SolverFeature child = (SolverFeature)iterator.next();
      tagComponentList.addAll(child.getStringArray("comp"));
      newTagsList.add(child.tag());
    }

    // Nothing is written when the old and new tag arrays compare equal.
    if (!StringSplitter.equalArrays(oldTagsList.toArray(), newTagsList.toArray()))
      if ((thisFeature.getOperation() instanceof SolverSegStepBase))
        updateComponents(thisFeature, oldTagsList, newValue, newTagsList, tagComponentList, "seg");
      else if ((thisFeature.getOperation() instanceof SolverStationaryAcceleration))
        updateComponents(thisFeature, oldTagsList, newValue, newTagsList, tagComponentList, "acc");
  }

  /**
   * Keeps the previously selected components that still belong to some chosen variable. When
   * varspec is "all", it also adds every component of each newly added variable. Example: old tags
   * [v1], new tags [v1, v2], v1 has {a, b}, v2 has {c}, and {a} is selected: the result is {a}, or
   * {a, c} under "all". The result is deduplicated before it is set.
   */
  private void updateComponents(SolverFeature thisFeature, FlStringList oldTags, List<SolverFeature> newValue, FlStringList newTagsList, FlStringList tagComponentList, String scheme)
  {
    String[] prevSelectedComp = thisFeature.getStringArray(scheme + "comp");
    FlStringList newFeatureComp = new FlStringList();

    String[] comps = prevSelectedComp;

    int len = comps.length;
    for (int i = 0; i < len; i++) {
      String comp = comps[i];
      if (StringSplitter.contains(tagComponentList.toArray(), comp))
        newFeatureComp.add(comp);
    }
    if ("all".equals(thisFeature.getString(scheme + "varspec"))) {
      comps = newTagsList.toArray();

      len = comps.length;
      for (int i = 0; i < len; i++) {
        String tag = comps[i];
        if (StringSplitter.contains(oldTags.toArray(), tag))
          continue;
        // The index matches because newTagsList and newValue were filled in the same order, one
        // tag per element.
        int index = newTagsList.indexOf(tag);
        newFeatureComp.addAll(newValue.get(index).getStringArray("comp"));
      }
    }

    String[] result = newFeatureComp.toArray();

    thisFeature.set(scheme + "comp", StringSplitter.unique(result));
  }

  /**
   * The event object is the variable feature whose "comp" changed. A missing old or new value
   * counts as one empty row, and only row 0 is compared by updateVarComp.
   */
  private void updateCompArrays(SolverFeature feature, PropertyEvent event)
  {
    if ((!(feature.getOperation() instanceof SolverSegStepBase)) && (!(feature.getOperation() instanceof SolverStationaryAcceleration))) {
      return;
    }
    String tag = ((SolverFeature)event.getObject()).tag();
    String[][] oldValue = { new String[0] };
    String[][] newValue = { new String[0] };
    if (event.getOldValue() != null) {
      oldValue = (String[][])event.getOldValue();
    }
    if (event.getNewValue() != null) {
      newValue = (String[][])event.getNewValue();
    }

    if (StringSplitter.equalNestedArrays(oldValue, newValue))
      return;
    if ((feature.getOperation() instanceof SolverSegStepBase))
      updateVarComp(feature, tag, oldValue[0], newValue[0], "seg");
    else if ((feature.getOperation() instanceof SolverStationaryAcceleration))
      updateVarComp(feature, tag, oldValue[0], newValue[0], "acc");
  }

  /**
   * Does nothing unless the changed variable's tag is in the feature's "<scheme>var". removedComp
   * starts as the old components that were selected, and any of these still present in the new
   * list is taken back out, so only dropped ones are removed. addedComp holds new components that
   * are not in the old list.
   */
  private void updateVarComp(SolverFeature thisFeature, String tag, String[] oldValue, String[] newValue, String scheme)
  {
    if (!StringSplitter.contains(thisFeature.getStringArray(scheme + "var"), tag))
      return;

    FlStringList removedComp = new FlStringList();
    FlStringList addedComp = new FlStringList();

    String[] oldSelectedComp = thisFeature.getStringArray(scheme + "comp");

    FlStringList intersectionNewAndOldComp = new FlStringList();

    String[] comps = oldValue;

    int len = comps.length;
    for (int i = 0; i < len; i++) {
      String comp = comps[i];
      if (StringSplitter.contains(oldSelectedComp, comp)) {
        intersectionNewAndOldComp.add(comp);
        removedComp.add(comp);
      }
    }
    comps = intersectionNewAndOldComp.toArray();
    len = newValue.length;
    for (int i = 0; i < len; i++) {
      String comp = newValue[i];
      if (StringSplitter.contains(comps, comp)) {
        removedComp.remove(comp);
      }
      if (!StringSplitter.contains(oldValue, comp)) {
        addedComp.add(comp);
      }
    }
    String[] result = StringSplitter.removeAll(oldSelectedComp, removedComp.toArray());

    // Added components are selected when every old component was selected under "all", or when the
    // removed and added counts match. Example: {x} is selected, old [x] and new [y]: one component
    // is removed and one added, so the result is {y}.
    if (((intersectionNewAndOldComp.toArray().length == oldValue.length) && ("all".equals(thisFeature.getString(scheme + "varspec")))) || (removedComp.size() == addedComp.size()))
    {
      result = StringSplitter.concat(result, addedComp.toArray());
      result = StringSplitter.unique(result);
    }

    thisFeature.set(scheme + "comp", result);
  }
}
