package com.zentaria.model.operations;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/** Check for a list of references; the default is no entity. */
public class ReferenceArrayPropCheck extends ReferencePropCheck {

    public ReferenceArrayPropCheck(PropFeature owner, ModelEntityList<?> entityList) {
        super(owner, entityList);
    }

    /** The entities of the tags, in tag order; unknown tags are left out. */
    public List<ModelEntity> resolveEntities(String[] tags) {
        List<ModelEntity> res = new ArrayList<ModelEntity>();
        if (tags != null)
            for (String tag : tags) {
                EObject e = resolveEntity(tag);
                if (e instanceof ModelEntity)
                    res.add((ModelEntity) e);
            }
        return res;
    }

    @Override
    public Object getDefaultValue() {
        return new String[0];
    }

    /** After an entity is removed, the value keeps the tags that are still allowed. */
    @Override
    public void handleRemove(PropFeature feature, String propName) {
        String[] allowed = getAllowedValues();
        List<String> kept = new ArrayList<String>();
        for (String tag : feature.getStringArray(propName))
            if (contains(allowed, tag))
                kept.add(tag);
        feature.set(propName, kept.toArray(new String[0]));
    }

    @Override
    public void resetToDefault(PropFeature feature, String propName) {
        Object d = getDefaultValue();
        feature.set(propName, d instanceof String[] ? (String[]) d : new String[0]);
    }
}
