/*
 * Provides the plain SOR preconditioner operation and the property groups that set up its
 * settings. The default group, GeneralSor, is a shared singleton. Its addProps registers a
 * "prefun" choice first and then calls registerSorProps, which adds the iteration or termination
 * control, a relaxation factor (default 1.0) and a blocked option. addExtraProps adds an error
 * factor and, except under a coarse solver, a termination property. MainSor extends
 * registerSorProps with a "sorvecdof" variables array and is the base for the gauge and vector
 * variants.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverProperties;

import java.util.ArrayList;

public class SolverSOR extends SolverPreconditioner
{
  public SolverSOR(String solverTag)
  {
    // Uses only the shared GeneralSor group, so every operation built this way registers the same
    // property set.
    super(solverTag, new AbstractSolverProps[] { GeneralSor.getInstance() });
  }

  public SolverSOR(String operTag, AbstractSolverProps[] props)
  {
    super(operTag, props);
  }

  @Override
  public void addInit(SolverSequence sequence, PropFeature feat)
  {
    // Under a coarse solver the view switches to "co", which matches the coarse branch taken in
    // registerSorProps.
    if (SolverOperationID.isEntityOfType(getParent(feat), SolverCoarse.class))
      setViewID("co");
  }

  public String getDescription() {
    return "SOR";
  }

  @Override
  protected ArrayList<String> getPropNames()
  {
    ArrayList names = new ArrayList();
    // Outside linear-solver mode the returned list is empty.
    if (this.linsolverMode) {
      names.add("iter");
    }
    return names;
  }

  protected abstract static class MainSor extends SolverSOR.GeneralSor
  {
    protected MainSor()
    {
      // Reaches GeneralSor's private constructor, which is allowed because both classes are nested
      // in SolverSOR.
      super("Main");
    }

    @Override
    protected void registerSorProps(PropertyRegistry props, PropFeature feat) {
      super.registerSorProps(props, feat);
      // Added after the inherited properties, so subclasses get the full GeneralSor set plus
      // "sorvecdof".
      props.registerProp(SolverProperties.variablesArrayProperty("sorvecdof", feat, true));
    }
  }

  public static class GeneralSor extends AbstractSolverProps
  {
    /**
     * Created eagerly with view "General", and getInstance always returns this one object.
     */
    private static GeneralSor instance = new GeneralSor("General");

    private GeneralSor(String viewID) {
      super("sor", viewID);
    }

    public static GeneralSor getInstance() {
      return instance;
    }

    /**
     * Chooses the default by parent type: a pre-smoother gives "sor", a post-smoother gives
     * "soru", and any other parent gives "ssor".
     */
    protected String getPrefunName(PropFeature prop) {
      ModelEntity p = SolverSOR.getParent(prop);
      if (SolverOperationID.isEntityOfType(p, SolverPreSmoother.class))
        return "sor";
      if (SolverOperationID.isEntityOfType(p, SolverPostSmoother.class)) {
        return "soru";
      }
      return "ssor";
    }

    protected void registerSorProps(PropertyRegistry props, PropFeature feat) {
      // A coarse parent gets a termination selector on "iter" instead of a fixed iterations
      // property.
      if (SolverOperationID.isEntityOfType(SolverSOR.getParent(feat), SolverCoarse.class))
        props.registerProp(SolverProperties.terminationSelector("iter"));
      else {
        props.registerProp(SolverProperties.iterationsProperty());
      }

      props.registerProp(SolverProperties.relaxationFactorProperty(1.0D));
      props.registerProp(SolverProperties.blockedSorProperty());
    }

    @Override
    public void addProps(PropertyRegistry props, PropFeature prop) {
      // The option codes cover every value getPrefunName can return, so the default is always one
      // of the choices.
      ChoiceProp prefun = new ChoiceProp("prefun", "Solver", getPrefunName(prop), new ChoiceOptions(new String[] { "ssor", "sor", "soru" }, new String[] { "SSOR", "SOR", "SORU" }));

      props.registerProp(prefun);

      registerSorProps(props, prop);
    }

    @Override
    public void addExtraProps(PropertyRegistry props, PropFeature prop) {
      props.registerProp(SolverProperties.errorFactorProperty(1.0D));
      // Coarse parents already got their termination selector in registerSorProps, so they are
      // skipped here.
      if (!SolverOperationID.isEntityOfType(SolverSOR.getParent(prop), SolverCoarse.class))
        props.registerProp(SolverProperties.terminationProperty("iter"));
    }
  }
}
