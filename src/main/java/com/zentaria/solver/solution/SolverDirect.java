/*
 * Direct linear solver node offering MUMPS, PARDISO and SPOOLES. Two singleton sections, General
 * and Error, register the user-facing properties and tie each to the option it depends on.
 * getProps turns the feature's current settings into native arguments on the run state. Under a
 * coarse solver operation the settings are gathered in a separate argument set and attached under
 * 'prepar' instead of going straight into the primary result.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleInterval;
import com.zentaria.nativeutil.properties.DoubleLowerBound;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.solver.SolverRunState;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SolverDirect extends SolverMainSolver {

    public SolverDirect(String name) {
        super(name, new AbstractSolverProps[]{GeneralSettings.getInstance(), ErrorSettings.getInstance()});
    }

    public String getDescription() {
        return "Direct";
    }

    @Override
    public void getProps(SolverRunState state) {
        // Defaults to the primary result itself as the target handed to toProp below; only the
        // coarse case swaps in a fresh argument set.
        NativeArgs prepAndstationary = state.getPrimaryResult();
        String linsolverName = "linsolver";
        ArrayList nodeNames = new ArrayList();
        // The feature's list belongs to parentOfParent; if that is a feature running a
        // SolverCoarse operation, linsolverName becomes 'prefun' and a separate argument set is
        // used.
        PrimitiveModelEntity parentOfParent = ((SolverFeatureList) feature.getContainer()).getContainer();
        if(parentOfParent instanceof SolverFeature && ((SolverFeature) parentOfParent).getOperation() instanceof SolverCoarse) {
            linsolverName = "prefun";
            nodeNames.add("linsolver");
            prepAndstationary = new NativeArgs();
        }

        // The 'linsolver' result is always written to the primary result, even in the coarse case,
        // while nodeNames collects the property names passed to toProp; for example, MUMPS with
        // out-of-core on under a coarse parent collects linsolver, ooc, linsolver, pivotenable,
        // with the duplicate included.
        if(feature.getString("linsolver").equals("spooles")) {
            state.getPrimaryResult().setString("linsolver", feature.getString("linsolver"));
            nodeNames.add("pivotrefines");
        } else if(!feature.getString("linsolver").equals("pardiso") && !feature.getString("linsolver").equals("mumps")) {
            state.getPrimaryResult().setString("linsolver", feature.getString("linsolver"));
        } else {
            nodeNames.add("ooc");
            if(feature.getString("ooc").equals("on")) {
                // Out-of-core mode is signalled by suffixing the solver name, so 'pardiso' becomes
                // 'pardiso_ooc', and it needs a scratch file whose absolute path is passed as
                // 'oocfilename'.
                state.getPrimaryResult().setString("linsolver", feature.getString("linsolver") + "_ooc");
                nodeNames.add("linsolver");
                File t = null;

                try {
                    t = SystemUtil.createTempFile("csooc", "L");
                } catch (IOException e) {
                    // Failure to create the temporary file is rethrown unchecked as FlException,
                    // aborting getProps before toProp runs.
                    throw new FlException(e);
                }

                prepAndstationary.addString("oocfilename", t.getAbsolutePath());
            } else {
                state.getPrimaryResult().setString("linsolver", feature.getString("linsolver"));
            }
        }

        nodeNames.add("pivotenable");
        this.propSet.toProp(prepAndstationary, nodeNames);
        // Only in the coarse case is the separate argument set, including any oocfilename,
        // attached to the primary result under 'prepar'.
        if(linsolverName.equals("prefun")) {
            state.getPrimaryResult().addArgs("prepar", prepAndstationary);
        }

    }

    /**
     * Error-check section, collapsed by default; one shared eager instance is passed to every
     * SolverDirect.
     */
    private static class ErrorSettings extends AbstractSolverProps {
        private static ErrorSettings instance = new ErrorSettings();

        private ErrorSettings() {
            super("error", "Error");
            this.defaultExpanded = false;
        }

        public static ErrorSettings getInstance() {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry reg, PropFeature feature) {
            ChoiceProp2 errchk;
            // Outside a coarse parent, the automatic and explicit checks share one error factor
            // property with default 400; under a coarse parent only the explicit 'on' choice gets
            // a tolerance, and 'off' has no dependents in either case.
            if(!SolverOperationID.isEntityOfType(SolverOperation.getParent(feature), SolverCoarse.class)) {
                errchk = new ChoiceProp2("errorchk", "Check_error_estimate", "auto", new String[]{"auto", "on", "off"}, new String[]{"Automatic", "Yes", "No"});
                Property errorfactor = SolverProperties.errorFactorProperty(400.0D);
                errchk.registerProp("auto", errorfactor);
                errchk.registerProp("on", errorfactor);
            } else {
                errchk = new ChoiceProp2("errorchk", "Check_error_estimate", "auto", new String[]{"auto", "on", "off"}, new String[]{"Automatic", "Yes", "No"});
                errchk.registerProp("on", SolverProperties.toleranceProperty());
            }

            reg.registerProp(errchk);
        }


    }

    private static class GeneralSettings extends AbstractSolverProps {
        private static GeneralSettings instance = new GeneralSettings();

        private GeneralSettings() {
            super("general", "General");
        }

        public static GeneralSettings getInstance() {
            return instance;
        }

        @Override
        public void addProps(PropertyRegistry reg, PropFeature feature) {
            // Each registerProp on a choice ties a dependent property to one option value; MUMPS
            // is the default solver.
            ChoiceProp2 linsolver = new ChoiceProp2("linsolver", "Solver", "mumps", new String[]{"mumps", "pardiso", "spooles"}, new String[]{"MUMPS", "PARDISO", "SPOOLES"});
            linsolver.registerProp("mumps", new DoubleProp("mumpsalloc", "Memory_allocation_factor", 1.2D, new DoubleLowerBound(1.0D)));
            linsolver.registerProp("spooles", SolverProperties.preorderingProperty());

            ChoiceOptions pardisoReorder = new ChoiceOptions(new String[]{"mmd", "nd", "ndmt"}, new String[]{"Minimum_degree", "Nested_dissection", "Nested_dissection_multithreaded"});
            linsolver.registerProp("pardiso", new ChoiceProp("pardreorder", "Preordering_algorithm", "ndmt", pardisoReorder));
            ChoiceOptions mumpsReorder = new ChoiceOptions(new String[]{"auto", "amd", "amf", "qamd", "nd"}, new String[]{"Automatic", "Approximate_minimum_degree", "Approximate_minimum_fill", "Quasi-dense_approximate_minimum_degree", "Nested_dissection"});
            linsolver.registerProp("mumps", new ChoiceProp("mumpsreorder", "Preordering_algorithm", "auto", mumpsReorder));
            linsolver.registerProp("pardiso", new BooleanProp("pardrreorder", "Row_preordering", true));
            linsolver.registerProp("mumps", new BooleanProp("mumpsrreorder", "Row_preordering", true));
            linsolver.registerProp("pardiso", new BooleanProp("pivotstrategy", "Bunch-Kaufmann", false));
            // This single perturbation instance is registered under PARDISO and again under
            // pivoting 'off', which itself hangs under MUMPS, so it is tied to PARDISO always and
            // to MUMPS when pivoting is off.
            DoubleProp pardisoPertub = new DoubleProp("pivotperturb", "Pivoting_perturbation", 1.0E-8D, new DoubleRange(0.0D));
            linsolver.registerProp("pardiso", pardisoPertub);
            ChoiceProp2 pivoting = new ChoiceProp2("pivotenable", "Use_pivoting", "on", new String[]{"on", "off"}, new String[]{"On", "Off"});
            pivoting.registerProp("off", pardisoPertub);
            // Shared the same way: the threshold, limited to the interval 0 to 1 with default 0.1,
            // belongs to SPOOLES directly and to MUMPS through pivoting 'on'.
            Property pivotThreshold = new DoubleProp("thresh", "Pivot_threshold", 0.1D, new DoubleInterval(0.0D, 1.0D));
            linsolver.registerProp("spooles", pivotThreshold);
            pivoting.registerProp("on", pivotThreshold);
            linsolver.registerProp("mumps", pivoting);
            // One out-of-core choice, off by default, is shared by PARDISO and MUMPS, the two
            // solvers for which getProps reads 'ooc'.
            ChoiceProp2 ooc = new ChoiceProp2("ooc", "Out-of-core", "off", new String[]{"on", "off"}, new String[]{"On", "Off"});
            ooc.registerProp("on", new DoubleProp("oocmemory", "In-core_memory_(MB)", 512.0D, new DoubleRange(0.0D)));
            linsolver.registerProp("pardiso", ooc);
            linsolver.registerProp("mumps", ooc);
            reg.registerProp(linsolver);
            // The message-level property exists only when the JVM system property
            // cs.directsolvermsglvl is set to something other than 'off'; its text becomes the
            // default value, so a non-numeric setting makes Integer.parseInt throw
            // NumberFormatException.
            String msgLevel = System.getProperty("cs.directsolvermsglvl", "off");
            if(!msgLevel.equals("off")) {
                reg.registerProp(new IntegerProp("directsolvermsglvl", "Direct_solver_message", Integer.parseInt(msgLevel), new IntRange(0)));
            }
        }

        @Override
        public void addExtraProps(PropertyRegistry reg, PropFeature feature) {
            // getProps names 'pivotrefines' only when SPOOLES is selected.
            reg.registerProp(new IntegerProp("pivotrefines", "Number_of_iterative_refinements", 0, new IntRange(0)));
        }
    }
}
