/*
 * Plug-flow solver node built on the time-dependent solver. It hands SolverTime seven property
 * groups: six shared ones from SolverPropertyGroups and a private volume-stepping group. That
 * group registers the same properties as time stepping through the inherited static
 * registerTimeProps.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.solution.SolverPropertyGroups.AbsoluteTolerance;
import com.zentaria.solver.solution.SolverPropertyGroups.TimeOutput;
import com.zentaria.solver.solution.SolverPropertyGroups.AdvancedSettings;
import com.zentaria.solver.solution.SolverPropertyGroups.LogOutput;
import com.zentaria.solver.solution.SolverPropertyGroups.ResultsWhileSolving;
import com.zentaria.solver.solution.SolverPropertyGroups.TransientGeneral;

public class SolverPlugflow extends SolverTime {

	public SolverPlugflow(String propName) {
		super(propName, new AbstractSolverProps[] {
				TransientGeneral.getInstance(),
				AbsoluteTolerance.getInstance(),
				VolumeSteppingSettings.getInstance(),
				ResultsWhileSolving.getInstance(),
				TimeOutput.getInstance(),
				AdvancedSettings.getInstance(),
				LogOutput.getInstance()
		});
	}

	@Override
	public String getDescription() {
		return "Plugflow_solver";
	}

    /**
     * Single shared instance, created at class load, so addProps reads everything per feature from
     * sfeat.
     */
    private static class VolumeSteppingSettings extends AbstractSolverProps {
    	private static VolumeSteppingSettings instance = new VolumeSteppingSettings();

    	public static VolumeSteppingSettings getInstance() {
    		return instance;
    	}

    	private VolumeSteppingSettings() {
    		super("volumestepping", "Volume_stepping");
    		// The volume-stepping group starts collapsed in the settings.
    		defaultExpanded = false;
    	}

        @Override
        protected void addProps(PropertyRegistry solverProps, PropFeature sfeat) {
        	// Same properties as the time stepping of the time-dependent solver
        	SolverPlugflow.registerTimeProps(solverProps, sfeat);
        }
    }
}
