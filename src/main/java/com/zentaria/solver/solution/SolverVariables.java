/*
 * Builds and runs the dependent-variables node of a solver sequence. createFields keeps one child
 * feature per group of model fields with shapes and per ODE with states; their tags come from
 * scoped names, and it reuses, creates or removes children to match. postCreateInit and the
 * registered event handlers tie that list to the enclosing study step. At run time doExecute
 * requires a save point with an xmesh, and collectVariables lets each child contribute to the
 * primary result. It then builds the initial and not-solved-for solutions, applies scaling and
 * writes this node's props. A pending continueFromSolution tag overrides the initial solution for
 * one run.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.SolverSolnumHandler;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.solver.events.SubListHandler;
import com.zentaria.util.classes.FlIntList;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.StringSplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public class SolverVariables extends SolverSequenceNode {

   /**
    * Tag of a solution sequence to start from on the next run; it is set by
    * setContinueFromSolution and cleared in collectVariables as soon as it is read.
    */
   private String continueFromSolution = null;


   public SolverVariables(String tag) {

      // Five property groups; the general and output groups are the nested classes below, the
      // other three come from SolverPropertyGroups.
      super(tag, new AbstractSolverProps[]{
         GeneralProperties.getInstance(),
         SolverPropertyGroups.InitialValues.getInstance(),
         SolverPropertyGroups.Scaling.getInstance(),
         SolverPropertyGroups.UnsolvedVariableValues.getInstance(),
         OutputProperties.getInstance()
      });

   }

   @Override
   public void addEventHandlers(ModelEventManager manager, SolverSequence solSeq, SolverFeature solFeat) {
      // Changes to initsol or notsol refresh the sub-list; changes to those and their "use"
      // companions also go to the solution-number handler, all delivered to solFeat itself.
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "initsol", solFeat, SubListHandler.getInstance().getEvent().toString(), false);
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "notsol", solFeat, SubListHandler.getInstance().getEvent().toString(), false);
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "initsol", solFeat, SolverSolnumHandler.getInstance().getEvent().toString(), false);
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "initsoluse", solFeat, SolverSolnumHandler.getInstance().getEvent().toString(), false);
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "notsol", solFeat, SolverSolnumHandler.getInstance().getEvent().toString(), false);
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "notsoluse", solFeat, SolverSolnumHandler.getInstance().getEvent().toString(), false);
      SolverSolnumHandler.getInstance().attach(solFeat, manager);
      SubListHandler.getInstance().attach(solFeat, manager);
      // Hook up the "control" property with its external check
      PropertyHandle controlProp = (PropertyHandle) this.getPropSet().getFromAllProperty("control");
      ((StudyStepReference) controlProp.getExternalCheck()).onPropertyChanged(solFeat, controlProp);
      // Refresh when the sequence's features change or are (de)activated
      ModelEntityList features = solSeq.feature();
      // Any change to the sequence's feature list or to the model's solution list, and any
      // activation change of a feature, reaches this feature through the update and control-sync
      // handlers.
      manager.addListEventHandler(features, LIST_EVENT_TYPES.ANY, solFeat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
      manager.addListEventHandler(solSeq.getModel().sol(), LIST_EVENT_TYPES.ANY, solFeat, SolverControlSync.getInstance().getEvent().toString(), false);
      manager.addEntityEventHandler(features, ENTITY_EVENT_TYPES.ACTIVE, solFeat, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.PROPERTY, "control", solFeat, StudyControlHandler.getInstance().getEvent().toString(), false);
      // Every property change on this feature also triggers control sync, beside the dedicated
      // control handler registered just before.
      manager.addPropertyEventHandler(solFeat, PROPERTY_EVENT_TYPES.ANYPROPERTY, solFeat, SolverControlSync.getInstance().getEvent().toString(), false);
      // A control value other than "user" refers to another feature; only when that is a
      // StudyFeature are its property changes synced too.
      if(!"user".equals(solFeat.getString("control"))) {
         EObject controlSF = solFeat.getReference("control");
         if(controlSF instanceof StudyFeature) {
            manager.addPropertyEventHandler((StudyFeature)controlSF, PROPERTY_EVENT_TYPES.ANYPROPERTY, solFeat, SolverControlSync.getInstance().getEvent().toString(), false);
         }
      }

   }

   @Override
   public void postCreateInit(SolverSequence solnumSeq, SolverFeature stateSolverFeat) {

      // Hook up the "control" property with its external check
      PropertyHandle controlProp = (PropertyHandle) this.getPropSet().getFromAllProperty("control");
      ((StudyStepReference) controlProp.getExternalCheck()).handleRemove(stateSolverFeat, controlProp.getName());
      // Hook up fields
      SolverFeature parentStudyStep = null;
      String thisTag = stateSolverFeat.tag();
      // Walk the sequence's features up to and including this node, remembering the last study
      // step seen. For features [st1, v1, s1, st2, v2] and this tag v2, st2 is chosen. If the tag
      // never matches, the last study step of the whole sequence is used.
      for(Iterator featIter = solnumSeq.getFeature().iterator(); featIter.hasNext(); ) {
         SolverFeature solFeat = (SolverFeature)featIter.next();
         if(solFeat.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
            parentStudyStep = solFeat;
         }

         if(thisTag.equals(solFeat.tag())) {
            break;
         }
      }

      // Without a preceding study step no analysis operation exists, so solve-for comes only from
      // each field's and ODE's own flag.
      if(parentStudyStep != null) {
         StudyFeature studyStep = (StudyFeature)parentStudyStep.getReference("studystep");
         this.createFields(solnumSeq, stateSolverFeat, studyStep, true);
      } else {
         this.createFields(solnumSeq, stateSolverFeat, null, true);
      }

   }

   public void createFields(SolverSequence solnumSeq, SolverFeature parentSolnum, StudyFeature studyStep, boolean createStudyStep) {
      // Collects every tag that should exist when this method ends; after reconciliation, what is
      // left in it is the set of tags to remove.
      FlStringList newTags = new FlStringList();
      Model m = solnumSeq.getModel();
      // A null study step leaves anaOp null, which disables the analysis filter on solve-for
      // below.
      IAnalysisOperation anaOp = studyStep == null?null:(IAnalysisOperation)studyStep.getOperation();
      HashMap fields = new HashMap();
      Map displayNames = new HashMap();
      // Fields with shapes are grouped by tag, so several Field objects with the same scoped name
      // share one list and one child feature; fields without shapes are skipped.
      for(Iterator fieldIter = m.field().iterator(); fieldIter.hasNext(); ) {
         Field fProp = (Field)fieldIter.next();
         if(fProp.getShapes().size() != 0) {
            // make full scope
            String displayName = StringSplitter.normalize(fProp.shortScopeDot() + fProp.field());
            // Tags swap dots for underscores while displayNames keeps the dotted form, so a name
            // like "comp1.u" gives the tag "comp1_u".
            String stateTag = displayName.replace(".", "_");
            displayNames.put(stateTag, displayName);
            ArrayList states = (ArrayList) fields.get(stateTag);
            if(states == null) {
               states = new ArrayList();
            }

            states.add(fProp);
            fields.put(stateTag, states);
         }
      }

      // ODE tags go into newTags right away; field tags are added later, inside the per-group
      // loop.
      for(Iterator odeIter = solnumSeq.getModel().ode().iterator(); odeIter.hasNext(); ) {
         Ode oProp = (Ode)odeIter.next();
         if (oProp.expandedState().length != 0) {
            // make full scope
            String displayName = oProp.shortXmeshScopeDot() + oProp.tag();
            String stateTag = displayName.replace(".", "_");
            displayNames.put(stateTag, displayName);
            newTags.add(stateTag);
         }
      }

      String[] existingTags = parentSolnum.feature().tags();
      // These field/ode should be reused but if possible
      FlIntList _reusable = new FlIntList();
      // Reuse applies only when the wanted count equals the existing child count. Each existing
      // child whose tag matches no wanted field or ODE is then a slot to retag instead of creating
      // a new child. For existing [a, b] and wanted [a, c], b's index becomes reusable.
      if(fields.size() + newTags.size() == existingTags.length) {
         for(int i = 0; i < existingTags.length; ++i) {
            if(!fields.containsKey(existingTags[i]) && !newTags.contains(existingTags[i])) {
               _reusable.add(i);
            }
         }
      }

      // Each field group combines solve-for, checks control consistency, ensures a child exists,
      // and then sets its names and components.
      for(Map.Entry ent : (Set<Map.Entry>)fields.entrySet()) {
         String fullTag = (String) ent.getKey();
         ArrayList arrStates = (ArrayList) ent.getValue();
         boolean solve_for = false;
         // solve_for is true when any field in the group is solved for; with an analysis
         // operation, that field must also be accepted by it.
         if(anaOp == null) {
            Iterator stateIter = arrStates.iterator();
            while(stateIter.hasNext()) {
               Field fProp = (Field) stateIter.next();
               solve_for |= fProp.isSolveFor();
            }
         } else {
            Iterator stateIter = arrStates.iterator();
            while(stateIter.hasNext()) {
               Field fProp = (Field) stateIter.next();
               solve_for |= fProp.isSolveFor() && anaOp.solveFor(fProp);
            }
         }

         // All fields in a group must agree on being control variables. The first one decides
         // whether a ControlField or Field child is created, and any mismatch throws with the
         // offending field's name.
         boolean isControl = ((Field)arrStates.get(0)).isControlVariable();
         for(int j = 1; j < arrStates.size(); ++j) {
            Field fProp = (Field)arrStates.get(j);
            boolean otherIsControl = fProp.isControlVariable();
            if(isControl != otherIsControl) {
               throw new FlException("Inconsistent_control_field_setup_detected_for_field_name_X" + fProp.field());
            }
         }

         newTags.add(fullTag);
         // A missing child is made by retagging a reusable one or by creating a new child. A
         // retagged child keeps its type and gets solvefor only when createStudyStep is set. An
         // existing child also has solvefor rewritten only under createStudyStep.
         if(!ArrayUtil.contains(existingTags, fullTag)) {
            // maybe this initial field should be reused but if possible
            if(_reusable.size() > 0) {
               SolverFeature reused = parentSolnum.feature(existingTags[_reusable.get(0)]);
               // NORENAME is lifted just for the retag and put back at once, so the child stays
               // locked against user renaming.
               reused.getEntityFlags().remove(ModelEntityFlags.NORENAME.getLiteral());
               reused.tag(fullTag);
               reused.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
               _reusable.removeAt(0);
               if(createStudyStep) {
                  parentSolnum.feature(fullTag).set("solvefor", solve_for);
               }
            } else {
               if(isControl) {
                  parentSolnum.feature().create(fullTag, "ControlField");
               } else {
                  parentSolnum.feature().create(fullTag, "Field");
               }

               parentSolnum.feature(fullTag).set("solvefor", solve_for);
            }
         } else if(createStudyStep) {
            // restore solve_for
            parentSolnum.feature(fullTag).set("solvefor", solve_for);
         }

         // this restore the full tag names
         PropFeature stateFeat = parentSolnum.feature(fullTag);
         // The name is reset when it still equals the tag, or when it no longer maps to the tag by
         // dot replacement. For example, name "comp1_u" with tag "comp1_u" becomes "comp1.u".
         // Without a displayNames entry the name is left as it is.
         if(stateFeat.tag().equals(stateFeat.name()) || !stateFeat.name().replace(".", "_").equals(stateFeat.tag())) {
            stateFeat.getEntityFlags().remove(ModelEntityFlags.NORENAME.getLiteral());
            if(displayNames.containsKey(fullTag)) {
               stateFeat.name((String) displayNames.get(fullTag));
            }

            stateFeat.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
         }

         // comp is the union of every shape's field variables across the group, in first-seen
         // order with duplicates dropped.
         LinkedHashSet comps = new LinkedHashSet();
         for(Iterator stateIter = arrStates.iterator(); stateIter.hasNext();) {
            Field fProp = (Field) stateIter.next();
            Iterator shapeIter = fProp.getShapes().iterator();
            while(shapeIter.hasNext()) {
               Shape shape = (Shape) shapeIter.next();
               ArrayUtil.addAll(comps, shape.fieldVariable());
            }
         }
         parentSolnum.feature(fullTag).set("comp", (String[])comps.toArray(new String[0]));

         LinkedHashSet compIntSet = new LinkedHashSet();
         for(Iterator stateIter = arrStates.iterator(); stateIter.hasNext();) {
            Field fProp = (Field)stateIter.next();
            String[] compInt = fProp.getXmeshVars();
            if (compInt != null) {
               ArrayUtil.addAll(compIntSet, compInt);
            }
         }
         // compint is set with compintuse on when any field provides internal variables; otherwise
         // a switch left on is turned off, while the old compint value stays.
         if(compIntSet.size() > 0) {
            parentSolnum.feature(fullTag).set("compintuse", "on");
            parentSolnum.feature(fullTag).set("compint", (String[])compIntSet.toArray(new String[0]));
         } else if(parentSolnum.feature(fullTag).getString("compintuse").equals("on")) {
            parentSolnum.feature(fullTag).set("compintuse", "off");
         }
      }

      // ODEs go through the same create-or-reuse and naming steps as fields, with State or
      // ControlState children whose comp comes from the expanded state names.
      for(Iterator odeIter = solnumSeq.getModel().ode().iterator(); odeIter.hasNext(); ) {
         Ode oProp = (Ode)odeIter.next();
         String[] states = oProp.expandedState();
         if (states.length == 0) {
            continue;
         }
         IVariableData vars = parentSolnum.getModel().physics().getVarData();

         // The names are rewritten in the array returned by expandedState, and that array is then
         // stored as comp.
         for(int j = 0; j < states.length; ++j) {
            states[j] = vars.checkRemoveRoot(states[j]);
         }

         String stateOrControlState = oProp.shortXmeshScopeDot() + oProp.tag();
         stateOrControlState = stateOrControlState.replace(".", "_");
         // An ODE counts as solved for only when its own flag is set and, with an analysis
         // operation, that operation also accepts it.
         boolean solveFor = anaOp == null?oProp.isSolveFor():anaOp.solveFor(oProp) && oProp.isSolveFor();
         // Membership is checked against the current child tags rather than the existingTags
         // snapshot, so children retagged in the field loop already count as present.
         if(!ArrayUtil.contains(parentSolnum.feature().tags(), stateOrControlState)) {
            // maybe this initial state should be reused but if possible
            if(_reusable.size() > 0) {
               // Reusable indices point into the existingTags snapshot shared with the field loop;
               // each index is consumed once.
               SolverFeature reused = parentSolnum.feature(existingTags[_reusable.get(0)]);
               reused.getEntityFlags().remove(ModelEntityFlags.NORENAME.getLiteral());
               reused.tag(stateOrControlState);
               reused.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
               _reusable.removeAt(0);
               if(createStudyStep) {
                  parentSolnum.feature(stateOrControlState).set("solvefor", solveFor);
               }
            } else {
               if(oProp.isControlVariable()) {
                  parentSolnum.feature().create(stateOrControlState, "ControlState");
               } else {
                  parentSolnum.feature().create(stateOrControlState, "State");
               }

               parentSolnum.feature(stateOrControlState).set("solvefor", solveFor);
            }
         } else if(createStudyStep) {
            parentSolnum.feature(stateOrControlState).set("solvefor", solveFor);
         }

         // this restore the full tag names
         PropFeature stateFeat = parentSolnum.feature(stateOrControlState);
         if(stateFeat.tag().equals(stateFeat.name()) || !stateFeat.name().replace(".", "_").equals(stateFeat.tag())) {
            stateFeat.getEntityFlags().remove(ModelEntityFlags.NORENAME.getLiteral());
            if(displayNames.containsKey(stateOrControlState)) {
               stateFeat.name((String) displayNames.get(stateOrControlState));
            }

            stateFeat.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
         }

         parentSolnum.feature(stateOrControlState).set("comp", states);

         String[] xmeshVars = oProp.getXmeshVars();
         if (xmeshVars != null && xmeshVars.length > 0) {
            parentSolnum.feature(stateOrControlState).set("compintuse", "on");
            parentSolnum.feature(stateOrControlState).set("compint", xmeshVars);
         } else if (parentSolnum.feature(stateOrControlState).getString("compintuse").equals("on")) {
            parentSolnum.feature(stateOrControlState).set("compintuse", "off");
         }
      }

      // A child whose tag is wanted strikes it from newTags, while an unwanted child has NOREMOVE
      // lifted and its tag added. What remains is then removed; children [a, b, x] with wanted [a,
      // b] leave [x], which is deleted.
      Iterator subFeatIter = parentSolnum.feature().iterator();

      while(subFeatIter.hasNext()) {
         PropFeature subFeat = (PropFeature)subFeatIter.next();
         if(!newTags.contains(subFeat.tag())) {
            subFeat.getEntityFlags().remove(ModelEntityFlags.NOREMOVE.getLiteral());
            newTags.add(subFeat.tag());
         } else {
            newTags.remove(subFeat.tag());
         }
      }

      String[] staleTags = newTags.toArray();

      for(int k = 0; k < staleTags.length; ++k) {
         parentSolnum.feature().remove(staleTags[k]);
      }

   }

   @Override
   public void doExecute(SolverRunState runner) {
      // Earlier results are cleared first, so a failed run leaves neither solution nor xmesh
      // behind.
      this.solution = null;
      this.xmesh = null;
      SavePoint sp = sequence.getSavePoint();
      // Without a save point holding a native xmesh, the run stops with No_solver_configuration
      // before any variables are collected.
      if(sp != null && sp.getXmesh() != null && sp.getXmesh().getXmesh() != null) {
         XMeshNative xmeshNative = sp.getXmesh();
         // Variables are collected before xmesh is assigned, so xmesh stays null if collection
         // throws.
         collectVariables(runner);
         this.xmesh = xmeshNative.getXmesh();
      } else {
         throw new FlException("No_solver_configuration");
      }
   }

   private void collectVariables(SolverRunState runState) {
      // Property names passed to scaleVariables and, at the end, to propSet.toProp together with
      // the primary result.
      ArrayList notRestoredProps = new ArrayList();
      NativeArgs res = runState.getPrimaryResult();
      // The variables array is reset to empty before each child operation runs with the run state
      // as its only prop collector.
      res.setPropArray("variables", new NativePropBuilder[0]);
      ISolverPropCollector[] propCollectors = new ISolverPropCollector[]{runState};

      for(Iterator childIter = feature.feature().iterator(); childIter.hasNext(); ) {
         PropFeature child = (PropFeature)childIter.next();
         SolverOperation childOp = (SolverOperation)child.getOperation();
         childOp.execute(sequence, (SolverFeature) child, propCollectors);
      }

      notRestoredProps.add("notsol");
      notRestoredProps.add("notsoluse");
      notRestoredProps.add("notsolhide");
      notRestoredProps.add("notsolmethod");
      notRestoredProps.add("initsol");
      notRestoredProps.add("initsoluse");
      notRestoredProps.add("initsolhide");
      notRestoredProps.add("scalemethod");
      notRestoredProps.add("scaleval");
      notRestoredProps.add("storesol");
      notRestoredProps.add("solvertype");
      notRestoredProps.add("solnum");
      notRestoredProps.add("timeinterp");
      notRestoredProps.add("t");
      notRestoredProps.add("notsolvertype");
      notRestoredProps.add("notsolnum");
      notRestoredProps.add("nottimeinterp");
      notRestoredProps.add("nott");
      notRestoredProps.add("control");
      // initmethod and initsol are pointed at the continued solution only while initSolutions
      // runs, and the finally block restores them even on failure. The run state's solution is
      // that of the sequence with the given tag, or null if none matches; if several match, the
      // last one wins.
      if (continueFromSolution != null) {
         String oldInitMethod = feature.getString("initmethod");
         String oldInitSol = feature.getString("initsol");
         feature.set("initmethod", "sol");
         feature.set("initsol", continueFromSolution);
         Solution sol = null;

         for(Iterator cSol = feature.getModel().sol().iterator(); cSol.hasNext(); ) {
            SolverSequence otherAnalysisSol = (SolverSequence)cSol.next();
            if (otherAnalysisSol.tag().equals(continueFromSolution)) {
               sol = otherAnalysisSol.getSolution();
            }
         }

         runState.setSolution(sol);
         // Cleared before initialization, so the override is used once even if initSolutions
         // throws.
         continueFromSolution = null;
         try {
            initSolutions(runState);
         } finally {
            feature.set("initmethod", oldInitMethod);
            feature.set("initsol", oldInitSol);
         }
      } else {
         initSolutions(runState);
      }

      // Scaling and the not-solved-for check both read the variables gathered above; the props are
      // written to the result only after them.
      scaleVariables(runState, notRestoredProps);
      computeNotSolution(runState);
      runState.setDetail(feature.tag());
      propSet.toProp(runState.getPrimaryResult(), notRestoredProps);

   }

   private void scaleVariables(SolverRunState runState, ArrayList<String> notRestoredProps) {
      // Two passes over the collected variables. First, each scalemethod of "parent" takes this
      // node's scalemethod and scaleval. Then a variable whose child feature is a control field or
      // control state gets scalemethod "none", overriding the first pass.
      NativeArgs props = runState.getPrimaryResult();
      props.requireKey("variables");
      NativePropBuilder[] vars = props.getPropArray("variables");
      int idx;
      NativePropBuilder var;
      for(idx = 0; idx < vars.length; ++idx) {
         var = vars[idx];
         var.requireKey("scalemethod");
         if(var.getString("scalemethod").equals("parent")) {
            var.setString("scalemethod", feature.getString("scalemethod"));
            var.setDouble("scaleval", feature.getDouble("scaleval"));
         }
      }

      for(idx = 0; idx < vars.length; ++idx) {
         var = vars[idx];
         var.requireKey("scalemethod");
         var.requireKey("name");
         // A variable's name, with dots turned into underscores, is used as the tag of the child
         // feature to look up.
         String stateTag = var.getString("name").replace(".", "_");
         if(feature.feature(stateTag).getOperation().getDescription().equals("Control_field[noun]") ||
            feature.feature(stateTag).getOperation().getDescription().equals("Control_state[noun]")) {
            var.setString("scalemethod", "none");
         }
      }

      // The edited builders are set back under "variables" on the primary result.
      props.setPropArray("variables", vars);
   }

   private void initSolutions(SolverRunState runState) {
      NativeArgs props = runState.getPrimaryResult();
      // The init source gets its input from initmethod and initsol, plus, as outcomp, the
      // components of the variables being solved for; init is built from it.
      String initmethod = feature.getString("initmethod");
      NativeArgs initSource = new NativeArgs();
      this.setSolutionInput(initSource, initmethod, "initsol");
      setComp(props, initSource, "outcomp");
      Solution init = this.createSolution(initSource, initmethod, "initsol");
      props.setSolution("init", init);
      // Unless initsol is "zero", a second solution initu is built from the same source without
      // its u entry. With initmethod "init", u is first copied into the init slot.
      if(!"zero".equals(feature.getString("initsol"))) {
         if(initmethod.equals("init")) {
            initSource.setSolution("init", initSource.getSolution("u"));
         }

         initSource.removeKey("u");
         Solution initu = this.createSolution(initSource, initmethod, "initsol");
         props.setSolution("initu", initu);
      }

      // storesol "init" keeps the initial solution as this node's solution; the "u" choice is
      // handled in computeNotSolution.
      if(feature.getString("storesol").equals("init")) {
         this.solution = init;
      }

   }

   public static void setComp(NativePropBuilder source, NativePropBuilder target, String key) {
      // Only variables whose solvefor is "on" or "sens" contribute, their comp arrays appended in
      // order. For u on [u], v off [v] and w sens [w1, w2], the result is [u, w1, w2].
      source.checkKey("variables", false);
      ArrayList variables = new ArrayList(Arrays.asList(source.getPropArray("variables")));
      FlStringList comp = new FlStringList();
      Iterator varIter = variables.iterator();

      while(varIter.hasNext()) {
         final NativePropBuilder var = (NativePropBuilder)varIter.next();
         var.checkKey("solvefor", false);
         if(var.getString("solvefor").equals("on") || var.getString("solvefor").equals("sens")) {
            var.requireKey("comp");
            comp.addAll((new FlStringList(var.getStringArray("comp"))).toArray());
         }
      }


      // The key is written in every case, as an empty array when nothing is solved for.
      target.setStringArray(key, comp.toArray());
   }

   private void computeNotSolution(SolverRunState runState) {
      NativeArgs props = runState.getPrimaryResult();
      props.checkKey("variables", false);
      ArrayList variables = new ArrayList(Arrays.asList(props.getPropArray("variables")));
      // The not-solved-for solution u is built only when some variable's solvefor is not exactly
      // "on", so "sens" also counts here. An empty variables list builds nothing.
      boolean isAllSolFor = true;

      for (NativePropBuilder var : (ArrayList<NativePropBuilder>) variables){
         isAllSolFor = isAllSolFor && var.getString("solvefor").equals("on");
      }
      if(!isAllSolFor) {
         String notsolmethod = feature.getString("notsolmethod");
         NativeArgs notSolSource = new NativeArgs();
         this.setSolutionInput(notSolSource, notsolmethod, "notsol");
         Solution notSol = this.createSolution(notSolSource, notsolmethod, "notsol");
         props.setSolution("u", notSol);
         // storesol "u" keeps this solution, replacing any init solution kept earlier in the same
         // run.
         if(feature.getString("storesol").equals("u")) {
            this.solution = notSol;
         }
      }

   }

   @Override
   public String[] getAllowedSubOperations() {
      return SolverOperationID.fieldStateNames;
   }

   public String getDescription() {
      return "Dependent_variables";
   }

   @Override
   public void setContinueFromSolution(String solutionTag) {
      // Takes effect on the next collectVariables call, which clears it after reading.
      this.continueFromSolution = solutionTag;
   }

   private static class GeneralProperties extends AbstractSolverProps {

      /**
       * Single shared instance passed to every SolverVariables constructor; its one property is
       * the user-defined control group.
       */
      private static GeneralProperties instance = new GeneralProperties();

      private GeneralProperties() {
         super("general", "General");
      }

      public static GeneralProperties getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry reg, PropFeature feat) {
         reg.registerProp(SolverProperties.userDefinedControlGroup(feat, null, null));
      }
   }

   private static class OutputProperties extends AbstractSolverProps {

      private static OutputProperties instance = new OutputProperties();

      private OutputProperties() {
         super("output", "Output");
      }

      public static OutputProperties getInstance() {
         return instance;
      }

      @Override
      public void addProps(PropertyRegistry reg, PropFeature feat) {
         // storesol picks which built solution becomes this node's solution, defaulting to init;
         // initSolutions and computeNotSolution read it.
         ChoiceOptions options = new ChoiceOptions(new String[]{"init", "u"}, new String[]{"Initial_values", "Variables_not_solved_for"});
         reg.registerProp(new ChoiceProp("storesol", "Keep_solution", "init", options));
      }
   }
}
