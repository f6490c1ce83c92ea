package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.OneToOneEffect;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;

import java.util.ArrayList;
import java.util.List;

/**
 * Solver advanced node which includes general and reassembly properties.
 */
public class SolverAdvanced extends SolverStandardAttributeNode {

    public SolverAdvanced(String name) {
        super(name, new AbstractSolverProps[]{GeneralAttributes.getInstance(),
                                              ReassemblyAttributes.getInstance()});
    }

    /** 
     * Marks the advanced node as not deactivatable and not removable. 
     * {@inheritDoc} 
     */
    @Override
    protected void addPostCreateInit(SolverSequence sequence, PropFeature feature) {
        // Both flags are added on every creation, so the node can be neither deactivated nor
        // removed from its parent.
        feature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
        feature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
    }

    /** 
     * the description of the advanced operation 
     * {@inheritDoc} 
     */
    public String getDescription() {
        return "Advanced"; //$NON-NLS-1$
    }

    /** 
     * the init function for the advanced operation 
     * {@inheritDoc} 
     */
    @Override
    public final void addInit(SolverSequence node, PropFeature feature) {
        // The view ID follows the parent's type: "assemble" under an assemble node, "stat" under a
        // stationary node, and unchanged under any other parent.
        ModelEntity parent = getParent(feature);
        if (SolverOperationID.isEntityOfType(parent, SolverAssemble.class)) {
            setViewID("assemble"); //$NON-NLS-1$
        } else if (SolverOperationID.isEntityOfType(parent, SolverStationary.class))
            setViewID("stat");
    }

    /**
     *  gets the property list the advanced operation 
     * {@inheritDoc} 
     */
    @Override
    public void getProps(SolverRunState runState) {
        final NativePropBuilder np = runState.getPrimaryResult();
        
        List<String> propNames = new ArrayList<String>();        
        propNames.add("blocksizeactive"); //$NON-NLS-1$
        
        // With "keep" on, the flags are folded into one code string; for example L off, K on, E
        // on, M off and N on gives "KEN".
        if (feature.getString("keep").equals("on")) {
            String keep = "";
            if (feature.getString("L").equals("on")) {
                // With L on, the whole set "LKDE" is written and the individual K, D and E
                // checkboxes are ignored.
                keep += "LKDE";                
            } else {
                if (feature.getBoolean("K"))
                    keep += "K";
                if (feature.getBoolean("D"))
                    keep += "D";
                if (feature.getBoolean("E"))
                    keep += "E";
            }
            // M on adds "MN" and overrides the N checkbox, in the same way L overrides K, D and E.
            if (feature.getString("M").equals("on"))
                keep += "MN";
            else if (feature.getBoolean("N"))
                keep += "N";
            // When every flag is off the string stays empty and no "keep" value is set here.
            if (keep.length() > 0)
                np.setValue("keep", keep);
        } 
        // These names are listed whether or not "keep" is on, so toProp leaves all of them out.
        propNames.add("keep"); //$NON-NLS-1$
        propNames.add("K"); //$NON-NLS-1$
        propNames.add("L"); //$NON-NLS-1$
        propNames.add("M"); //$NON-NLS-1$
        propNames.add("N"); //$NON-NLS-1$
        propNames.add("D"); //$NON-NLS-1$
        propNames.add("E"); //$NON-NLS-1$
        
        propNames.add("symmetric"); //$NON-NLS-1$
        final String symmetricPropValue = feature.getString("symmetric");
        // Hermitian is passed on as 'symmetric' on together with 'conjugate' on;
        // every other value is passed on as is with 'conjugate' off.
        if ("hermitian".equals(symmetricPropValue)) {
            np.set("symmetric", "on");
            np.set("conjugate", "on");
        } else {
            np.set("symmetric", symmetricPropValue);
            np.set("conjugate", "off");            
        }
        // This runs after the np.set calls above; toProp writes every property except those named
        // in propNames.
        propSet.toProp(np, propNames);
    }

    private static class GeneralAttributes extends AbstractSolverProps {
        private static GeneralAttributes instance = new GeneralAttributes();

