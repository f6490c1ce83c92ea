package com.zentaria.core.results;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Check for the "data" of a result feature: a data set, or one of the choices ("none", "parent"). */
public class DatasetReferenceCheck extends ReferencePropCheck {
    private final String[] choices;

    public DatasetReferenceCheck(PropFeature owner, ModelEntityList<?> datasets, String... choices) {
        super(owner, datasets);
        // Copied, so the caller's array cannot change the choices later.
        this.choices = choices.clone();
    }

    @Override
    public String[] getAllowedValues() {
        // The fixed choices come before the data set tags, for example none, parent, dset1.
        List<String> l = new ArrayList<String>(Arrays.asList(choices));
        l.addAll(Arrays.asList(super.getAllowedValues()));
        return l.toArray(new String[0]);
    }
}
