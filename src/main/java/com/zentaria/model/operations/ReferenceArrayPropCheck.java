package com.zentaria.model.operations;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;

import java.util.ArrayList;
import java.util.List;

/** Check for a list of references; the default is no entity. */
public class ReferenceArrayPropCheck extends ReferencePropCheck {

    public ReferenceArrayPropCheck(PropFeature owner, ModelEntityList<?> entityList) {
        super(owner, entityList);
    }

    @Override
    public Object getDefaultValue() {
        // A new empty array on every call, so callers never share it.
        return new String[0];
    }

    /** After an entity is removed, the value keeps the tags that are still allowed. */
    @Override
    public void handleRemove(PropFeature feature, String propName) {
        String[] allowed = getAllowedValues();
        List<String> kept = new ArrayList<String>();
        // Remaining tags keep their order, so [a, b, c] with b no longer allowed gives [a, c].
        for (String tag : feature.getStringArray(propName))
            if (contains(allowed, tag))
                kept.add(tag);
        feature.set(propName, kept.toArray(new String[0]));
    }

    @Override
    public void resetToDefault(PropFeature feature, String propName) {
        Object d = getDefaultValue();
        // A default that is not a String[] falls back to an empty list.
        feature.set(propName, d instanceof String[] ? (String[]) d : new String[0]);
    }
}
