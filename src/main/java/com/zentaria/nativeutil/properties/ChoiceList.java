package com.zentaria.nativeutil.properties;

/**
 * Choices that can change later: the values and labels are read from the properties
 * propName + "val" and propName + "descr" of the registry when those hold entries, and are the
 * given ones otherwise. The constructor registers those two properties (starting at the given
 * values and labels) when the registry does not hold them yet.
 */
public class ChoiceList extends ChoiceOptions {
    private final PropertyRegistry registry;
    private final String propName;

    public ChoiceList(PropertyRegistry registry, String propName, String[] values, String[] labels) {
        super(values, labels);
        this.registry = registry;
        this.propName = propName;
        // Only the "val" property is looked up. When it exists, "descr" is not registered here,
        // even if it is missing.
        if (registry != null && registry.getFromAllProperty(propName + "val") == null) {
            registry.registerProp(new StringArrayProp(propName + "val", "Allowed_values", values));
            registry.registerProp(new StringArrayProp(propName + "descr", "Value_descriptions", labels));
        }
    }

    private String[] stored(String suffix) {
        Property p = this.registry == null ? null : this.registry.getFromAllProperty(this.propName + suffix);
        if (p == null)
            return null;
        String[] v = p.getStringArray();
        // An empty stored list falls back to the values and labels given to the constructor.
        return v.length > 0 ? v : null;
    }

    @Override
    public String[] getAllowedValues() {
        String[] v = stored("val");
        return v != null ? v : super.getAllowedValues();
    }

    @Override
    public String[] getDescriptions() {
        // The labels follow the stored values, so the two always have the same length.
        String[] v = stored("val");
        if (v == null)
            return super.getDescriptions();
        String[] d = stored("descr");
        String[] res = new String[v.length];
        for (int i = 0; i < v.length; i++)
            res[i] = d != null && i < d.length ? d[i] : "#" + v[i];
        return res;
    }
}
