/*
 * Reduces the settings of child linear solver operations to one function entry and one parameter
 * entry in the caller's result, under a prefix chosen by the subclass. getProps gathers the
 * children's output in a separate NativeArgs and copies over only the function name and prepar.
 * After creation, the feature is flagged against removal, deactivation and renaming.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;

public abstract class SolverMultigridAttribute  extends SolverPreconditioner
{
  
  /**
   * @return the prefix of the property names written for this operation
   */
  protected abstract String getSolverPrefix();
  
  public SolverMultigridAttribute(String opName, AbstractSolverProps[] props)
  {
    super(opName, props);
    

  }
  
  
  @Override
  public void getProps(SolverRunState runState)
  {
    // Children write into out, not result, so only the entries chosen below reach result.
    NativeArgs result = runState.getPrimaryResult();
    
    NativeArgs out = new NativeArgs();
    
	 SolverRunState subState = new SolverRunState();
	 
	 subState.setPrimaryResult(out);
    
    for (PropFeature p : feature.feature()) {
		(( SolverLinear)p.getOperation()).getProps(sequence, (SolverFeature)p, subState);
    }

    // linsolver takes precedence when present; otherwise prefun names the function.
    out.fetch("linsolver", false);
    if (out.has("linsolver"))
    {
      result.setFunction(this.getSolverPrefix(), out.getString("linsolver"));
    }
    else
    {
    	out.fetch("prefun", false);
    	result.setFunction(this.getSolverPrefix(), out.getString("prefun"));
    }

    
    out.fetch("prepar", false);
    // The parameters are stored under the prefix followed by "par".
    result.set(this.getSolverPrefix() + "par", out.get("prepar"));

  }
  
  
  @Override
  protected void addPostCreateInit(SolverSequence sol, PropFeature feature)
  {
    // These three flags are added whenever the feature is created.
    feature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
    feature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
    feature.getEntityFlags().add(ModelEntityFlags.NORENAME.getLiteral());
  }

}
