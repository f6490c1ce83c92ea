/*
 * Maps a solver feature's reference property to the native solution of the solver sequence it
 * points at, or to null when the property reads "zero".
 */
package com.zentaria.solver.solution;

import com.zentaria.core.props.SolutionSource;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverSequence;

public class InitialSolutionSource extends SolutionSource {

   public InitialSolutionSource(PropFeature parent, String name)
   {
      super(parent, name);
   }

   protected SolutionNative getSolutionNative() {
      SolutionNative initialSol = null;
      if(!feature.getString(this.propName).equals("zero")) {
         // When the companion "<prop>use" reads "current", the sequence comes from the main
         // property's reference; for any other value, the companion's own reference is used.
         if(feature.getString(this.propName + "use").equals("current")) {
            initialSol = ((SolverSequence)feature.getReference(this.propName)).getSolutionnative();
         } else {
            initialSol = ((SolverSequence)feature.getReference(this.propName + "use")).getSolutionnative();
         }
      }

      return initialSol;
   }

   public boolean isSupported() {
      return true;
   }

}
