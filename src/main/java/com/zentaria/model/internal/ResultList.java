/*
 * Holds a model's results as four child lists, each created, added as a child and tagged
 * ("feature", "dataset", "numerical", "table") while the fields initialize, so they exist from
 * construction; the accessors return those same list objects.
 */
package com.zentaria.model.internal;

/** The results of a model: plot groups, data sets, derived values and tables. */
public class ResultList extends ModelEntity {
    /**
     * Field initializers run in declaration order, so the children are added in this order.
     */
    private final ResultFeatureList plotGroups = list(new ResultFeatureList(), "feature");
    private final DatasetFeatureList datasets = list(new DatasetFeatureList(), "dataset");
    private final NumericalFeatureList numericals = list(new NumericalFeatureList(), "numerical");
    private final TableFeatureList tables = list(new TableFeatureList(), "table");
    private boolean autoStyleUpdates = true;

    /**
     * Returns the list it was given, so each field keeps the child it registered.
     */
    private <L extends ModelEntityList<?>> L list(L l, String tag) {
        addChild(l);
        l.setTag(tag);
        return l;
    }

    /** The plot groups. */
    public ResultFeatureList getFeature() {
        return plotGroups;
    }

    public DatasetFeatureList dataset() {
        return datasets;
    }

    public NumericalFeatureList numerical() {
        return numericals;
    }

    public TableFeatureList table() {
        return tables;
    }

    public TableFeature table(String tag) {
        return tables.get(tag);
    }

    public void setAutoStyleUpdates(boolean on) {
        autoStyleUpdates = on;
    }
}
