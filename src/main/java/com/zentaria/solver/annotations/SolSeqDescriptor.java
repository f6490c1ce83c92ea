/*
 * Supplies the display text for a feature property that references a solver sequence, by default
 * the property named sol.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;

public class SolSeqDescriptor implements PropAnnotationInfo.TextProvider {

    private PropFeature feature;
    private String refName;

    public SolSeqDescriptor(PropFeature feature) {
        this.refName = "sol";
        this.feature = feature;
    }

    public SolSeqDescriptor(PropFeature feature, String refName) {
        this.feature = feature;
        this.refName = refName;
    }

    public String getText() {
    	// A resolved param-store sequence shows its parameter string, and any other resolved
    	// entity shows its name. An unresolved reference falls back to the property check's
    	// description of the raw stored string.
    	ModelEntity seq = (ModelEntity)this.feature.getReference(this.refName);
    	if (seq != null) {
    		if ((seq instanceof SolverSequence) && SOLSEQ_TYPES.PARAMSTORE.equals(((SolverSequence)seq).getSolType())) {
				return (((SolverSequence)seq).getParamToString());
			} else {
				return seq.name();
			}
    	} else {
    		return this.feature.getOperation().getPropSet().getFromAllProperty(this.refName).getCheck().getDescription(this.feature.getString(this.refName));
    	}        
    }

}
