/*
 * Configures a fully coupled solver step. On creation it picks the view "time" or "stat" from the
 * parent's type. getProps turns the damping choice into native options on the primary result and
 * adds callback info when plotting or probes need it. It then copies its listed properties and
 * finally hands the same run state to the linear solver operation referenced by "linsolver". That
 * call comes last, so the linear solver writes its settings after this node's own.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverAdaptionUtils;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverRunState;

import java.util.ArrayList;

public class SolverFullyCoupled extends SolverCoupling {
   public SolverFullyCoupled(String name) {
      super(name, new AbstractSolverProps[]{SolverPropertyGroups.GeneralLinearSolver.getInstance(), SolverPropertyGroups.DampingAndTermination.getInstance(), SolverPropertyGroups.ResultsWhileSolving.getInstance()});
   }

   public String getDescription() {
      return "Fully_coupled";
   }

   @Override
   public void addInit(SolverSequence sequence, PropFeature feat) {
      ModelEntity parent = getParent(feat);
      // A parent that is neither time-based nor stationary leaves the view ID unchanged.
      if (SolverOperationID.isEntityOfType(parent, SolverTimeBase.class)) {
         setViewID("time");
      } else if (SolverOperationID.isEntityOfType(parent, SolverStationary.class)) {
         setViewID("stat");
      }

   }

   @Override
   public void getProps(SolverRunState runState) {
      NativePropBuilder sn = runState.getPrimaryResult();
      ArrayList<String> props = new ArrayList<String>();

      props.add("linsolver");
      props.add("ntermconst");
      props.add("ntermauto");

      // "hnlin" is sent as dtech "auto" plus hnlin "on", with initsteph and minsteph renamed to
      // initstep and minstep. "auto" takes nterm from ntermauto, and any other value takes it from
      // ntermconst. Only the first two set jtech to "onevery".
      if (this.feature.getString("dtech").equals("hnlin")) {
         sn.setOption("dtech", "auto");
         sn.setOption("hnlin", "on");
         sn.setDouble("initstep", this.feature.getDouble("initsteph"));
         sn.setDouble("minstep", this.feature.getDouble("minsteph"));
         props.add("dtech");
         props.add("initsteph");
         props.add("minsteph");
         sn.setString("nterm", this.feature.getString("ntermauto"));
         sn.setOption("jtech", "onevery");
         props.add("jtech");
      } else if (this.feature.getString("dtech").equals("auto")) {
         sn.setString("nterm", this.feature.getString("ntermauto"));
         sn.setOption("jtech", "onevery");
         props.add("jtech");
      } else {
         sn.setString("nterm", this.feature.getString("ntermconst"));
      }

      // a callback is needed when probes are to be evaluated while solving
      boolean topCallback = false;
      // && binds tighter than ||. For example, probesel "manual" with an empty probes array yields
      // false, while probesel "all" with at least one active model probe yields true.
      if (this.feature.getString("probesel").equals("all") && this.feature.getModel().probe().getActiveList().size() > 0 || this.feature.getString("probesel").equals("manual") && this.feature.getStringArray("probes").length > 0) {
         topCallback = true;
      }

      if (this.feature.getString("plot").equals("on") || topCallback) {
         SolverAdaptionUtils.addCallbackInfo(this.feature, sn);
      }

      props.add("plot");
      props.add("plotgroup");
      props.add("probes");
      props.add("probesel");
      this.propSet.toProp(sn, props);

      // The referenced feature's operation must be a SolverLinear, or the cast throws
      // ClassCastException.
      SolverFeature swp = (SolverFeature)this.feature.getReference("linsolver");
      SolverLinear ls = (SolverLinear)swp.getOperation();
      ls.getProps(this.sequence, swp, runState);
   }
}
