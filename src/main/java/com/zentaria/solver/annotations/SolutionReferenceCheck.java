/*
 * Validates a property that references a solution sequence in a solver sequence list, filtering
 * candidates by excluded analysis types and excluded sequence types. When a dependency property
 * names another sequence, the candidates instead come from that sequence's solution features
 * placed before the owner. In that case resolveEntity can also map a feature tag of that sequence
 * to the solution it points at. resetToDefault and handleRemove decide what happens when the
 * target vanishes: the property takes the first candidate or the default solution, or the owning
 * feature is removed.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.automodeling.SolverOperationNames;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.SOLSEQ_TYPES;
import com.zentaria.model.internal.SolutionNative;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.SolverSequenceList;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.EMap;

public class SolutionReferenceCheck extends ReferencePropCheck {
	
	private String                          defaultSolution;
	private boolean                         useFirstAllowed;
	private boolean                         removeFeatureOnRemove;
	/**
	 * Analysis-type values whose solutions isSequenceAllowed rejects.
	 */
	private int[]                           excludedAnalysisTypes;
	private String[]                        dependProps;
	/**
	 * Sequence types that are rejected, not required: a sequence whose type appears here is not
	 * allowed.
	 */
	private SOLSEQ_TYPES[]                  solSeqTypes;
	
	
	public SolutionReferenceCheck(PropFeature f, SolverSequenceList sequenceList, String defaultSolution, SOLSEQ_TYPES[] solSeqTypes) {
		super(f, sequenceList);	
		this.defaultSolution       = null;
		this.useFirstAllowed       = false;
		this.removeFeatureOnRemove = false;
		this.excludedAnalysisTypes = null;
		this.dependProps           = null;
		this.defaultSolution	   = defaultSolution;
		this.solSeqTypes		   = solSeqTypes;
	}
	
	public SolutionReferenceCheck(PropFeature f, SolverSequenceList sequenceList, String defaultSolution, int[] excludedAnalysisTypes, SOLSEQ_TYPES[] solSeqTypes) {
		super(f, sequenceList);	
		this.defaultSolution       = null;
		this.useFirstAllowed       = false;
		this.removeFeatureOnRemove = false;
		this.excludedAnalysisTypes = null;
		this.dependProps           = null;
		this.defaultSolution	   = defaultSolution;
		this.excludedAnalysisTypes = excludedAnalysisTypes;
		this.solSeqTypes           = solSeqTypes;
	}
	
	/**
	 * Builds on the four-argument form, so the excluded analysis types stay null here.
	 */
	public SolutionReferenceCheck(PropFeature f, SolverSequenceList sequenceList, String defaultSolution, boolean useFirst, boolean removeFeatureOnRemove, SOLSEQ_TYPES[] solSeqTypes) {
		this(f, sequenceList, defaultSolution, solSeqTypes);
		this.useFirstAllowed = useFirst;
		this.removeFeatureOnRemove = removeFeatureOnRemove;
	}
	
	/**
	 * Only this form sets dependProps, and only its first entry is ever read.
	 */
	public SolutionReferenceCheck(PropFeature f, SolverSequenceList sequenceList, String defaultSolution, int[] analysisTypes, String[] dependsOn, SOLSEQ_TYPES[] solSeqTypes) {
		this(f, sequenceList, defaultSolution, analysisTypes, solSeqTypes);
		this.dependProps = dependsOn;
	}
	
	public ModelEntity resolveEntity(String tag) {
		boolean valid = false;
		if (tag != null) {
			// Dependency mode applies only when the first dependency property holds a referenced
			// sequence rather than zero or none.
			if (dependProps != null && dependProps[0] != null && 
					!owner.getString(dependProps[0]).equals("zero") &&  
					!owner.getString(dependProps[0]).equals("none") &&
					owner.getReference(dependProps[0]) != null) {
				
				valid = false;
				String[] solutions = ((SolverSequenceList)resolveEntityList()).tags();
				for (int i = 0; i < solutions.length; i++) {
					if (solutions[i].equals(tag)) {
						valid = true;
						break;
					}
				}
				// A tag that is not a solution in this list is treated as a feature tag in the
				// dependency sequence. For example, tag sol2 naming a feature whose sol is seq1
				// resolves to seq1, while a feature whose sol is none resolves to null.
				if (!valid) {
					SolverSequence dep = (SolverSequence)owner.getReference(dependProps[0]);
					if (dep.feature(tag).getString("sol").equals("none"))
						return null;
					else {
						tag = dep.feature(tag).getString("sol");
					}
				}
			}			
		} else {
			return null;
		}
		
		return (resolveEntityList()).get(tag);		
	}
	
	public String[] describeValid() {
		return new String[] {"A reference to a solution"};
	}
	
	public String[] getAllowedValues() {
		FlStringList allowed = new FlStringList();
		
		EMap<String, SolverSequence> seqs = ((SolverSequenceList)resolveEntityList()).getSolseqs();
		if (dependProps != null && dependProps[0] != null && !owner.getString(dependProps[0]).equals("zero") && !owner.getString(dependProps[0]).equals("none") &&
			owner.getReference(dependProps[0]) != null) {
				
			SolverSequence dep = (SolverSequence)owner.getReference(dependProps[0]);
			for (Iterator<PropFeature> it = dep.feature().iterator(); it.hasNext(); ) {
				PropFeature pf = it.next();
				// The walk stops at the owner, so only solution features ahead of it in the
				// dependency sequence contribute.
				if (pf.equals(owner))
					break;
				if (pf.getOperationID().equals(SolverOperationNames.Names.SOLUTION.getPrimaryName())) {
					// If reading a feature's sol value or reference throws FlException, that
					// feature is simply skipped.
					try{
						if (pf.getString("sol").equals("none"))
							continue;
						SolverSequence s = (SolverSequence)pf.getReference("sol");
						if (isSequenceAllowed(s) && seqs.containsValue(s))
							allowed.add(s.tag());
					} catch (FlException dontcare) {}
				}
			}
		} else {
			// Without a dependency, every sequence in the list that passes isSequenceAllowed is
			// offered, in list order.
			for (int i = 0; i < seqs.size(); i++) {
				if (isSequenceAllowed(seqs.get(i).getValue()))
					allowed.add(seqs.get(i).getValue().tag());
			}	
		}
		return allowed.toArray();
	}
	
	private boolean isSequenceAllowed(SolverSequence s) {
		boolean res = true;
		SolutionNative n = s.getSolutionnative();
		// Only sequences with native solution data are screened by analysis type; the others skip
		// this test.
		if (n != null && excludedAnalysisTypes != null && excludedAnalysisTypes.length > 0) {
			int atype = n.getAnalysisType().getValue();
			for (int i = 0; i < excludedAnalysisTypes.length; i++) {
				if (excludedAnalysisTypes[i] == atype) {
					res = false;
					break;
				}					
			}			
		}
		// With solSeqTypes set to {PARAMSTORE}, for example, a param-store sequence is rejected
		// even if its analysis type passes.
		if (solSeqTypes != null && solSeqTypes.length > 0) {		
    		SOLSEQ_TYPES t = s.getSolType();
    		for (int i = 0; i < solSeqTypes.length; i++) {
    			if (solSeqTypes[i].equals(t)) {
    				res = false;
    			}					
    		}	
		}
		return res;		
	}
	
	public void resetToDefault(PropFeature feat, String propName) {
		if (useFirstAllowed) {
			String[] allowed = getAllowedValues();
			if (allowed != null && allowed.length > 0)
				feat.set(propName, allowed[0]);
			else
				feat.set(propName, this.defaultSolution);
		} else {
			feat.set(propName, this.defaultSolution);
		}
	}

	public void handleRemove(PropFeature feat, String propName) {
		// Either deletes the owning feature from its containing list or reverts the property to
		// the default solution.
		if (removeFeatureOnRemove)
			((PropFeatureList)feat.getContainer()).remove(feat.tag());
		else
			feat.set(propName, this.defaultSolution);
	}
	
	public String[] allowedValuesDependProps() {
		return dependProps;
	}
	
	@Override
	public String[] getDescriptions() {
		String[] solutionList = getAllowedValues();
		ModelEntityList entities = resolveEntityList();
		if ( entities != null ) {
			for ( int i=0; i<solutionList.length; i++ ) {
				ModelEntity e = null;
				try {
					// Lookup failures are swallowed, so one bad tag loses only its display text
					// rather than the whole list.
					e = entities.get(solutionList[i]);
				} catch( FlException e2 ) {
					// Do nothing
				}
				
				// Each entry gets a '#' prefix. Param-store sequences show their parameter string,
				// other entities their display string, and unresolved tags stay as they are.
				if ( e != null ) {
					if ((e instanceof SolverSequence) && SOLSEQ_TYPES.PARAMSTORE.equals(((SolverSequence)e).getSolType())) {
						solutionList[i] = "#"+((SolverSequence)e).getParamToString(); 
					} else {
						solutionList[i] = "#"+e.getDisplayString();
					}
				} else {
					solutionList[i] = "#"+solutionList[i];
				}
			}
		} else {
			for ( int i=0; i<solutionList.length; i++ ) {
				solutionList[i] = "#"+solutionList[i];
			}				
		}
	
		return solutionList;
	}
		
}
