/*
 * Configures and runs an eigenvalue solver step: it defines the step's property groups and wires
 * model events so the solution, control and transformation settings stay in sync. It also turns
 * those settings into native solver input. postCreateInit adds two sub-features, then calls
 * setEigenInfo to fill the transformation choices from the physics lambda info of the preceding
 * study step. setEigenInfo stores those choices in "transinfo" as a flat array of four-string
 * tuples. addProp runs each sub-feature, gathers property names, trims the mass-field components
 * and evaluates the transformed shift and linearization point in a temporary variable scope.
 * afterSolve maps each eigenvalue back through the matching tuple's inverse expression and, on
 * adaptive runs, switches to the refined solution and mesh.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.applapi.LambdaInfo;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.post.PostData;
import com.zentaria.nativemph.solvers.AdaptiveEigenvalueNativeSolver;
import com.zentaria.nativemph.solvers.EigenvalueNativeSolver;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.ExpressionEvaluator;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.ExpressionCheck;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.annotations.StudyStepReference;
import com.zentaria.solver.events.FeatureUpdateHandler;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.solver.events.SolverSolnumHandler;
import com.zentaria.solver.events.StudyControlHandler;
import com.zentaria.solver.events.SubListHandler;
import com.zentaria.solver.solution.SolverPropertyGroups.LogOutput;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ComplexFormat;
import com.zentaria.util.methods.StringArrays;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class SolverEigenvalue extends SolverBase {

   /**
    * Passes five property groups to the base class; each group is a static singleton, so every
    * SolverEigenvalue shares the same group objects.
    */
   public SolverEigenvalue(final String opName) {
      super(opName,  
            new AbstractSolverProps[] {
               GeneralSettings.getInstance(),
               LinearizationPointSettings.getInstance(),  
               OutputSettings.getInstance(),
               AdvancedSettings.getInstance(),
               LogOutput.getInstance()
            }
      );
   }

   /**
    * Registers the listeners for this feature. The "linpsol" and "linpsoluse" properties drive the
    * solution-number and sub-list handlers, sequence changes drive FeatureUpdateHandler, and any
    * change to this feature or its children drives SolverControlSync.
    */
   @Override
   public void addEventHandlers(final ModelEventManager mgr,
                                final SolverSequence seq, 
                                final SolverFeature feature) {
      mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "linpsol", 
                                  feature, SubListHandler.getInstance().getEvent().toString(), false);
      mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "linpsol", 
                                  feature, SolverSolnumHandler.getInstance().getEvent().toString(), false);
      mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "linpsoluse", 
                                  feature, SolverSolnumHandler.getInstance().getEvent().toString(), false);
      SolverSolnumHandler.getInstance().attach(feature, mgr);
      SubListHandler.getInstance().attach(feature, mgr);

      // Run the study step check from the start
      PropertyHandle ctr = (PropertyHandle)getPropSet().getFromAllProperty("control");
      StudyStepReference ref = (StudyStepReference)ctr.getExternalCheck();
      ref.onPropertyChanged(feature, ctr);

      // Listens on the whole sequence (any list change, or any activation change), so the feature
      // is updated when steps are added, removed or toggled before it.
      mgr.addListEventHandler((ModelEntityList) seq.feature(), LIST_EVENT_TYPES.ANY, 
                              feature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
      mgr.addEntityEventHandler((ModelEntityList) seq.feature(), ENTITY_EVENT_TYPES.ACTIVE, 
                                feature, FeatureUpdateHandler.getInstance().getEvent().toString(), false);
      mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.PROPERTY, "control", feature, 
                                  StudyControlHandler.getInstance().getEvent().toString(), false);
      // ANYPROPERTY takes no property name, unlike the handlers above, so every property edit on
      // this feature triggers a control sync.
      mgr.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.ANYPROPERTY,
                                  feature, SolverControlSync.getInstance().getEvent().toString(), false);
      mgr.addListEventHandler((ModelEntityList)feature.feature(), LIST_EVENT_TYPES.ANY, 
                              feature, SolverControlSync.getInstance().getEvent().toString(), false);
      mgr.addEntityEventHandler((ModelEntityList)feature.feature(), 
                                ENTITY_EVENT_TYPES.ACTIVE, 
                                feature, SolverControlSync.getInstance().getEvent().toString(), false);
      // When "control" names something other than "user" and its reference resolves to a
      // StudyFeature, edits to that study feature also trigger a control sync; otherwise no
      // handler is added for it.
      if (!"user".equals(feature.getString("control"))) {
         org.eclipse.emf.ecore.EObject control = feature.getReference("control");
         if (control instanceof StudyFeature) {
            mgr.addPropertyEventHandler((StudyFeature)control, PROPERTY_EVENT_TYPES.ANYPROPERTY,
                                        feature, SolverControlSync.getInstance().getEvent().toString(), false);
         }
      }
   }

   /**
    * Creates the DIRECT and ADV sub-features, works out which study step governs this solver,
    * builds the transformation lists from it, and then clears the control reference through the
    * study-step check.
    */
   @Override
   public void postCreateInit(final SolverSequence seq, final SolverFeature feature) {
      feature.feature().create(SolverOperationID.ID.DIRECT.getDefaultOpCode(), 
                               SolverOperationID.ID.DIRECT.getPrimaryName());
      feature.feature().create(SolverOperationID.ID.ADV.getDefaultOpCode(), 
                               SolverOperationID.ID.ADV.getPrimaryName());

      // Find the last study step before this feature
      String studyStepOpStr = null;
      // Walks the sequence in order and stops at this feature's own tag, so studyStepOpStr ends up
      // as the name of the last STUDYSTEP before it, or null if there is none.
      for (Object obj : seq.feature()) {
         PropFeature pf = (PropFeature)obj;
         if (pf.tag().equals(feature.tag()))
            break;

         if (pf.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
            SolverAnalysis studyStep = (SolverAnalysis)pf.getOperation();           
            studyStepOpStr = studyStep.getAnalysisName((SolverFeature)pf);
         }
      }

      // A null studyStepOpStr is passed on as is; setEigenInfo then skips the split and looks up
      // lambda data with a null study step ID.
      setEigenInfo(seq, feature, studyStepOpStr);

      // Handle the control reference for the default property selection
      PropertyHandle ctr = (PropertyHandle)getPropSet().getFromAllProperty("control");
      StudyStepReference ref = (StudyStepReference)ctr.getExternalCheck();
      ref.handleRemove(feature, ctr.getName());
   }


   @Override
   public String[] getAllowedSubOperations() {
      return SolverOperationID.adaptionSolverNames;
   }

   
   /**
    * Builds the native property set. It runs every sub-feature with the run state as collector,
    * records which feature properties to copy, fills in the derived values (etol, massfieldcomp,
    * shift, eigref, outsol, eigtransform), and copies the collected names into nativep at the end.
    */
   @Override
   protected void addProp(final com.zentaria.solver.SolverRunState state) {
      NativePropBuilder nativep = state.getPrimaryResult();

      // Wraps the state in a one-element array because each sub-operation's execute takes an array
      // of collectors.
      ISolverPropCollector[] collector = new ISolverPropCollector[] {state};
      for (Iterator it = feature.feature().iterator(); it.hasNext();) {
         PropFeature subFeature = (PropFeature)it.next();
         com.zentaria.solver.SolverOperation subOp = 
            (com.zentaria.solver.SolverOperation)subFeature.getOperation();
         subOp.execute(sequence, (SolverFeature)subFeature, collector);
      }
      
      ArrayList prop_ = new ArrayList();

      // The relative tolerance goes to the native side under the name "etol"; "rtol" is also added
      // to the copy list below.
      nativep.setDouble("etol", feature.getDouble("rtol"));
      prop_.add("rtol");
      prop_.add("linpsol");
      prop_.add("linpsoluse");
      prop_.add("linpsolhide");
      prop_.add("linpmethod");
      prop_.add("transinfo");
      prop_.add("transshift");
      prop_.add("transeigref");
      prop_.add("transform");
      prop_.add("transformval");
      prop_.add("transformdescr");
      prop_.add("solvertype");
      prop_.add("solnum");
      prop_.add("solnumdescr");
      prop_.add("timeinterp");
      prop_.add("t");

      // The linearization point is stored between the two batches of names; "prop_" is only read at the
      // end, in toProp.
      storeLinpoint(state);

      
      prop_.add("solfileblock");
      prop_.add("linearhandle");
      prop_.add("message");
      
      // "massfield" is the participation-factor field that OutputSettings registers under the
      // "mass" scaling choice.
      prop_.add("massfield");
      final SolverFeature mf = (SolverFeature)feature.getReference("massfield");
      if (mf != null) {
         FlStringList curcomp = new FlStringList(mf.getStringArray("comp"));
         String scope = "root." + mf.name();
         // compdim starts at the full component count and can only shrink. For example, with
         // components [u, v, w] and a matching field whose parent geometry has space dimension 2,
         // compdim becomes 2 and massfieldcomp is [u, v].
         int compdim = curcomp.size();
         org.eclipse.emf.common.util.EList fields = feature.getModel().field();
         for (java.util.Iterator iter = fields.iterator(); iter.hasNext();) {
            com.zentaria.model.internal.Field f = (com.zentaria.model.internal.Field)
                                                iter.next();
            // Only fields whose scope is "root." followed by the mass feature's name are
            // considered; all others are skipped.
            if (!f.scope().equals(scope))
               continue;

            com.zentaria.model.internal.ModelEntity d = f.getDerivedFrom();
            // A field counts only if it is derived from an entity that has a container which
            // itself has a container; that entity's parent-model geometry then caps compdim.
            if (d != null && d.getContainer() != null && d.getContainer().getContainer() != null) {
               compdim = Math.min(compdim, 
                     d.getParentModel().getGeom().getSDim());
            }
            else {
               // The first in-scope field without that derivation ends the scan, so later fields
               // cannot shrink compdim further.
               break;
            }
         }
         FlStringList newcomp = new FlStringList();
         for (int i = 0 ; i < compdim ; i++)
            newcomp.add(curcomp.get(i));
         nativep.setStringArray("massfieldcomp", newcomp.toArray());
      }
      else
         nativep.setStringArray("massfieldcomp", new String[0]);

      prop_.add("control");
      String transform = feature.getString("transform");
      String transReal = "";
      String transImag = "";
      String shift = "";
      String shiftValue = "";
      String eigrefValue = "";
      String eigrefReal = "";
      String eigrefImag = "";
      int lend = 1;
      // transinfo holds tuples of four strings (value, transform expression, variable name,
      // inverse expression), as written by setEigenInfo; the loops below step by 4 and read i+1 to
      // i+3.
      String[] info = feature.getStringArray("transinfo");
      com.zentaria.model.applapi.IVariableData vard = 
         feature.getModel().physics().getVarData(); 
      // Strips a root prefix from every entry through the physics variable data, so the
      // expressions can be evaluated directly in the variable scope below.
      for (int i = 0 ; i < info.length ; i++)
         info[i] = vard.checkRemoveRoot(info[i]);
      // The loop does not break, so if several tuples share the selected value, the last one wins.
      for (int i = 0 ; i < info.length ; i += 4) {
         if (transform.equals(info[i])) {
            transReal = "real(" + info[i+1] + ")";
            transImag = "imag(" + info[i+1] + ")";
            shift = info[i + 2];
            shiftValue = feature.getString("shift");
            eigrefValue = feature.getString("eigref");
            eigrefReal = "real(" + info[i+3] + ")";
            eigrefImag = "imag(" + info[i+3] + ")";
         }
      }

      // Evaluation runs only when the selected tuple has a transform expression, a variable name
      // and an inverse expression; all three are empty strings if no tuple matched.
      if (!transReal.equals("") && !shift.equals("") && !eigrefReal.equals("")) {      
         NativeArgs scalarargs = new NativeArgs();
         Xmesh mph = sequence.getXmesh();
         scalarargs.setXmesh("xmesh", mph);
         scalarargs.setInt("geomnum", 0);
         scalarargs.setString("matherr", "on");

         // Pass 1 transforms the user's "shift" and pass 2 transforms "eigref". Each pass runs
         // only if its checkbox ("transshift" or "transeigref") is on, and only then is that name
         // added to the copy list.
         for (int i = 1 ; i <= 2 ; i++) {
            if (i == 1 && feature.getBoolean("transshift")  
                || i == 2 && feature.getBoolean("transeigref")) {

               // A fresh variable scope binds the tuple's variable name to the user expression
               // just for this evaluation. For example, with tuple [v, T, f, I] and shift "5", f
               // is set to "5", real(T) and imag(T) are evaluated, and the result is sent as a
               // complex "shift".
               int meshnum = mph.createVariableScope();
               // Both passes evaluate the forward expression (info[i+1]); the inverse expression
               // is only used after solving.
               mph.setVariable(meshnum, shift, i == 1 ? shiftValue : eigrefValue);
               try {
                  ExpressionEvaluator shifteval =
                  new ExpressionEvaluator(sequence.getXmesh(),
                        scalarargs,
                        new double[0][lend], 0, lend);
                  // The evaluator writes the real part to row 0 and the imaginary part to row 1,
                  // one value each, because lend is 1.
                  PostData res = new PostData(0, 0);
                  shifteval.evaluate(new String[]{transReal, transImag},
                              scalarargs,
                              res,
                              sequence.getConverter());
                  if (i == 1) {
                     nativep.setComplex("shift", res.getValues()[0][0],
                          res.getValues()[1][0]);             
                     prop_.add("shift");
                  }
                  else if (i == 2) {
                     nativep.setComplex("eigref", res.getValues()[0][0],
                          res.getValues()[1][0]);             
                     prop_.add("eigref");
                  }
               }
               finally {
                  // The scope is removed even if evaluation throws, so no temporary variable stays
                  // on the mesh.
                  mph.removeVariableScope(meshnum);
               }
            }
         }
      }
      else if (!transform.equals("none"))
         throw new FlException("No_Eigenvalue_transformation_found.");
      // "du" is sent when the linearization point and deviation are to be stored, otherwise "u".
      if (feature.getBoolean("storelinpoint"))
         nativep.setString("outsol", "du");
      else
         nativep.setString("outsol", "u");
      nativep.setString("eigtransform", feature.getString("transform"));
      // Only the names gathered in prop_ are copied, so "shift" and "eigref" reach the native side
      // only when they were evaluated above.
      propSet.toProp(nativep, prop_);
   }
   
   /**
    * Chooses the adaptive native solver when an adaption feature exists and has a "geomnum" value,
    * and the plain one otherwise. Both get "sequenceTag/featureTag" as their identifier.
    */
   @Override
   protected MatrixAssemblerBase createAssembler(final Xmesh xmesh, final NativePropBuilder nativep, final NativePropBuilder nativepo) {
      SolverFeature adaptFeature = SolverAdaptionUtils.findAdaption(feature);
      
      MatrixAssemblerBase natSolver;
      if(adaptFeature != null && adaptFeature.getString("geomnum") != null){
         // With no study attached, the generalized-convergence flag is false.
         natSolver = new AdaptiveEigenvalueNativeSolver(xmesh, nativep, nativepo, sequence.tag() + "/" + feature.tag(), sequence.getStudy() == null ? false : sequence.getStudy().isGenConv());
      }
      else{
         natSolver = new EigenvalueNativeSolver(xmesh, nativep, nativepo, sequence.tag() + "/" + feature.tag(), sequence.getStudy() == null ? false : sequence.getStudy().isGenConv());
      }
      return natSolver;
   }
   
   /**
    * Replaces the raw eigenvalues with back-transformed values, records the lambda values in the
    * sequence's solution info, and for adaptive runs stores the refined solution.
    */
   @Override
   protected void afterSolve(NativeArgs sa){
      String transform = feature.getString("transform");
      String real = "";
      String imag = "";
      String shift = "";
      String eigref = "";
      String eigrefImag = "";
      int lend = 1;
      String[] info = feature.getStringArray("transinfo");
      com.zentaria.model.applapi.IVariableData vard = 
         feature.getModel().physics().getVarData(); 
      for (int i = 0 ; i < info.length ; i++)
         info[i] = vard.checkRemoveRoot(info[i]);
      // Same tuple lookup as in addProp, but the second expression kept here is info[i+3], the
      // inverse, which is applied to each computed eigenvalue.
      for (int i = 0 ; i < info.length ; i += 4) {
         if (transform.equals(info[i])) {
            real = "real(" + info[i+1] + ")";
            imag = "imag(" + info[i+1] + ")";
            shift = info[i + 2];
            eigref = "real(" + info[i+3] + ")";
            eigrefImag = "imag(" + info[i+3] + ")";
         }
      }
      if (!real.equals("") && !shift.equals("") && !eigref.equals("")) {
         NativeArgs scalarargs = new NativeArgs();

         Xmesh mph = sequence.getXmesh();
         double[] lambdareal = solution.getLambdaReal();
         double[] lambdaimag = solution.getLambdaImag();
         // One display value per block of lambda entries. For example, 12 real parts with a block
         // length of 2 give 6 values, taken from indices 0, 2, ..., 10.
         String[] newlambda = new String[lambdareal.length / 
                solution.getLambdaBlock().length];

         scalarargs.setXmesh("xmesh", mph);
         scalarargs.setInt("geomnum", 0);
         scalarargs.setString("matherr", "on");
         for (int k = 0 ; k < newlambda.length ; k++) {
            int meshnum = mph.createVariableScope();
            // Binds "lambda" to the first eigenvalue of block k, formatted as a complex literal
            // with "i" as the imaginary unit, and evaluates the inverse expression against it.
            mph.setVariable(meshnum, "lambda", ComplexFormat.format(lambdareal[k * solution.getLambdaBlock().length],
               lambdaimag[k * solution.getLambdaBlock().length], "i", true));
            try {
               ExpressionEvaluator eigrefeval =
               new ExpressionEvaluator(sequence.getXmesh(),
                     scalarargs,
                     new double[0][lend], 0, lend);
               PostData sol = new PostData(0, 0);
               eigrefeval.evaluate(new String[]{eigref, eigrefImag},
                           scalarargs,
                           sol,
                           sequence.getConverter());

               // The back-transformed value is formatted the same way as its input before it is
               // stored as a display string.
               newlambda[k] = ComplexFormat.format(sol.getValues()[0][0], sol.getValues()[1][0],
                     "i", true);
            }
            finally {
               mph.removeVariableScope(meshnum);
            }
         }
         solution.setLambdaValues(newlambda);
         // The solution's lambda name becomes the tuple's variable name rather than "lambda".
         solution.setLambdaName(shift);
         solution.setLambdaDescription("Eigenfrequency");
         String[] transformval = feature.getStringArray("transformval");
         String[] transformdescr = feature.getStringArray("transformdescr");
         int ind =
         StringArrays.indexOf(transformval, transform);
         // ind 0 is "none", so its description is never used; any other match with a description
         // overrides the default "Eigenvalue" label.
         if (ind > 0 && ind < transformdescr.length)
            solution.setLambdaDescription(transformdescr[ind]);
      }
      else if (!transform.equals("none"))
         throw new FlException("No_Eigenvalue_transformation_found.");
      // Runs for every transform, including "none", and records the raw real parts, not the
      // transformed strings.
      sequence.getSolutioninfo().add("lambda", solution.getLambdaReal());
      sequence.getSolutioninfo().setNativeFull(false);
      
      SolverFeature adaptFeature = SolverAdaptionUtils.findAdaption(feature);
         // After storing the refined solution, the solution and mesh fields are re-read from the
         // sequence so that later code in this object uses the current ones.
         if(adaptFeature != null && adaptFeature.getString("geomnum") != null){
         SolverAdaptionUtils.storeRefinedSolution(sequence, feature, adaptFeature, solution, sa);
         solution = sequence.getSolution();
         xmesh = sequence.getXmesh();
      }
   }
   
   public String getDescription() {
      return "Eigenvalue_solver";
   }
   
   /**
    * Rebuilds the "transform" choice lists and the "transinfo" tuples from the lambda info that
    * each physics interface provides for the given study step. parent is expected in the form
    * "study/step".
    */
   public void setEigenInfo(SolverSequence sequence,
                                    SolverFeature feature,
                                    String parent) {
      // The "none" entry always comes first, so it sits at index 0 in all three lists, which
      // afterSolve relies on when it skips ind 0.
      final FlStringList transformval = new FlStringList(new String[]{"none"});
      final FlStringList transformdescr = new FlStringList(new String[]{"None"});
      final FlStringList transinfo = new FlStringList(new String[]{});

      String[] oldinfo = feature.getStringArray("transinfo");
      String studyStepID = null;
      if (parent != null){
         String[] parts = parent.split("/");
         // parts[1] is required, so a parent without a "/" fails here.
         studyStepID = sequence.getModel().study(parts[0]).feature(parts[1]).getOperation().getID();
      }
      transinfo.add("none");
      // The "none" tuple keeps its three strings from the previous transinfo when there are any;
      // otherwise it is padded with empty strings so the list still has groups of four.
      if (oldinfo.length < 4) {
         transinfo.add("");
         transinfo.add("");
         transinfo.add("");
      }
      else 
      {
          transinfo.add(oldinfo[1]);
          transinfo.add(oldinfo[2]);
          transinfo.add(oldinfo[3]);
      }
      for (java.util.Iterator iter = 
           sequence.getModel().physics().iterator(); iter.hasNext();) 
      {
         
         com.zentaria.model.internal.physics.Physics pc = 
            (com.zentaria.model.internal.physics.Physics)iter.next();
         LambdaInfo linfo = pc.getApp().getLambdaInfo();
         // Physics interfaces without lambda info, or without data for this study step, add
         // nothing.
         if (linfo != null && linfo.getLambdaData(studyStepID) != null) {
            for (Iterator iter2 = 
                 (linfo.getLambdaData(studyStepID)).iterator(); 
                 iter2.hasNext();) 
            {
               LambdaInfo.LambdaData ld = (LambdaInfo.LambdaData)iter2.next();
               
               // Entries are deduplicated by description, so if two physics interfaces offer the
               // same description, only the first one's tuple is kept.
               if (!transformdescr.contains(ld.description)) 
               {
                  // Lowercasing with Locale.ENGLISH keeps the stored value independent of the
                  // default locale; this value is what afterSolve and addProp compare against
                  // "transform".
                  transformval.add(ld.description.toLowerCase(Locale.ENGLISH));
                  transformdescr.add(ld.description);
                  transinfo.addAll(new String[]{ld.description.toLowerCase(Locale.ENGLISH), 
                                           ld.transform, 
                                           ld.variableName, 
                                           ld.inverse});
               }
            }
         }
      }

         // Fix the selection after we have changed the options
         String selection = feature.getOperation().getPropSet().getFromAllProperty("transform").getString();
         // If the old selection is no longer offered, it falls back to "none", which is always
         // present.
         if (!transformval.contains(selection))
             feature.set("transform", "none");

         
         // The value and description lists line up index for index, and transinfo holds four
         // entries for each value.
         feature.set("transformval", transformval.toArray());
         feature.set("transformdescr", transformdescr.toArray());
         feature.set("transinfo", transinfo.toArray());
   }

    // Represents the Advanced property group
    private static class AdvancedSettings extends AbstractSolverProps {
        /**
         * Created eagerly when the class loads and shared by every solver instance.
         */
        private static AdvancedSettings instance = new AdvancedSettings();

        private AdvancedSettings() {
            super("advanced", "Advanced");
        }

        public static AdvancedSettings getInstance() {
            return instance;
        }

        @Override
        protected void addProps(PropertyRegistry reg, PropFeature feature) {
           // At least one iteration is required; the default is 300.
           Property prop = new IntegerProp("maxeigit", "Maximum_number_of_eigenvalue_iterations", 300, new IntRange(1));
           reg.registerProp(prop);
           // Must be 0 or more; the default is 0.
           prop = new IntegerProp("krylovdim", "Dimension_of_Krylov_space", 0, new IntRange(0));
           reg.registerProp(prop);
        }
        
        @Override
        protected void addExtraProps(PropertyRegistry reg, PropFeature feature) {
            Property eigname = new ChoiceProp("eigname", "Eigenvalue_name", "lambda"); 
            reg.registerProp(eigname);
        }  
    }
    
    // Represents the General property group
    private static class GeneralSettings extends AbstractSolverProps {
        /**
         * Created eagerly when the class loads and shared by every solver instance.
         */
        private static GeneralSettings instance = new GeneralSettings();

        private GeneralSettings() {
            super("general", "General");
        }

        public static GeneralSettings getInstance() {
            return instance;
        }

        @Override
        protected void addProps(PropertyRegistry reg, PropFeature feature) {
           Property prop;
           // Registers the control group limited to the Eigenvalue solver type; cond below is
           // shown only under the matching control condition.
           reg.registerProp(SolverProperties.userDefinedControlGroup(
                                    feature,
                                    new String[] {SolverType.Eigenvalue.name()},
                                    null));
           PropAnnotationInfo.Condition cond =
           SolverProperties.notUserControlCondition(feature);
           prop = new IntegerProp("neigs", "Desired_number_of_eigenvalues", 6, new IntRange(1));
           SolverProperties.applyVisibilityCondition(prop, cond);
           reg.registerProp(prop);
           // Read as the native "etol" in addProp. It has no visibility condition and must be at
           // least 0.0.
           prop = new DoubleProp("rtol", "Relative_tolerance", 1.0E-6, new DoubleRange(0.0));
           reg.registerProp(prop);
           // Only "none" is offered at first; setEigenInfo fills in the real choices from the
           // physics lambda data.
           prop = new ChoiceProp("transform", "Eigenvalue_transformation", 
                                "none",
                                new ChoiceList(reg,
                                                                                  "transform",
                                                                                  new String[] {"none"},
                                                                                  new String[] {"None"}));
           SolverProperties.applyVisibilityCondition(prop, cond);
           reg.registerProp(prop);
           // When false, addProp skips evaluating and sending "shift".
           prop = new BooleanProp("transshift", "Transform_value", true, false);
           prop.annotate().setHeading("Search_for_eigenvalues_around");
           SolverProperties.applyVisibilityCondition(prop, cond);
           reg.registerProp(prop);
           // An expression that addProp substitutes for the transformation variable before
           // evaluating the forward transform.
           prop = new ExpressionProp("shift", "Value", "0", new ExpressionCheck());
           SolverProperties.applyVisibilityCondition(prop, cond);
           prop.setUnitConverter(feature.getConverter());    
           reg.registerProp(prop);
        }
        
        @Override
        protected void addExtraProps(PropertyRegistry reg, PropFeature feature) {
           // Defaults to a single "none" tuple of four strings, so the stride-4 loops in addProp
           // and afterSolve always have a whole group to read.
           Property infoProp = new StringArrayProp("transinfo",
                                                                  "Information_about_shift_types",
                                                                  new String[] {"none", "", "", ""});
           reg.registerProp(infoProp);
        }  
    }  
    
    // Represents the Linearization Point property group
    private static class LinearizationPointSettings extends AbstractSolverProps {
        /**
         * Created eagerly when the class loads and shared by every solver instance.
         */
        private static LinearizationPointSettings instance = 
           new LinearizationPointSettings();

        private LinearizationPointSettings() {
            super("linearization_point", "Linearization_point");
        }

        public static LinearizationPointSettings getInstance() {
            return instance;
        }

        @Override
        protected void addProps(PropertyRegistry reg, PropFeature feature) {
            // Selects how the linearization point is prescribed; the default is "init".
            Property groupsel = SolverProperties.methodSelector("linp", "Prescribed_by", "init");
            reg.registerProp(groupsel);
            
            // The zero-solution group is built over the model's solutions; the solution selector
            // and the solver-type and time properties below are tied to it.
            PropertyHandle linpsol = SolverProperties.zeroSolutionGroup(feature, 
                                                                             "linpsol",
                                                                             feature.getModel().sol());
            reg.registerProp(linpsol);
            
            Property solsel = SolverProperties.solutionSelector(linpsol, feature,
                                                                       false);
            reg.registerProp(solsel);
            
            Property[] solprops;
            solprops = SolverProperties.solverTypeAndTimeProperties(reg, linpsol, feature, "", true, false);
            for (Property solprop : solprops) {
               reg.registerProp(solprop);
            }
            
            // Read in addProp to choose "du" or "u" as the native "outsol".
            reg.registerProp(new BooleanProp("storelinpoint", 
                                             "Store_linearization_point_and_deviation_in_output", false));
            
            // When false, addProp skips evaluating and sending "eigref".
            Property prop = new BooleanProp("transeigref", "Transform_point", true);
            prop.annotate().setHeading("Eigenvalue_linearization_point");
            reg.registerProp(prop);
            
            // Linearization point expression that is run through the forward transform in
            // addProp's second pass.
            prop = new ExpressionProp("eigref", "Point", "0");
            prop.setUnitConverter(feature.getConverter());  
            reg.registerProp(prop);
        }
    }

      /**
       * Represents the Output property group
       */
      private static class OutputSettings extends AbstractSolverProps {
        /**
         * Created eagerly when the class loads and shared by every solver instance.
         */
        private static OutputSettings instance = new OutputSettings();

        private OutputSettings() {
            super("output", "Output");
        }

        public static OutputSettings getInstance() {
            return instance;
        }

        @Override
        protected void addProps(PropertyRegistry reg, PropFeature feature) {
           Property prop;
           // The scaling choice's stored values ("average", "maximum", "mass") differ from the
           // labels shown ("RMS", "Max", "Mass_matrix").
           ChoiceProp2 scaleProp = new ChoiceProp2("eigfunscale",
              "Scaling_of_eigenvectors",
              "average",
              new String[]{"average", "maximum", "mass"},
              new String[] {"RMS", "Max", "Mass_matrix"});

           // The mass-field selector is registered under the "mass" choice; addProp reads it as
           // "massfield".
           scaleProp.registerProp("mass",
                              SolverProperties.variablesProperty("massfield",
                                                     "Participation_factor_field",
                                                     feature));
           reg.registerProp(scaleProp);
           prop = new BooleanProp("solfile", "Store_solution_out-of-core", true);
           reg.registerProp(prop);
        }
        
        @Override
        protected void addExtraProps(PropertyRegistry reg, PropFeature feature) {
           Property prop;
           // Block size in megabytes, at least 1, that addProp copies as "solfileblock".
           prop = new IntegerProp("solfileblock", "Max_size_of_solution_block_(MB)", 16, new IntRange(1));
           reg.registerProp(prop);
        }  
    }    
}
