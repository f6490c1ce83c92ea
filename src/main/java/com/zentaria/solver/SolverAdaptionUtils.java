/*
 * Static helpers that the solver run uses to link solver features with native arguments and save
 * points. In the mesh adaption path, a caller finds the active adaption child and gathers its
 * tolerances into parallel lists. It then maps mesh parts between the old and new xmesh, and
 * stores the refined solution under a new save point while the original sequence keeps the
 * unrefined one. Other helpers walk container chains to build slash-separated solver paths,
 * register callback levels, and trace dataset references down to a solution tag. The class keeps
 * no fields, so every method works only on its arguments and on the model objects they reach.
 */
package com.zentaria.solver;

import com.zentaria.core.results.ResultUtil;
import com.zentaria.model.internal.DatasetFeature;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.MESH_TYPES;
import com.zentaria.model.internal.MeshSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.SavePoint;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.XMeshNative;
import com.zentaria.model.operations.IPostBaseOperation;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativeProperties;
import com.zentaria.solver.annotations.VariableNameCheck;
import com.zentaria.solver.solution.SolverAdaption;
import com.zentaria.solver.solution.SolverParametric;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlIntList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.StringSplitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SolverAdaptionUtils {


  public static void storeRefinedSolution(SolverSequence sol, SolverFeature solverNode, SolverFeature adaptiveSolverNode, Solution refineSol, NativeArgs adargs)
  {
    Model model = sol.getModel();

    // Precondition: the sequence must already own a save point with a native xmesh; otherwise
    // "No_solver_configuration" is thrown before anything is changed.
    SavePoint oldsavePoint = sol.getSavePoint();
    if ((oldsavePoint == null) || 
      (oldsavePoint.getXmesh() == null) || 
      (oldsavePoint.getXmesh().getXmesh() == null)) {
      throw new FlException("No_solver_configuration");
    }

    // The adaption operation supplies the sequence that will receive the refined result.
    SolverSequence refinedsol = ((SolverAdaption)adaptiveSolverNode.getOperation()).getAdaptionSol(sol, adaptiveSolverNode);

    SolutionNative refinedNative = ModelFactory.eINSTANCE.createSolutionNative();
    refinedNative.setModelRef(model);
    refinedNative.setSolution(refineSol);

    refinedsol.setModelRef(model);
    refinedsol.setSolutionnative(refinedNative);

    // Appends the original sequence's solution info to the refined sequence's solution info.
    refinedsol.getSolutioninfo().add(sol.getSolutioninfo());

    GeomSequence geom = (GeomSequence)adaptiveSolverNode.getReference("geomnum");
    // The "adapmesh" tag must name an existing mesh in the model before the reference is resolved
    // and cast.
    if (!StringSplitter.contains(model.mesh().tags(), adaptiveSolverNode.getString("adapmesh"))) {
      throw new FlException("No_adapted_mesh");
    }
    MeshSequence amesh = (MeshSequence)adaptiveSolverNode.getReference("adapmesh");

    int xmeshIndex = geom.getXmeshIndex();
    // The adapted mesh is initialized from the current sequence's xmesh at the geometry's xmesh
    // index.
    amesh.initialize(sol.getXmesh(), xmeshIndex, MESH_TYPES.ADAPTED);

    SolverFeature studyNode = null;

    // Scans features in order up to and including solverNode, so studyNode ends as the last study
    // step at or before it. Example: features [st1, v1, s1, st2] with solverNode s1 give st1,
    // never st2.
    for (Object node : sol.getFeature())
    {
      SolverFeature r = (SolverFeature)node;
      if (r.getOperationID().equals(SolverOperationID.ID.STUDYSTEP.getPrimaryName())) {
        studyNode = r;
      }
      if (solverNode.tag().equals(r.tag())) {
        break;
      }

    }

    if (studyNode == null) {
      throw new FlException("Internal_error");
    }
    StudyFeature studyStep = (StudyFeature)studyNode.getReference("studystep");
    if (studyStep == null) {
      throw new FlException("Cannot_use_adaption_without_referring_to_a_study");
    }
    // The study is found two container levels above the study step feature.
    Study study = (Study)studyStep.getContainer().getContainer();

    // Reuses the refined sequence's existing save point tag if it has one; otherwise a new unique
    // tag is generated.
    String saveTag = refinedsol.getSavePoint() == null ? model.getUniqueSavePointTag() : refinedsol.getSavePoint().getTag();
    SavePoint newSavePoint = model.createSavePoint(saveTag, oldsavePoint.getStudy(), oldsavePoint.isSplitComplex(), refinedsol);
    Model savedModel = newSavePoint.getSavedModel();

    // The new save point takes over the old xmesh native, and its saved model maps the geometry to
    // the adapted mesh in that study step.
    newSavePoint.setXmeshnative(oldsavePoint.getXmesh());

    savedModel.study(study.tag()).feature(studyStep.tag()).mesh(geom.tag(), amesh.tag());

    // The old save point gets a new XMeshNative that carries only the DOF version read from the
    // refined sequence's save point xmesh.
    XMeshNative refinedxmesh = ModelFactory.eINSTANCE.createXMeshNative();
    refinedxmesh.setDofVersion(refinedsol.getSavePoint().getXmesh().getDofVersion());
    oldsavePoint.setXmeshnative(refinedxmesh);

    // The original sequence switches to the "norefinementsol" solution from the native arguments,
    // while refinedsol holds refineSol.
    Solution freshsol = adargs.getSolution("norefinementsol");

    SolutionNative freshNormalsol = ModelFactory.eINSTANCE.createSolutionNative();
    freshNormalsol.setModelRef(solverNode.getModel());
    freshNormalsol.setSolution(freshsol);
    sol.setSolutionnative(freshNormalsol);
  }

  /**
   * Returns the last active child whose operation ID is "Adaption", or null if there is none;
   * later matches overwrite earlier ones.
   */
  public static SolverFeature findAdaption(SolverFeature solverSeq) {
    SolverFeature adaptnode = null;
    for (Object node : solverSeq.feature()) {
      PropFeature prop = (PropFeature)node;
      if ((prop.isActive()) && (prop.getOperationID().equals("Adaption"))) {
        adaptnode = (SolverFeature)prop;
      }
    }
    return adaptnode;
  }

  /**
   * Same scan as findAdaption, but for the operation ID "TimeAdaption".
   */
  public static SolverFeature findTimeAdaption(SolverFeature solverSeq) {
    SolverFeature adaptnode = null;
    for (Object node : solverSeq.feature()) {
      PropFeature prop = (PropFeature)node;
      if ((prop.isActive()) && (prop.getOperationID().equals("TimeAdaption"))) {
        adaptnode = (SolverFeature)prop;
      }
    }
    return adaptnode;
  }

  /**
   * Same scan as findAdaption, but for the operation ID "AutoRemesh".
   */
  public static SolverFeature findAutoRemesh(SolverFeature solverSeq) {
    SolverFeature adaptnode = null;
    for (Object node : solverSeq.feature()) {
      PropFeature prop = (PropFeature)node;
      if ((prop.isActive()) && (prop.getOperationID().equals("AutoRemesh")))
        adaptnode = (SolverFeature)prop;
    }
    return adaptnode;
  }

  /**
   * Reads flat name/value pairs from the adaption feature and appends to three output lists.
   * tolList gets name then tolerance for each atol field. tolMethodList gets name then method only
   * for fields listed in atolmethod. udotTolList gets name then tolerance for each atoludot entry
   * switched "on". Finally, variable tags in all three lists are replaced by display names.
   */
  public static void collectTolerances(PropFeature adapt, Double globaltol, String globaltolName, String[] fields, String generalTolMethod, FlStringList tolMethodList, FlStringList tolList, FlStringList udotTolList)
  {
    String[] atol = adapt.getStringArray("atol");
    // Each array is a flat sequence of name/value pairs, so an odd length is rejected.
    if (atol.length % 2 != 0) {
      throw new FlException("The_property_atol_must_contain_an_even_number_of_entries");
    }
    FlStringList atolNewArray = new FlStringList();
    atolNewArray.addAll(atol);

    String field = "";
    int fieldCount = fields.length;
    // Each requested field not found in atol is appended with generalTolMethod as its value.
    // Example: atol [u, 1e-3] with fields [u, p] becomes [u, 1e-3, p, generalTolMethod].
    for (int i = 0; i < fieldCount; i++) {
      field = fields[i];
      if (!StringSplitter.contains(atol, field)) {
        atolNewArray.add(field);
        atolNewArray.add(generalTolMethod);
      }
    }

    atol = atolNewArray.toArray();

    String[] atolmethod = adapt.getStringArray("atolmethod");
    if (atolmethod.length % 2 != 0) {
      throw new FlException("The_property_atolmethod_must_contain_an_even_number_of_entries");
    }

    String[] udotTolChecked = adapt.getStringArray("atoludot");
    if (udotTolChecked.length % 2 != 0) {
      throw new FlException("The_property_atoludot_must_contain_an_even_number_of_entries");
    }
    String[] udotCheckUnchecked = adapt.getStringArray("atoludotactive");
    if (udotCheckUnchecked.length % 2 != 0) {
      throw new FlException("The_property_atoludotactive_must_contain_an_even_number_of_entries");
    }
    for (int i = 0; i < atol.length; i += 2)
    {
      tolList.add(atol[i]);
      int methodIndex = 0;

      // Searches only the even (name) positions; methodIndex ends equal to atolmethod.length when
      // the name has no method entry.
      for (methodIndex = 0; (methodIndex < atolmethod.length) && (!atolmethod[methodIndex].equals(atol[i])); methodIndex += 2);
      if (methodIndex < atolmethod.length)
      {
        tolMethodList.add(atol[i]);

        // Method "global" takes the tolerance from globaltol and records globaltolName as the
        // method. Example: atol [u, 1e-4], atolmethod [u, global], globaltol 0.001 give tolList
        // [u, 0.001] and tolMethodList [u, globaltolName].
        if (atolmethod[(methodIndex + 1)].equals("global")) {
          tolList.add(globaltol.toString());
          tolMethodList.add(globaltolName);
        } else {
          tolList.add(atol[(i + 1)]);
          tolMethodList.add(atolmethod[(methodIndex + 1)]);
        }

      }
      else
      {
        // Without a method entry the field gets the global tolerance, but tolMethodList gets
        // nothing for it, so the two lists can differ in length.
        tolList.add(globaltol.toString());
      }
    }

    for (int i = 0; i < udotTolChecked.length; i += 2) {
      boolean isChecked = false;
      // The last matching entry in atoludotactive decides; names it does not list stay unchecked.
      for (int j = 0; j < udotCheckUnchecked.length; j += 2) {
        if (udotCheckUnchecked[j].equals(udotTolChecked[i]))
        {
          if (udotCheckUnchecked[(j + 1)].equals("on")) {
            isChecked = true;
          } else {
            isChecked = false;
          }
        }
      }

      if (isChecked) {
        udotTolList.add(udotTolChecked[i]);

        int tolMethodIndex = 0;
        // The udot tolerance uses the same atolmethod lookup, so "global" there also replaces the
        // udot value with globaltol.
        for (tolMethodIndex = 0; (tolMethodIndex < atolmethod.length) && (!atolmethod[tolMethodIndex].equals(udotTolChecked[i])); tolMethodIndex += 2);
        if (tolMethodIndex < atolmethod.length)
        {
          if (atolmethod[(tolMethodIndex + 1)].equals("global"))
          {
            udotTolList.add(globaltol.toString());
          }
          else
            udotTolList.add(udotTolChecked[(i + 1)].toString()); 
        }
        else
          udotTolList.add(globaltol.toString());
      }
    }
    // The allowed field keys come from the check attached to the "fieldselection" property.
    VariableNameCheck varnamecheck = (VariableNameCheck)adapt.getOperation().getPropSet().getFromAllProperty("fieldselection").getCheck();

    String[] fieldKeys = varnamecheck.getAllowedValues();
    Map<String, String> fieldsTag2NameMap = new HashMap();

    // Without a variable list the lists keep raw tags.
    if (VariableNameCheck.getVariableList(adapt) == null)
      return;
    for (Object variable : VariableNameCheck.getVariableList(adapt)) {
      ModelEntity extravar = (ModelEntity)variable;
      if (StringSplitter.contains(fieldKeys, extravar.tag())) {
        fieldsTag2NameMap.put(extravar.tag(), extravar.name());
      }
    }

    // Only the first occurrence of each tag in each list is replaced with the variable's name.
    for (Map.Entry<String, String> entry : fieldsTag2NameMap.entrySet()) {
      int index = tolList.indexOf(entry.getKey());
      if (index > -1) {
        tolList.set(index, entry.getValue());
      }
      int udotindex = udotTolList.indexOf(entry.getKey());
      if (udotindex > -1) {
        udotTolList.set(udotindex, entry.getValue());
      }
      int methodindex = tolMethodList.indexOf(entry.getKey());
      if (methodindex > -1)
        tolMethodList.set(methodindex, entry.getValue());
    }
  }

  /**
   * Sets "gmap" and, when some pair changed, "framesrc" and "domwise" on the native arguments,
   * from the pair lists of the old and new meshes. Nothing is set if either mesh is null or has no
   * pairs.
   */
  public static void setMeshMapping(NativeArgs args, Xmesh newMesh, Xmesh oldMesh, Model model)
  {
    if ((oldMesh == null) || (newMesh == null)) {
      return;
    }

    FlStringList oldMeshPairs = getMeshPairs(oldMesh);
    FlStringList newMeshPairs = getMeshPairs(newMesh);

    if ((oldMeshPairs.size() == 0) || (newMeshPairs.size() == 0)) {
      return;
    }
    // One slot per old pair, indexed by the old mesh's 1-based index of the pair's second tag;
    // each slot starts as that plain old tag.
    String[] framesrc = new String[oldMeshPairs.size() / 2];
    for (int i = 0; i < framesrc.length; i++) {
      int oldIndex = oldMesh.getIndex(oldMeshPairs.get(2 * i + 1));
      framesrc[(oldIndex - 1)] = oldMesh.getTag(oldIndex);
    }

    String[] domwise = new String[newMeshPairs.size() / 2];
    int[] gmap = new int[newMeshPairs.size() / 2];
    boolean identity = true;

    // Pair lists are flat (partner, tag). gmap at the new index of the partner tag records the old
    // index of the same tag, or 0 when the old mesh lacks it.
    for (int i = 0; i < newMeshPairs.size(); i += 2) {
      String newName = newMeshPairs.get(i);
      String newEle = newMeshPairs.get(i + 1);
      int newIndex = newMesh.getIndex(newName);

      String oldName = null;
      String oldEle = null;
      int oldIndex = 0;
      if (oldMeshPairs.contains(newName)) {
        int oldStart = oldMeshPairs.indexOf(newName);
        oldName = oldMeshPairs.get(oldStart);
        oldEle = oldMeshPairs.get(oldStart + 1);
        oldIndex = oldMesh.getIndex(oldName);
      }
      gmap[(newIndex - 1)] = oldIndex;

      // "off" when the tag is paired with itself, absent from the old mesh, or has the same
      // partner as before. Only a changed partner sets "on", moves that framesrc slot to the old
      // frame tag and clears identity.
      if (newName.equals(newEle))
        domwise[(i / 2)] = "off";
      else if (!oldMeshPairs.contains(newName))
        domwise[(i / 2)] = "off";
      else if (newEle.equals(oldEle)) {
        domwise[(i / 2)] = "off";
      }
      else {
        if (oldIndex > 0) {
          framesrc[(oldIndex - 1)] = oldMesh.getFrameTag(oldIndex);
        }
        domwise[(i / 2)] = "on";
        identity = false;
      }
    }

    // framesrc and domwise are passed only when at least one pair changed; gmap is always passed.
    if (!identity) {
      args.setStringArray("framesrc", framesrc);
      args.setStringArray("domwise", domwise);
    }
    args.setIntArray("gmap", gmap);
  }

  // Pairs each tag with the tag sharing its pair id, or with itself if there is none.
  private static FlStringList getMeshPairs(Xmesh mesh)
  {
    FlStringList pairs = new FlStringList();

    FlStringList tags = new FlStringList(mesh.getTags());
    FlIntList pairIds = new FlIntList(mesh.getPairIds());

    for (int i = 0; i < pairIds.size(); i++) {
      // Ids below 1 mark tags that take part in no pair.
      if (pairIds.get(i) < 1)
        continue;
      String tag = tags.get(i);

      // A tag already added as the partner of an earlier entry is skipped, so each pair appears
      // once.
      if (pairs.contains(tag)) {
        continue;
      }

      int pairId = pairIds.get(i);

      int matchIndex = -1;

      for (int j = i + 1; j < pairIds.size(); j++) {
        if (pairIds.get(j) != pairId)
          continue;
        // A pair id may join at most two entries; a third with the same id is treated as a corrupt
        // xmesh.
        if (matchIndex != -1) {
          throw new RuntimeException("Internal xmesh error.");
        }
        matchIndex = j;
      }

      // Example: tags [a, b, c] with ids [1, 1, 2] give [b, a, c, c].
      if (matchIndex == -1)
        pairs.add(tag);
      else {
        pairs.add(tags.get(matchIndex));
      }

      pairs.add(tag);
    }

    if (pairs.size() % 2 != 0) {
      throw new RuntimeException("Internal xmesh error.");
    }

    return pairs;
  }

  /**
   * Builds the tag path by prefixing each enclosing solver feature's tag up to the sequence.
   * Example: s2 inside s1 inside sequence sol1 gives "sol1/s1/s2".
   */
  public static String getSolverPath(SolverFeature feature)
  {
    String tag = feature.tag();
    // Each enclosing level is reached by two getContainer calls.
    PrimitiveModelEntity container = (PrimitiveModelEntity)feature.getContainer().getContainer();

    for (; !(container instanceof SolverSequence); 
      container = (PrimitiveModelEntity)container.getContainer().getContainer()) {
      tag = ((SolverFeature)container).tag() + "/" + tag;
    }
    tag = ((SolverSequence)container).tag() + "/" + tag;

    return tag;
  }

  public static void addCallbackInfo(SolverFeature solverNode, NativeProperties args)
  {
    args.setFlag("callblevel", false);
    args.setFlag("callbtag", false);

    String tag = getSolverPath(solverNode);
    String level = "";
    // Maps the operation ID to a callback level keyword; any other operation gets an empty level.
    if ("Adaption".equals(solverNode.getOperationID()))
      level = "refine";
    else if (("Parametric".equals(solverNode.getOperationID())) || ("AWE".equals(solverNode.getOperationID())))
      level = "param";
    else if (("FullyCoupled".equals(solverNode.getOperationID())) || ("Segregated".equals(solverNode.getOperationID())))
      level = "nonlin";
    else if ("Optimization".equals(solverNode.getOperationID()))
      level = "optim";
    else if (("Time".equals(solverNode.getOperationID())) || ("TimeDiscrete".equals(solverNode.getOperationID())) || ("TimeExplicit".equals(solverNode.getOperationID()))) {
      level = "time";
    }

    // The first registration creates one-element arrays and sets "callback"; later ones append, so
    // index k of callblevel and callbtag always describes the same node.
    if (!args.isSet("callblevel")) {
      args.setStringArray("callblevel", new String[] { level });
      args.setStringArray("callbtag", new String[] { tag });
      args.setString("callback", "any_nonempty_string");
    } else {
      FlStringList levellist = new FlStringList(args.getStringArray("callblevel"));
      FlStringList taglist = new FlStringList(args.getStringArray("callbtag"));

      levellist.add(level);
      taglist.add(tag);
      args.setStringArray("callblevel", levellist.toArray());
      args.setStringArray("callbtag", taglist.toArray());
    }
  }

  public static boolean usesSolution(ResultFeature results, SolverSequence sequence, boolean keepSdim)
  {
    boolean usesParent = false;
    boolean uses = false;
    // Children whose data is "parent" are deferred to the results feature's own data, and "none"
    // is ignored. Any other value is traced to a solution tag and compared with the sequence tag.
    for (Object feature : results.feature()) {
      PropFeature data = (PropFeature)feature;
      if (data.hasProperty("data")) {
        String dataname = data.getString("data");
        if (dataname.equals("parent")) {
          usesParent = true;
        } else if (!dataname.equals("none")) {
          String solName = getSolutionTag((DatasetFeature)data.getReference("data"));
          if (solName.equals(sequence.tag())) {
            // The loop does not stop at the first match, so with keepSdim every matching child
            // whose operation reports dimension 1 gets its analysis type updated.
            if ((keepSdim) && (((IPostBaseOperation)data.getOperation()).getSDim() == 1))
              ResultUtil.updateAnalysisType(data, sequence.getSolutionnative().getAnalysisType(), false);
            uses = true;
          }
        }
      }
    }

    // Checked once after the loop: parent-referring children count only if the results feature's
    // own dataset leads to this sequence.
    if ((usesParent) && (!results.getString("data").equals("none"))) {
      String solName = getSolutionTag((DatasetFeature)results.getReference("data"));
      if (solName.equals(sequence.tag())) {
        if ((keepSdim) && (((IPostBaseOperation)results.getOperation()).getSDim() == 1))
          ResultUtil.updateAnalysisType(results, sequence.getSolutionnative().getAnalysisType(), false);
        uses = true;
      }
    }

    return uses;
  }

  /**
   * Follows "data" references recursively until a Solution or Particle dataset is reached, and
   * returns its "solution" string. A null link anywhere gives "none".
   */
  public static String getSolutionTag(DatasetFeature data)
  {
    if (data == null) {
      return "none";
    }
    if ((data.getOperationID().equals("Solution")) || (data.getOperationID().equals("Particle"))) {
      return data.getString("solution");
    }
    return getSolutionTag((DatasetFeature)data.getReference("data"));
  }

  public static SolverFeature findParametric(SolverFeature solverSeq)
  {
    SolverFeature paramnode = null;
    for (Object node : solverSeq.feature()) {
      PropFeature prop = (PropFeature)node;
      if ((prop.isActive()) && ((prop.getOperationID().equals("Parametric")) || (prop.getOperationID().equals("TimeParametric"))))
      {
        paramnode = (SolverFeature)prop;
      }
    }
    return paramnode;
  }

  public static void addParametricInfo(SolverFeature node, SolverSequence solNormal)
  {
    String[] pnames = node.getStringArray("pname");

    // One list of Double values per parameter name, in the same order as pnames.
    ArrayList loops = ((SolverParametric)node.getOperation()).getPLists(node, solNormal);

    int[] looplevel = ((SolverParametric)node.getOperation()).getLooplevel(node, solNormal);

    // Only "Parametric" nodes are recorded; any other operation ID adds nothing.
    if (node.getOperationID().equals("Parametric")) {
      for (int i = 0; i < pnames.length; i++) {
        ArrayList looplist = (ArrayList)loops.get(i);
        double[] tmparr = new double[looplist.size()];
        for (int j = 0; j < tmparr.length; j++) {
          tmparr[j] = ((Double)looplist.get(j)).doubleValue();
        }
        // A parameter opens a new entry when it is first or sits at a deeper loop level than the
        // previous one; otherwise it joins the current loop. Example: levels [1, 1, 2] give add,
        // addToLoop, add.
        if ((i == 0) || (looplevel[i] > looplevel[(i - 1)]))
          solNormal.getSolutioninfo().add(pnames[i], tmparr);
        else {
          solNormal.getSolutioninfo().addToLoop(pnames[i], tmparr);
        }
        // Full native data is flagged only when there is a single parameter.
        solNormal.getSolutioninfo().setNativeFull(pnames.length == 1);
      }

      return;
    }
  }

  /**
   * Splits the seconds into days, hours, minutes and seconds, and writes each with a singular or
   * plural unit key. The output starts at the largest nonzero unit among days and hours, and
   * always includes minutes and seconds. Example: 3725 gives "@#
   * @(_x_hour#1@,_x_minutes#2@,_x_seconds#5". Durations of 60 seconds or less return "".
   */
  public static String formatElapsedTime(int elapsedSeconds)
  {
    String retVal = "";
    if (elapsedSeconds > 60) {
      int days = elapsedSeconds / 86400;
      int hours = (elapsedSeconds - days * 24 * 3600) / 3600;
      int minutes = (elapsedSeconds - days * 24 * 3600 - hours * 3600) / 60;
      int seconds = elapsedSeconds - days * 24 * 3600 - hours * 3600 - minutes * 60;
      retVal = retVal + "@# ";
      if (days > 0)
        retVal = retVal + "@(_x_day" + (days == 1 ? "" : "s") + "#" + days + "@,_x_hour" + (hours == 1 ? "" : "s") + "#" + hours + "@,_x_minute" + (minutes == 1 ? "" : "s") + "#" + minutes + "@,_x_second" + (seconds == 1 ? "" : "s") + "#" + seconds;
      else if (hours > 0)
        retVal = retVal + "@(_x_hour" + (hours == 1 ? "" : "s") + "#" + hours + "@,_x_minute" + (minutes == 1 ? "" : "s") + "#" + minutes + "@,_x_second" + (seconds == 1 ? "" : "s") + "#" + seconds;
      else {
        retVal = retVal + "@(_x_minute" + (minutes == 1 ? "" : "s") + "#" + minutes + "@,_x_second" + (seconds == 1 ? "" : "s") + "#" + seconds;
      }
    }
    return retVal;
  }
}
