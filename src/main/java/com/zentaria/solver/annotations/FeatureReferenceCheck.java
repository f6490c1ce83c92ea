/*
 * Validates a reference from a feature to another feature in a given list. It offers the tags of
 * features whose operation id matches one of the supplied ids, or every feature when no ids are
 * given. Resolution looks a tag up in the list. When a referenced feature disappears, handleRemove
 * repoints the property at the first remaining candidate.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.Iterator;

public class FeatureReferenceCheck extends ReferencePropCheck {
	private String[] opIds;
	private String[] dependProps;
	private String   defaultTag;
	private boolean  stopAtSelf = false;	
	
	public FeatureReferenceCheck(PropFeature f, String[] ids, PropFeatureList list) {
		super(f, list);
		this.opIds = ids;
		this.dependProps = null;
		this.defaultTag  = null;
		this.stopAtSelf  = false;
	}
	
	public ModelEntity resolveEntity(String tag) {
		// A null tag with no default tag resolves to null. A null tag while a default tag is set,
		// or a non-null tag with no list to look it up in, ends in the exception below.
		if (resolveEntityList() != null) {
			if (tag != null)
				return (resolveEntityList()).get(tag);
			else if (this.defaultTag == null)
				return null;
		} else {
			if (tag == null)
				return null;
		}
		
		throw new FlException("Invalid_solution");		
	}
	
	public String[] describeValid() {
		return new String[] {"A reference to a solver feature"};
	}
	
	public String[] getAllowedValues() {
		FlStringList list = new FlStringList();
		if (resolveEntityList() != null) {
			PropFeatureList featList = (PropFeatureList) resolveEntityList();
			if (this.opIds != null) {
				for (Iterator<PropFeature> it = featList.iterator(); it.hasNext(); ) {
					PropFeature f = it.next();
					// When stopAtSelf is set, only features placed before the owner in the list
					// are offered.
					if (this.stopAtSelf && f.equals(owner))
						break;
					for (int i = 0; i < this.opIds.length; i++) {
						if (f.getOperationID().equals(this.opIds[i])) {
							list.add(f.tag());
						}				
					}			
				}				
			} else {
				for (Iterator<PropFeature> it = featList.iterator(); it.hasNext(); ) {
					PropFeature f = it.next();
					if (this.stopAtSelf && f.equals(owner))
						break;
					list.add(f.tag());
				}				
			}
		}
		return list.toArray();
	}
	
	public void handleRemove(PropFeature feat, String propName) {
		String[] allowed = getAllowedValues();
		// Falls back to defaultTag when no candidate is left.
		if (allowed.length > 0)
			feat.set(propName, allowed[0]);
		else
			feat.set(propName, this.defaultTag);			
	}
	
	public String[] allowedValuesDependProps() {
		return this.dependProps;
	}	
}
