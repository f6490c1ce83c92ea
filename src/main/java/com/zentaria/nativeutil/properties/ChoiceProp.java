package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A string property, optionally with a check giving its choices. Sub-properties registered under
 * a value are active only while the property has that value; one sub-property may hang under
 * several values and under several parents.
 */
public class ChoiceProp extends Property {
    /**
     * Registration order is kept, which fixes the order of getChildren.
     */
    private final Map<String, List<Property>> branches = new LinkedHashMap<String, List<Property>>();

    public ChoiceProp(String name, String description, String defaultValue) {
        this(name, description, defaultValue, (PropCheck) null);
    }

    public ChoiceProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    public ChoiceProp(String name, String description, String defaultValue, String[] values, String[] labels) {
        this(name, description, defaultValue, new ChoiceOptions(values, labels));
    }

    /** Makes child active only while this property's value equals value. */
    public void registerProp(String value, Property child) {
        List<Property> list = this.branches.get(value);
        if (list == null) {
            list = new ArrayList<Property>();
            this.branches.put(value, list);
        }
        // Registering the same child twice under a value has no effect.
        if (!list.contains(child))
            list.add(child);
    }

    /** The sub-properties registered under one value (empty when none). */
    private List<Property> getBranch(String value) {
        List<Property> list = this.branches.get(value);
        // Returns a copy, so callers cannot change the registered branches.
        return list == null ? new ArrayList<Property>() : new ArrayList<Property>(list);
    }

    @Override
    public List<Property> getChildren() {
        List<Property> all = new ArrayList<Property>();
        // A child hung under several values is listed once.
        for (List<Property> list : this.branches.values())
            for (Property p : list)
                if (!all.contains(p))
                    all.add(p);
        return all;
    }

    @Override
    public List<Property> getActiveChildren() {
        // Only the children of the current value are active. A value with no branch gives an empty
        // list.
        return getBranch(getString());
    }

    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        // The value is always written as text.
        target.set(key, str(v));
    }
}
