/*
 * Provides a gauge variant of the SOR preconditioner built from GaugeSor and the shared Secondary
 * group. GaugeSor reuses MainSor's registerSorProps and addExtraProps. It replaces only the
 * "prefun" choice, which uses gauge codes picked by the same parent-type rules as GeneralSor. In
 * linear-solver mode getPropNames throws, so this operation works only as a sub-solver.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;

public class SolverSORGauge extends SolverSOR
{
  public SolverSORGauge(String tag)
  {
    super(tag, new AbstractSolverProps[] { GaugeSor.getInstance(), SolverPropertyGroups.Secondary.getInstance() });
  }

  @Override
  public String getDescription()
  {
    return "SOR_gauge";
  }

  @Override
  protected ArrayList<String> getPropNames() {
    ArrayList names = new ArrayList();

    names.add("cterm");
    if (this.linsolverMode) {
      names.add("iter");
      // Linear-solver mode is rejected with an FlException, so a list is returned only outside
      // that mode.
      throw new FlException("Using_SOR_gauge_as_main_solver_is_not_supported");
    }
    names.add("sorvecdof");
    return names;
  }

  public static class GaugeSor extends SolverSOR.MainSor
  {
    /**
     * Built eagerly; its implicit constructor runs MainSor with view "Main".
     */
    private static GaugeSor instance = new GaugeSor();

    private GaugeSor() {
    }

    public static GaugeSor getInstance() {
      return instance;
    }

    @Override
    protected String getPrefunName(PropFeature prop) {
      // For example, a post-smoother parent gives "sorugauge", and any parent that is neither a
      // pre-smoother nor a post-smoother gives "ssorgauge".
      ModelEntity p = SolverSORGauge.getParent(prop);
      if (SolverOperationID.isEntityOfType(p, SolverPreSmoother.class))
        return "sorgauge";
      if (SolverOperationID.isEntityOfType(p, SolverPostSmoother.class)) {
        return "sorugauge";
      }
      return "ssorgauge";
    }

    @Override
    public void addProps(PropertyRegistry props, PropFeature feat)
    {
      ChoiceProp prefun = new ChoiceProp("prefun", "Solver", getPrefunName(feat), new ChoiceOptions(new String[] { "ssorgauge", "sorgauge", "sorugauge" }, new String[] { "SSOR_gauge", "SOR_gauge", "SORU_gauge" }));
      props.registerProp(prefun);

      // Registers the iteration or termination control, the relaxation and blocked options, and
      // "sorvecdof" after the gauge "prefun". GeneralSor.addProps is not called, so "prefun" is
      // registered only once.
      registerSorProps(props, feat);
    }
  }
}
