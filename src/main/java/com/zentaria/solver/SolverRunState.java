/*
 * Mutable holder for one solver run's outcome: two NativeArgs result sets, a label, a detail text,
 * an error and a Solution. Label and detail start empty, while error and solution start null. The
 * copy constructor builds new NativeArgs from the source's result sets but shares the source's
 * error and solution references.
 */
package com.zentaria.solver;

import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.util.exceptions.FlException;

public class SolverRunState
  implements ISolverPropCollector, Cloneable
{
  protected NativeArgs primaryResult;
  protected NativeArgs secondaryResult;
  private String label = "";
  private String detail = "";
  private FlException error = null;
  private Solution solution = null;

  /**
   * Fresh NativeArgs instances, so both result getters return non-null values unless a setter
   * later stores null.
   */
  public SolverRunState() throws FlException { this.primaryResult = new NativeArgs();
    this.secondaryResult = new NativeArgs();
  }

  public SolverRunState(SolverRunState source)
    throws FlException
  {
    // Result sets are rebuilt through the NativeArgs constructor, while error and solution are
    // shared with the source; solution is read directly from the field.
    this.primaryResult = new NativeArgs(source.getPrimaryResult());
    this.secondaryResult = new NativeArgs(source.getSecondaryResult());
    this.label = source.getLabel();
    this.detail = source.getDetail();
    this.error = source.getError();
    this.solution = source.solution;
  }

  public NativeArgs getPrimaryResult() {
    return this.primaryResult;
  }

  public void setPrimaryResult(NativeArgs primaryResult) {
    this.primaryResult = primaryResult;
  }

  public NativeArgs getSecondaryResult() {
    return this.secondaryResult;
  }

  public void setSecondaryResult(NativeArgs secondaryResult) {
    this.secondaryResult = secondaryResult;
  }

  public FlException getError() {
    return this.error;
  }

  public void setError(FlException error) {
    this.error = error;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return this.label;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }

  public String getDetail() {
    return this.detail;
  }

  public Solution getSolution()
  {
    return this.solution;
  }

  public void setSolution(Solution solution) {
    this.solution = solution;
  }
}
