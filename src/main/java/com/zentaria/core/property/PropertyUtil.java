package com.zentaria.core.property;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.Property;

import org.eclipse.emf.ecore.EObject;

import java.util.List;

/** Sets and copies feature values whatever form they come in. */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * Sets the property of the feature to value: a String, a Boolean (on/off), a number, a String[]
     * (or a one-row String[][] as property events carry arrays), a referenced model entity (its
     * tag) or a list of entities (their tags).
     */
    public static void setValue(PropFeature feature, Property property, Object value) {
        String name = property.getName();
        // Only the first row is used. An empty String[][] sets an empty array.
        if (value instanceof String[][]) {
            String[][] rows = (String[][]) value;
            feature.set(name, rows.length > 0 ? rows[0] : new String[0]);
        } else if (value instanceof String[]) {
            feature.set(name, (String[]) value);
        } else if (value instanceof Boolean) {
            feature.set(name, ((Boolean) value).booleanValue());
        } else if (value instanceof Integer) {
            feature.set(name, ((Integer) value).intValue());
        } else if (value instanceof Number) {
            feature.set(name, ((Number) value).doubleValue());
        } else if (value instanceof double[]) {
            feature.set(name, (double[]) value);
        } else if (value instanceof EObject) {
            feature.set(name, tagOf(value));
        } else if (value instanceof List) {
            // An empty list sets an empty array, and a null element gives a null tag.
            List<?> list = (List<?>) value;
            String[] tags = new String[list.size()];
            for (int i = 0; i < tags.length; i++)
                tags[i] = tagOf(list.get(i));
            feature.set(name, tags);
        } else {
            // Anything else is stored as its string. The cast makes null go to the String
            // overload.
            feature.set(name, value == null ? (String) null : value.toString());
        }
    }

    /** Copies the value of the property name from source to target. */
    public static void copyValue(PropFeature target, PropFeature source, String name) {
        Property from = source.getOperation().getPropSet().getFromAllProperty(name);
        Property to = target.getOperation().getPropSet().getFromAllProperty(name);
        // Nothing is copied when either feature lacks the property.
        if (from == null || to == null)
            return;
        // The value is converted for the target's property in the same way as setValue.
        setValue(target, to, from.getValue());
    }

    private static String tagOf(Object o) {
        if (o instanceof com.zentaria.model.internal.PrimitiveModelEntity)
            return ((com.zentaria.model.internal.PrimitiveModelEntity) o).getTag();
        return o == null ? null : o.toString();
    }
}