        /** create the general options for the solver */
        protected GeneralAttributes() {
            super("general", "General"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        public static GeneralAttributes getInstance() {
            return instance;
        }

        /** 
         * add the advanced properties 
         * {@inheritDoc} 
         */
        @Override
        public void addProps(PropertyRegistry reg, PropFeature feature) {
            // The option keys and display labels are matched by position, so both arrays must keep
            // the same order and length.
            ChoiceOptions opts = new ChoiceOptions(new String[] {"auto", "off", "on", "hermitian" },
                                                   new String[] {"Automatic", "Nonsymmetric", "Symmetric", "Hermitian"}); //$NON-NLS-1$ //$NON-NLS-2$
            reg.registerProp(new ChoiceProp("symmetric", "Matrix_symmetry", "auto", opts)); //$NON-NLS-1$ //$NON-NLS-2$
            reg.registerProp(new BooleanProp("rowscale", "Row_equilibration", true)); //$NON-NLS-1$ //$NON-NLS-2$
            opts = new ChoiceOptions(new String[] {"auto", "flnullorth", "flspnull" },
                                     new String[] {"Automatic", "Orthonormal", "Sparse"}); //$NON-NLS-1$ //$NON-NLS-2$
            reg.registerProp(new ChoiceProp("nullfun", "Null-space_function", "auto", opts)); //$NON-NLS-1$ //$NON-NLS-2$
            // IntRange(1) makes the block size at least 1, with a default of 1000.
            reg.registerProp(
                new IntegerProp("blocksize", //$NON-NLS-1$
                                "Assembly_block_size", 1000, new IntRange(1)), //$NON-NLS-1$
                new OneToOneEffect(feature));
            reg.registerProp(new BooleanProp("complexfun", "Allow_complex-valued_output_from_functions_with_real_input", false)); //$NON-NLS-1$ //$NON-NLS-2$
            reg.registerProp(new BooleanProp("matherr", "Stop_when_undefined_mathematical_operation_is_detected", true)); //$NON-NLS-1$ //$NON-NLS-2$
            ModelEntity p = SolverAdvanced.getParent(feature);
            // "convinfo" is not passed to "assemble" operation
            boolean isAssemble = SolverOperationID.isEntityOfType(p, SolverAssemble.class);
            // Under an assemble parent "convinfo" is never registered, so "assemble" cannot
            // receive it.
            if (!isAssemble) {
                opts = new ChoiceOptions(new String[] {"off"   , "on"    , "detailed"},  //$NON-NLS-1$  //$NON-NLS-2$
                        				 new String[] {"Minimal", "Normal", "Detailed"}); //$NON-NLS-1$ //$NON-NLS-2$
                reg.registerProp(new ChoiceProp("convinfo", "Solver_log", "on", opts));
            } 
            // "autorescale" is only passed in case of stationary solver
            boolean isStationary = SolverOperationID.isEntityOfType(p, SolverStationary.class);
            // "autorescale" is registered only when the parent is a stationary node.
            if (isStationary) {
                reg.registerProp(new BooleanProp("autorescale", "Automatic_rescaling_of_linear_equations", true));
            }
        }
    }

    private static class ReassemblyAttributes extends AbstractSolverProps {
        private static ReassemblyAttributes instance = new ReassemblyAttributes();

        private ReassemblyAttributes() {
            super("reassembly", "Reassembly"); //$NON-NLS-1$ //$NON-NLS-2$
            // Starts with the reassembly section collapsed.
            defaultExpanded = false;
        }

        public static ReassemblyAttributes getInstance() {
            return instance;
        }

        /** 
         * add the reassembly properties 
         * {@inheritDoc} 
         */
        @Override
        public void addProps(PropertyRegistry reg, PropFeature feature) {
            // Nesting: K, D and E appear only when L is off, N only when M is off, and both L and
            // M appear only when "keep" is on.
            ChoiceProp2 cpRoot = new ChoiceProp2(
                "keep", "Manual_control_of_reassembly", "off",  //$NON-NLS-1$ //$NON-NLS-2$
                new String[] {"on", "off"},  //$NON-NLS-1$  //$NON-NLS-2$
                new String[] {"On", "Off"}); //$NON-NLS-1$ //$NON-NLS-2$

            ChoiceProp2 cp2 = new ChoiceProp2(
                "L", "Constant_load", "on",  //$NON-NLS-1$ //$NON-NLS-2$
                new String[] {"on", "off"},  //$NON-NLS-1$  //$NON-NLS-2$
                new String[] {"On", "Off"}); //$NON-NLS-1$ //$NON-NLS-2$
            cp2.registerProp("off", new BooleanProp("K", "Constant_stiffness", true)); //$NON-NLS-1$ //$NON-NLS-2$
            cp2.registerProp("off", new BooleanProp("D", "Constant_damping_or_mass", true)); //$NON-NLS-1$ //$NON-NLS-2$
            cp2.registerProp("off", new BooleanProp("E", "Constant_mass", true)); //$NON-NLS-1$ //$NON-NLS-2$
            cpRoot.registerProp("on", cp2); //$NON-NLS-1$
            
            cp2 = new ChoiceProp2(
                "M", "Constant_constraint", "on",  //$NON-NLS-1$ //$NON-NLS-2$
                new String[] {"on", "off"},  //$NON-NLS-1$  //$NON-NLS-2$
                new String[] {"On", "Off"}); //$NON-NLS-1$ //$NON-NLS-2$
            cp2.registerProp("off", new BooleanProp("N", "Constant_constraint_Jacobian", true)); //$NON-NLS-1$ //$NON-NLS-2$
            cpRoot.registerProp("on", cp2); //$NON-NLS-1$
            reg.registerProp(cpRoot);
            
        }
    }
}
