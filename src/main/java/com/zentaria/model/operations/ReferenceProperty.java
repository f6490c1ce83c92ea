package com.zentaria.model.operations;

import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.Property;

/**
 * A reference to a model entity by tag. Until a value is set, the value is the check's current
 * default (for example the first allowed entity).
 */
public class ReferenceProperty extends Property {

    public ReferenceProperty(String name, String description, ReferencePropCheck check) {
        // Starts with no stored value, so current() falls back to the check's default.
        super(name, description, null, check);
    }

    @Override
    protected Object current() {
        Object v = super.current();
        // The default is asked of the check on every read, not stored.
        return v != null ? v : getCheck().getDefaultValue();
    }

    @Override
    public Object getDefaultValue() {
        return getCheck().getDefaultValue();
    }

    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        // An array is written as one blank-separated string, so [a, b] gives "a b".
        String s = v instanceof String[] ? String.join(" ", (String[]) v) : v == null ? null : v.toString();
        target.set(key, s);
    }
}
