/*
 * Defines an adaption step that keeps a reference to its own solution sequence and mesh, registers
 * five property groups, and translates its settings into native properties on each run.
 * getAdaptionSol creates and records the adaption solution on demand. It is called both at
 * creation and before each run, so the reference exists whenever getProps needs it. getProps also
 * creates a default mesh when adapmesh is none, then maps the error-estimate, element-selection
 * and functional settings to native keys. The nested singleton groups declare those settings, and
 * the error-estimation options change when the parent is an eigenvalue solver.
 */
package com.zentaria.solver.solution;

import com.zentaria.geommesh.geom.GeomSelector;
import com.zentaria.geommesh.mesh.MeshSelector;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelNode;
import com.zentaria.model.internal.ModelNodeList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.operations.OneToOneEffect;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.ExpressionProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.annotations.SolSeqDescriptor;
import com.zentaria.solver.events.SolverControlSync;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SolverAdaption extends SolverStandardAttributeNode
{

    @Override
    public void postCreateInit(SolverSequence parent, SolverFeature feature)
    {
        // Base initialization runs before the adaption solution is looked up or created.
        super.postCreateInit(parent, feature);
        // The returned sequence is discarded; the call is made only so that adapsol exists and is
        // stored.
        getAdaptionSol(parent, feature);
    }

    public SolverAdaption(String tag)
    {
        super(tag, new AbstractSolverProps[] { AdaptionGeneralSettings.getInstance(),
                AdaptionErrorEstimationSettings.getInstance(), AdaptionMeshRefinementSettings.getInstance(),
                AdaptionOutputSettings.getInstance(), SolverPropertyGroups.PlotWhileSolving.getInstance() });
    }

    @Override
    public void addEventHandlers(ModelEventManager manager, SolverSequence parent, SolverFeature feature)
    {
        super.addEventHandlers(manager, parent, feature);
        // Any property change on this feature fires the control-sync event, in addition to the
        // handlers the base registers.
        manager.addPropertyEventHandler(feature, PROPERTY_EVENT_TYPES.ANYPROPERTY, feature, SolverControlSync
                .getInstance().getEvent().toString(), false);
    }

    @Override
    public void getProps(SolverRunState data)
    {
        NativePropBuilder pb = data.getPrimaryResult();
        List<String> tags = new ArrayList<String>();

        tags.add("adapsol");
        tags.add("adapmesh");
        tags.add("elselect");
        tags.add("geomnum");
        tags.add("globalminpar");
        tags.add("worstpar");
        tags.add("elementspar");
        tags.add("l2scale");
        tags.add("l2staborder");
        tags.add("resorder");
        tags.add("eefunc");

        // When geomnum reads as null, nothing at all is written to the builder, including the tag
        // list.
        if (feature.getString("geomnum") != null){

            Model model = sequence.getModel();
            // Make sure that the adaption solution exists
            getAdaptionSol(sequence, feature);
            // none is the adapmesh default, so the first run normally creates a mesh with a unique
            // tag on the selected geometry and stores that tag back; later runs then reuse it.
            if ("none".equals(feature.getString("adapmesh"))){
                // Add a mesh object with default mesh settings
                String tag = model.mesh().uniquetag("mesh");
                GeomSequence gs = (GeomSequence)feature.getReference("geomnum");
                model.mesh().create(tag, gs.tag());
                feature.set("adapmesh", tag);
            }

            // The native side receives the geometry's xmesh index, not its tag.
            pb.set("geomnum", ((GeomSequence)feature.getReference("geomnum")).getXmeshIndex());
            // With eefun l2, only non-empty scale and stability-order strings are parsed and
            // written. With func, the qualified functional is written. Any other value writes
            // neither.
            if (feature.getString("eefun").equals("l2")){
                if (feature.getString("l2scale").length() > 0)
                    pb.set("l2scale", ParseUtil.parse(feature.getString("l2scale"), "l2scale"));

                if (feature.getString("l2staborder").length() > 0)
                    pb.set("l2staborder", ParseUtil.parse(feature.getString("l2staborder"), "l2staborder"));
            } else if (feature.getString("eefun").equals("func")) {

                String eefuncValue = feature.getString("eefunc");
                IVariableData vdata = feature.getModel().physics().getVarData();
                String s = vdata.replaceWithCompleteNames(eefuncValue, feature.scopeDot());
                // As in the one-node case elsewhere, a name that is still not root-anchored is
                // qualified again in the scope of the model's single node; with several nodes, the
                // first result stays.
                if(!s.startsWith("root.") && feature.getModel().modelNode().size() == 1){
                    ModelNodeList mn = feature.getModel().modelNode();
                    s = vdata.replaceWithCompleteNames(s, ((ModelNode)mn.get(mn.tags()[0])).scopeDot());
                }
                pb.set("eefunc", vdata.checkRemoveRoot(s));
            }

            // resorder is parsed and written only when its text is non-empty; its default is 0.
            if (feature.getString("resorder").length() > 0)
                pb.set("resorder", ParseUtil.parse(feature.getString("resorder"), "resorder"));

            // solver names the operation ID of the grandparent feature in lower case. The English
            // locale keeps the case mapping independent of the default locale.
            pb.set("solver",((SolverFeature)feature.getContainer().getContainer()).getOperationID().toLowerCase(Locale.ENGLISH));

            // Each element-selection choice maps to a native tpfun and its matching parameter. For
            // example, worst with the default worstpar of 0.5 gives tpfun fltpworst and tppar 0.5.
            // An unknown value leaves both unset.
            String elselect = feature.getString("elselect");
            if (elselect.equals("globalmin")){
                pb.set("tpfun", "fltpft");
                pb.set("tppar", feature.getDouble("globalminpar"));
            } else if (elselect.equals("worst")) {
                pb.set("tpfun", "fltpworst");
                pb.set("tppar", feature.getDouble("worstpar"));
            } else if (elselect.equals("elements")) {
                pb.set("tpfun", "fltpqty");
                pb.set("tppar", feature.getDouble("elementspar"));
            }

            // Unlike the probe-aware check in SolverAWE, only plot set to on adds the callback
            // info here.
            if (feature.getString("plot").equals("on"))
                SolverAdaptionUtils.addCallbackInfo(feature, pb);

            tags.add("plot");
            tags.add("plotgroup");

            propSet.toProp(pb, tags);
        }
    }

    public String getDescription() {
        return "Adaption";
    }

    /**
     * Returns the sequence that adapsol references. If there is none, it creates a SEQUENCE-type
     * sequence under a unique sol tag, renames it, stores the tag in adapsol and links it to the
     * parent's study when one exists. Once that reference is set, later calls return the same
     * sequence without creating another.
     */
    public SolverSequence getAdaptionSol(SolverSequence parent, SolverFeature feature) {
        SolverSequence sol = (SolverSequence) feature.getReference("adapsol");
        if (sol == null) {
            String solTag = feature.getModel().sol().uniquetag("sol");
            sol = feature.getModel().sol().create(solTag);
            sol.setSolType(SOLSEQ_TYPES.SEQUENCE);
            // The new name is the localized description followed by whatever is left of the
            // default name after the first match of its localized default is removed. For example,
            // if those texts are Adaption and Solution, the name Solution 2 becomes Adaption 2.
            sol.name(FlLocale.getString(getDescription(), true) + sol.name().replaceFirst(
                    FlLocale.getString(sol.getDefaultName(), true), ""));
            feature.set("adapsol", solTag);

            // Without a study on the parent, the new sequence is left unlinked.
            if (parent.getStudy() != null)
                sol.study(parent.study());
        }
        return sol;
    }

    @Override
    public void addInit(SolverSequence parent, PropFeature feature) {
        // The view ID becomes eig under an eigenvalue parent and stat under a stationary parent;
        // any other parent leaves it unchanged.
        ModelEntity parentEntity = getParent(feature);
        if (SolverOperationID.isEntityOfType(parentEntity, SolverEigenvalue.class)) {
            setViewID("eig");
        } else if (SolverOperationID.isEntityOfType(parentEntity, SolverStationary.class)) {
            setViewID("stat");
        }
    }

    @Override
    protected boolean hasResultMCase(SolverSequence parent, SolverFeature feature) {
        // Returns true for every parent and feature.
        return true;
    }

    /**
     * Singleton output group that declares the adaption solution and mesh selectors, both shown as
     * combo boxes.
     */
    public static class AdaptionOutputSettings extends AbstractSolverProps {


        private static AdaptionOutputSettings instance = new AdaptionOutputSettings();

        private AdaptionOutputSettings() {
            super("output", "Output");
        }

        public static AdaptionOutputSettings getInstance() {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry props, PropFeature feature) {
            // The adapsol selector lists the model's solutions plus a none entry.
            PropertyHandle adaptionSol = SolverProperties.solutionGroup(feature, "adapsol",
                    feature.getModel().sol(), "none", "None", null, null);
            adaptionSol.annotate().setWidgetType(IAnnotation.WidgetType.COMBO_BOX);
            adaptionSol.annotate().setDescriptor(new SolSeqDescriptor(feature, "adapsol"));

            props.registerProp(adaptionSol);

            // The choice itself lists only none; the mesh choices come from the MeshSelector
            // reference set on the handle, which is also given none.
            ChoiceOptions meshOptions = new ChoiceOptions(new String[] { "none" }, new String[] { "None" });
            ChoiceProp meshchoice = new ChoiceProp("adapmesh", "Mesh", "none", meshOptions);

            PropertyHandle meshHandle = new PropertyHandle(meshchoice);
            meshHandle.annotate().hideLabel();
            MeshSelector ms = new MeshSelector(feature, feature.getModel().mesh(), null, "none", false, false);
            meshHandle.setReference(new ReferenceProperty("adapmesh", "Mesh", ms));
            meshHandle.annotate().setWidgetType(IAnnotation.WidgetType.COMBO_BOX);
            meshHandle.annotate().setDescriptor(new SolSeqDescriptor(feature, "adapmesh"));

            props.registerProp(meshHandle);
        }
    }
    /**
     * Singleton error-estimation group whose options depend on whether the parent is an eigenvalue
     * solver.
     */
    private static class AdaptionErrorEstimationSettings extends AbstractSolverProps {
        private static AdaptionErrorEstimationSettings instance = new AdaptionErrorEstimationSettings();

        protected AdaptionErrorEstimationSettings() {
            super("errorestimation", "Error_estimation");
        }

        public static AdaptionErrorEstimationSettings getInstance() {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry props, PropFeature feature) {
            ChoiceProp2 eefun;
            // Under an eigenvalue parent, only the L2 estimate is offered and eigselect weights
            // are added. Otherwise a functional option is offered as well, with its expression and
            // an adjoint estimate choice that defaults to auto.
            Boolean isEigen = SolverOperationID.isEntityOfType(SolverAdaption.getParent(feature), SolverEigenvalue.class);
            if (!isEigen) {
                eefun = new ChoiceProp2("eefun", "Error_estimate", "l2", new String[] {"l2", "func"}, new String[] {"L2_norm", "Functional"});
                eefun.registerProp("func", new ChoiceProp("eefunc", "Functional", ""));

                ChoiceOptions o = new ChoiceOptions(new String[] {"auto", "off", "on"}, new String[] {"Automatic", "Off", "On"});
                eefun.registerProp("func", new ChoiceProp("adjppr", "Adjoint_solution_error_estimate", "auto", o));
            } else {
                eefun = new ChoiceProp2("eefun", "Error_estimate", "l2", new String[] {"l2"}, new String[] {"L2_norm"});
            }
            // Scale and stability order belong to the l2 branch in both cases, with defaults 1 and
            // 2; getProps parses them when they are non-empty.
            eefun.registerProp("l2", new ChoiceProp("l2scale", "Scaling_factor", "1"));
            eefun.registerProp("l2", new ChoiceProp("l2staborder", "Stability_estimate_derivative_order", "2"));
            props.registerProp(eefun);

            if(isEigen){
                // By default there is a single weight of 1.
                double[] defVal = new double[]  {1d};
                props.registerProp(new ExpressionProp("eigselect", "Weights_for_eigenmodes", defVal));
            }
        }

    }
    /**
     * Singleton general group declaring the geometry to adapt and the limits on refinements and
     * elements.
     */
    private static class AdaptionGeneralSettings extends AbstractSolverProps {
        private static AdaptionGeneralSettings instance = new AdaptionGeneralSettings();

        protected AdaptionGeneralSettings() {
            super("general", "General");
        }

        public static AdaptionGeneralSettings getInstance() {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry props, PropFeature container) {
            PropAnnotationInfo.Condition controlCheck = createControlCheck(container);
            Model m = container.getModel();
            // The default number of refinements follows the largest space dimension over all
            // geometries: 5 for a maximum of 0 or 1 (including a model with no geometry), 2 for 2,
            // and 1 for anything above 2. For example, a model with a 2D and a 3D geometry gets 1.
            int maxdim = 0;
            for (GeomSequence geom : m.geom()) {
                if (geom.getSdim() > maxdim)
                    maxdim = geom.getSdim();
            }
            int defRefs = 5;
            if (maxdim == 2)
                defRefs = 2;
            else if (maxdim > 2)
                defRefs = 1;

            GeomSelector gs = new GeomSelector(container, container.getModel().geom(), null, null);
            ReferenceProperty geomnum = new ReferenceProperty("geomnum", "Adaption_in_geometry", gs);
            // The visibility of geomnum follows the control check built for this container.
            SolverProperties.applyVisibilityCondition(geomnum, controlCheck);
            props.registerProp(geomnum);
            props.registerProp(new IntegerProp("ngen", "Maximum_number_of_refinements", defRefs));
            // maxt defaults to 10,000,000, cast from the double literal 1e7.
            props.registerProp(new IntegerProp("maxt", "Maximum_number_of_elements", (int) 1e7));
        }

    }

    /**
     * Singleton mesh-refinement group declaring the refinement method, residual order and element
     * selection.
     */
    private static class AdaptionMeshRefinementSettings extends AbstractSolverProps {
        private static AdaptionMeshRefinementSettings instance = new AdaptionMeshRefinementSettings();

        protected AdaptionMeshRefinementSettings() {
            super("meshrefinement", "Mesh_refinement");
        }

        public static AdaptionMeshRefinementSettings getInstance() {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry props, PropFeature feature) {
            props.registerProp(new ChoiceProp2("rmethod", "Refinement_method", "longest", new String[] {"longest", "meshinit", "regular"},
                    new String[] {"Longest", "Mesh_init", "Regular"}));
            // resorder is registered together with a OneToOneEffect on the feature.
            props.registerProp(new ChoiceProp("resorder", "Residual_order", "0"), new OneToOneEffect(feature));

            // Each element-selection branch carries its own parameter, which getProps reads: a
            // growth rate of 1.7 for globalmin and fractions of 0.5 for worst and elements.
            ChoiceProp2 elselect = new ChoiceProp2("elselect", "Element_selection", "globalmin", new String[] {"globalmin", "worst", "elements"},
                    new String[] {"Rough_global_minimum", "Fraction_of_worst_error", "Fraction_of_elements"});
            elselect.registerProp("globalmin", new DoubleProp("globalminpar", "Element_growth_rate", 1.7));
            elselect.registerProp("worst", new DoubleProp("worstpar", "Element_fraction", .5));
            elselect.registerProp("elements", new DoubleProp("elementspar", "Element_fraction", .5));
            props.registerProp(elselect);
        }

    }
}
