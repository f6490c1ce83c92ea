/*
 * Configures a Vanka preconditioner whose visible properties depend on whether its parent is a
 * SolverCoarse. A coarse parent gets a termination selector, and any other parent gets an
 * iteration count plus a termination property among the extra properties. The block solver choice
 * registers its tolerance and restart count only under the "gmres" option. addInit switches the
 * view id to "co" under a coarse parent. getPropNames throws when linsolverMode is set.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.DoubleInterval;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DoubleRange;
import com.zentaria.nativeutil.properties.IntRange;
import com.zentaria.nativeutil.properties.IntegerProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;

public class SolverVanka extends SolverPreconditioner {
	
	private static class MainSolverProps extends AbstractSolverProps {
		
		private static MainSolverProps instance = new MainSolverProps();
		
		private MainSolverProps() {
			super("main", "Main");
		}
		
		public static MainSolverProps getInstance() {
			return instance;
		}
		
		@Override
		public void addProps(PropertyRegistry p, PropFeature feat) {

			PropFeature parent = (PropFeature) SolverVanka.getParent(feat);
			// This test mirrors the one in addExtraProps: only a non-coarse parent also gets
			// terminationProperty("iter") as an extra property.
			if (SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
				p.registerProp(SolverProperties.terminationSelector("iter"));
			} else {
				p.registerProp(SolverProperties.iterationsProperty());
			}

			p.registerProp(SolverProperties.variablesArrayProperty("vankavars", feat, false));

			ChoiceProp2 block = new ChoiceProp2("vankasolv", "Block_solver", 
					"direct", new String[]{"direct", "gmres"}, new String[]{"Direct", "GMRES"});
			// Both settings are registered under the "gmres" option only, so they belong to the
			// GMRES block solver and not to "direct".
			block.registerProp("gmres", new DoubleProp("vankatol", "Tolerance", 0.02, 
					new DoubleRange(0.0)));
			block.registerProp("gmres", new IntegerProp("vankarestart", "Number_of_iterations_before_restart", 100, 
					new IntRange(1)));
			p.registerProp(block);

			// The relaxation factor defaults to 0.8 and must lie in the interval from 0.0 to 2.0.
			p.registerProp(new DoubleProp("vankarelax", "Relaxation_factor", 0.8,
					new DoubleInterval(0.0, true, 2.0, true)));
			p.registerProp(new BooleanProp("vankablocked", "Blocked_version", true));
		}
		
		@Override
		public void addExtraProps(PropertyRegistry p, PropFeature feat) {
			p.registerProp(new ChoiceProp("prefun", "Solver", "vanka", 
					new ChoiceOptions(new String[]{"vanka"}, new String[]{"Vanka"})));
			PropFeature parent = (PropFeature) SolverVanka.getParent(feat);
			if (!SolverOperationID.isEntityOfType(parent, SolverCoarse.class)) {
				p.registerProp(SolverProperties.terminationProperty("iter"));
			}
		}
		
	}

	
	public SolverVanka(String name) {
		super(name, new AbstractSolverProps[]{MainSolverProps.getInstance(), 
				SolverPropertyGroups.SecondaryWithFactor.getInstance()});
	}
	
	@Override
	public void addInit(SolverSequence ss, PropFeature feat) {
		if (SolverOperationID.isEntityOfType(getParent(feat), SolverCoarse.class)) {
			setViewID("co");
		}
	}
	
	public String getDescription() {
		return "Vanka";
	}
		
	@Override
	protected ArrayList<String> getPropNames() {
		ArrayList<String> extra = new ArrayList<String>();
		extra.add("cterm");
		// In linsolverMode, "iter" is added but an FlException follows, so the list is never
		// returned; otherwise the list is "cterm" plus "vankavars".
		if (linsolverMode) {
			extra.add("iter");
			throw new FlException("Using_Vanka_as_main_solver_is_not_supported");
		} else {
			extra.add("vankavars");
		}
		return extra;
	}
	
}
