package com.zentaria.model.internal;

/** Plot groups of the results, or the plots of a plot group. */
public class ResultFeatureList extends PropFeatureList {

    /** The plot group (or plot) with the tag, or null. */
    @Override
    public ResultFeature get(String tag) {
        return (ResultFeature)super.get(tag);
    }

    @Override
    protected PropFeature newEntity(String tag, String type) {
        ResultFeature f = new ResultFeature();
        // Adopted before init, because bind looks up the model for the data-set check.
        adopt(f);
        PrimitiveModelEntity parent = getContainer();
        // A top-level group gets parent dimension 0, while a plot takes its group's dimension.
        f.init(type, parent instanceof ResultFeature ? ((ResultFeature)parent).getSDim() : 0);
        return f;
    }
}
