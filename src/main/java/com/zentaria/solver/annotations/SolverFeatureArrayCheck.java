/*
 * Validates an array property of solver feature tags, offering the features of the bound list
 * whose operation id matches one of the given ids. Tags resolve by direct lookup in the list, and
 * the default selection is either every candidate or nothing, depending on useAllByDefault.
 */
package com.zentaria.solver.annotations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.operations.ReferenceArrayPropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.classes.FlStringList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*References an array of solver features whose operation id is one of the given ids*/
public class SolverFeatureArrayCheck extends ReferenceArrayPropCheck {
	private String[] opIds;
	private boolean	 useAllByDefault;
	
	public SolverFeatureArrayCheck(PropFeature f, String[] ids, SolverFeatureList list, boolean useAllByDefault) {
		super(f, list);
		this.opIds 		    = ids;
		this.useAllByDefault= useAllByDefault;
	}
	
	@Override
	public List<ModelEntity> resolveEntities(String[] tags) {
		List<ModelEntity> res = new ArrayList<ModelEntity>();
		// Each tag is looked up in order, so the result lines up index by index with the input
		// tags.
		for (int i = 0; i < tags.length; i++) {			
			res.add((resolveEntityList()).get(tags[i]));
		}		
		return res;
	}
	
	@Override
	public String[] describeValid() {	
		return new String[] {"A reference to a solver feature array."};
	}
	
	@Override
	public String[] getDefaultValue() {
		if (this.useAllByDefault)
			return getAllowedValues();
		return new String[]{};
	}

	@Override
	public String[] getAllowedValues() {
		FlStringList list = new FlStringList();
		for (Iterator<PropFeature> it = ((SolverFeatureList)resolveEntityList()).iterator(); it.hasNext(); ) {
			PropFeature f = it.next();
			// opIds must be non-null here, since it is read without a check. A feature is added
			// once for each id it matches.
			for (int i = 0; i < this.opIds.length; i++) {
				if (f.getOperationID().equals(this.opIds[i])) {
					list.add(f.tag());
				}				
			}			
		}		
		return list.toArray();
	}
	
	@Override
	public List<ModelEntity> getAllowedEntities() {
		return null;
	}
	
	/**
	 * Rebinds the property to the given entity list through the inherited changeEntityList.
	 */
	public void applyEntityList(ModelEntityList oldRefEntityList, Property property) {
    	changeEntityList(property, oldRefEntityList);
	}
}
