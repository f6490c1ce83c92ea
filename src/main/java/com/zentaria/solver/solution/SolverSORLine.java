/*
 * Provides the line SOR preconditioner through two groups. LineSor sets up the main settings.
 * DampedLineSor adds the Secondary properties plus a relaxation factor defaulting to 0.7. LineSor
 * builds a tree of choices: "linealgorithm" selects mesh or matrix, and each option carries its
 * own sub-properties. The matrix branch nests "linemethodmatrix", whose "coupled" option carries
 * the line variable. A single-option "prefun" fixed to "sorline" is registered in addExtraProps.
 * Use as the main linear solver is rejected in getPropNames.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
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

public class SolverSORLine extends SolverPreconditioner
{
  public SolverSORLine(String solverID)
  {
    // The main group comes first and the damped secondary group second.
    super(solverID, new AbstractSolverProps[] { LineSor.getInstance(), DampedLineSor.getInstance() });
  }

  public String getDescription() {
    return "SOR_line";
  }

  @Override
  public void addInit(SolverSequence sequence, PropFeature feat)
  {
    // Coarse parents use the "co" view, matching the coarse branch in LineSor.addProps.
    if (SolverOperationID.isEntityOfType(getParent(feat), SolverCoarse.class))
      setViewID("co");
  }

  @Override
  protected ArrayList<String> getPropNames()
  {
    ArrayList names = new ArrayList();
    names.add("cterm");
    names.add("linevar");
    names.add("linemethod");
    names.add("linemethodmatrix");

    // Linear-solver mode throws an FlException, so the list is returned only in sub-solver use.
    if (this.linsolverMode) {
      names.add("iter");
      throw new FlException("Using_SORLine_as_main_solver_is_not_supported");
    }
    return names;
  }

  private static class DampedLineSor extends SolverPropertyGroups.Secondary
  {
    private static DampedLineSor instance = new DampedLineSor();

    public static DampedLineSor getInstance() {
      return instance;
    }

    @Override
    public void addProps(PropertyRegistry props, PropFeature feat) {
      // Registers the Secondary properties first and then a relaxation factor of 0.7, which is
      // lower than the 1.0 used by GeneralSor.
      addSecondaryProps(props, feat);
      props.registerProp(SolverProperties.relaxationFactorProperty(0.7D));
    }
  }

  private static class LineSor extends AbstractSolverProps
  {
    private static LineSor instance = new LineSor();

    private LineSor() {
      super("main", "Main");
    }

    public static LineSor getInstance() {
      return instance;
    }

    @Override
    public void addProps(PropertyRegistry reg, PropFeature feat) {
      // A coarse parent gets a termination selector on "iter"; other parents get a plain
      // iterations property.
      if (SolverOperationID.isEntityOfType(SolverSORLine.getParent(feat), SolverCoarse.class))
        reg.registerProp(SolverProperties.terminationSelector("iter"));
      else {
        reg.registerProp(SolverProperties.iterationsProperty());
      }

      // The line relaxation factor defaults to 0.5 within a 0.0 to 2.0 range.
      reg.registerProp(new DoubleProp("linerelax", "Relaxation_factor", 0.5D, new DoubleRange(0.0D, true, 2.0D, true)));

      // Sub-properties are attached to an option value through registerProp(value, prop); "mesh"
      // is the default.
      ChoiceProp2 algorithmGrid = new ChoiceProp2("linealgorithm", "Line_based_on", "mesh", new String[] { "mesh", "matrix" }, new String[] { "Mesh", "Matrix" });

      ChoiceOptions options = new ChoiceOptions(new String[] { "uncoupled", "coupled" }, new String[] { "Uncoupled", "Coupled" });

      // The mesh option carries only "linemethod", which defaults to "coupled".
      algorithmGrid.registerProp("mesh", new ChoiceProp("linemethod", "Multivariable_method", "coupled", options));

      ChoiceProp2 algorithmMatrix = new ChoiceProp2("linemethodmatrix", "Multivariable_method", "uncoupled", new String[] { "uncoupled", "coupled" }, new String[] { "Uncoupled", "Coupled" });

      // "linevar" hangs off the "coupled" option of the matrix method, which itself defaults to
      // "uncoupled".
      algorithmMatrix.registerProp("coupled", SolverProperties.variablesProperty("linevar", "Line_variable", feat));

      algorithmGrid.registerProp("matrix", algorithmMatrix);

      // "matrix" receives a second sub-property here, so that option carries both the method
      // choice and "maxline" (default 20).
      algorithmGrid.registerProp("matrix", new IntegerProp("maxline", "Maximum_line_length", 20, new IntRange(-1)));

      reg.registerProp(algorithmGrid);

      reg.registerProp(new BooleanProp("lineblocked", "Blocked_version", true));
    }

    @Override
    public void addExtraProps(PropertyRegistry reg, PropFeature feat)
    {
      // Has exactly one option, so the solver function is always "sorline".
      reg.registerProp(new ChoiceProp("prefun", "Solver", "sorline", new ChoiceOptions(new String[] { "sorline" }, new String[] { "SOR_line" })));

      // Coarse parents already got their termination selector in addProps.
      if (!SolverOperationID.isEntityOfType(SolverSORLine.getParent(feat), SolverCoarse.class))
        reg.registerProp(SolverProperties.terminationProperty("iter"));
    }
  }
}
