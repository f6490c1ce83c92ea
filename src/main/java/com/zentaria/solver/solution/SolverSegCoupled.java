/*
 * Implements the segregated coupling solver, whose children are segregated-step operations. After
 * creation it adds one default step. getProps first seeds per-step keys with empty arrays on the
 * primary result builder and adds callback info when plotting or probes are active. It then runs
 * every child operation with the run state as collector and finally copies the plot and probe
 * settings. updateSegSteps responds to a multiphysics change by creating steps for newly appearing
 * app-mode groups and removing steps left with no components.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.automodeling.AutoSolverManager;
import com.zentaria.model.automodeling.VarGrp;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.events.CouplingActivationHandler;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.methods.StringSplitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SolverSegCoupled extends SolverCoupling
{
  public SolverSegCoupled(String tag)
  {
    super(tag, new AbstractSolverProps[] { SolverPropertyGroups.SegregatedTermination.getInstance(), SolverPropertyGroups.ResultsWhileSolving.getInstance() });
  }

  @Override
  protected void addPostCreateInit(SolverSequence sequence, PropFeature feat)
  {
    super.addPostCreateInit(sequence, feat);

    // Only SolverFeature instances can own child features, so any other feature gets no default
    // step.
    if (!(feat instanceof SolverFeature)) {
      return;
    }

    ((SolverFeature)feat).feature().create(SolverOperationID.ID.SEGST.getDefaultOpCode(), SolverOperationID.ID.SEGST.getPrimaryName());
  }

  @Override
  public String[] getAllowedSubOperations()
  {
    return SolverOperationID.stepSolverNames;
  }

  @Override
  public void getProps(SolverRunState runState)
  {
    NativePropBuilder mainProp = runState.getPrimaryResult();

    ArrayList names = new ArrayList();

    // The run state is the only collector handed to the child operations.
    ISolverPropCollector[] coll = { runState };

    // Each per-step key is set to an empty array before the children run, so the keys are present
    // even with no child steps.
    mainProp.addProp("seggrps", new NativePropBuilder[0]);
    mainProp.addProp("maxsubiter", new int[0]);
    mainProp.addProp("subdamp", new double[0]);
    mainProp.addProp("subdtech", new String[0]);
    mainProp.addProp("subhnlin", new String[0]);
    mainProp.addProp("subinitstep", new double[0]);
    mainProp.addProp("subiter", new int[0]);
    mainProp.addProp("subjtech", new String[0]);
    mainProp.addProp("subminstep", new double[0]);
    mainProp.addProp("subminsteprecovery", new double[0]);
    mainProp.addProp("usesubminsteprecovery", new String[0]);
    mainProp.addProp("subntolfact", new double[0]);
    mainProp.addProp("subrstep", new double[0]);
    mainProp.addProp("subterm", new String[0]);
    boolean probes = false;
    // For example, "manual" with an empty "probes" array leaves probes false, and "all" needs at
    // least one active probe in the model.
    if ((this.feature.getString("probesel").equals("all") && this.feature.getModel().probe().getActiveList().size() > 0) || (this.feature.getString("probesel").equals("manual") && this.feature.getStringArray("probes").length > 0))
    {
      probes = true;
    }

    // Callback info is needed when either plotting is on or probes were found above.
    if ((this.feature.getString("plot").equals("on")) || (probes)) {
      SolverAdaptionUtils.addCallbackInfo(this.feature, mainProp);
    }

    // Only these four names are copied from propSet by toProp at the end.
    names.add("plot");
    names.add("plotgroup");
    names.add("probes");
    names.add("probesel");

    for (Iterator it = this.feature.feature().iterator(); it.hasNext();) {
      PropFeature props = (PropFeature)it.next();
      // Each child's operation is cast to SolverOperation; a child with any other operation type
      // raises ClassCastException.
      SolverOperation op = (SolverOperation)props.getOperation();
      op.execute(this.sequence, (SolverFeature)props, coll);
    }

    // The plot and probe settings are written after all children have run.
    this.propSet.toProp(mainProp, names);
  }

  public String getDescription() {
    return "Segregated";
  }

  @Override
  public void addInit(SolverSequence sequence, PropFeature feat)
  {
    ModelEntity parent = getParent(feat);
    // Time-dependent parents use view "time" and stationary parents use "stat"; any other parent
    // keeps the current view.
    if (SolverOperationID.isEntityOfType(parent, SolverTimeBase.class)) {
      setViewID("time");
    }
    else if (SolverOperationID.isEntityOfType(parent, SolverStationary.class))
      setViewID("stat");
  }

  @Override
  public void addEventHandlers(ModelEventManager eventManager, SolverSequence s, SolverFeature fc)
  {
    // Ties the ACTIVE event of this feature to the event name of the coupling activation handler.
    eventManager.addEntityEventHandler(fc, ENTITY_EVENT_TYPES.ACTIVE, fc, CouplingActivationHandler.getInstance().getEvent().toString(), false);
  }

  public void updateSegSteps(SolverSequence s, SolverFeature fc, MultiphysicsEvent me, StudyFeature stdy)
  {
    List newVec = new LinkedList();
    List newODE = new LinkedList();

    for (Iterator it = me.getNewFields().iterator(); it.hasNext();) {
      Field fi = (Field)it.next();
      // A field counts as new if its tag was absent before (index -1) or it had no shapes and now
      // has some. For example, a field going from 0 shapes to 2 is collected.
      int ind = me.getOldFields().index(fi.tag());
      if (ind == -1)
      {
        newVec.add(fi);
      }
      else {
        Field oldField = (Field)me.getOldFields().get(fi.tag());
        if ((oldField.getShapes().size() == 0) && (fi.getShapes().size() > 0)) {
          newVec.add(fi);
        }
      }
    }
    for (Iterator it = me.getNewOde().iterator(); it.hasNext();) {
      Ode od = (Ode)it.next();
      // The same rule applies to ODEs, using the length of the expanded state instead of shapes.
      int ind = me.getOldOde().index(od.tag());
      if (ind == -1)
      {
        newODE.add(od);
      }
      else {
        Ode oldOde = (Ode)me.getOldOde().get(od.tag());
        if ((oldOde.expandedState().length == 0) && (od.expandedState().length > 0)) {
          newODE.add(od);
        }
      }
    }

    // If nothing new appeared, the existing steps and their "segvar" values are left untouched.
    if ((newVec.size() > 0) || (newODE.size() > 0))
    {
      FlStringList appmodes = new FlStringList();
      // Both groupings share the same appmodes list; only this call passes false.
      HashMap oldAM = AutoSolverManager.appModeGrouping(stdy, me.getOldFields(), me.getOldOde(), appmodes, false);

      HashMap gr = AutoSolverManager.appModeGrouping(stdy, newVec, newODE, appmodes);

      for (String key : (Set<String>) gr.keySet()) {
        // A step is created only for a group key missing from the old grouping. Its tag is made
        // unique from the key, and its "segvar" holds the group's variables without duplicates.
        if (oldAM.get(key) == null)
        {
          String tag = fc.feature().uniquetag(key);
          SolverFeature segStep = (SolverFeature)fc.feature().create(tag, "SegregatedStep");
          segStep.set("segvar", StringSplitter.unique(((VarGrp)gr.get(key)).getAllVars()));
        }
      }

      // Tags are collected first and removed after the loop, so the child list is not changed
      // while it is being iterated.
      FlStringList toBeRemovedTags = new FlStringList();

      for (Iterator it = fc.feature().iterator(); it.hasNext();) {
        PropFeature pf = (PropFeature)it.next();
        IOperation op = pf.getOperation();
        if ((op instanceof SolverSegStepBase)) {
          // A segregated step with zero components is marked for removal.
          int n = ((SolverOperation)op).getComp(pf).size();
          if (n == 0) {
            toBeRemovedTags.add(pf.tag());
          }
          if (pf.hasProperty("segvar")) {
            String[] pure = pf.getStringArray("segvar");
            int n0 = pure.length;
            pure = StringSplitter.unique(pure);
            // "segvar" is rewritten only when removing duplicates actually shortened it.
            if (pure.length < n0) {
              pf.set("segvar", pure);
            }
          }
        }
      }
      for (String tag : toBeRemovedTags.toArray()) {
        fc.feature().remove(tag);
      }
    }
  }
}
