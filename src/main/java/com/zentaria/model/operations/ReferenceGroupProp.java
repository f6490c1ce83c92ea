package com.zentaria.model.operations;

import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.GroupProp;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings given per referenced entity. The group's own value is the list of entity tags. Each
 * registered property (and each property in its branches) becomes a member holding per-entity
 * values as a flat String[] of pairs [tag, value, tag, value, ...] under the property's name; the
 * registered property is the template whose check validates each value.
 */
public class ReferenceGroupProp extends GroupProp {
    private final List<Property> members = new ArrayList<Property>();

    public ReferenceGroupProp(String name, String description, ReferencePropCheck check) {
        // The group's own value starts as an empty tag list.
        super(name, description, new String[0], check);
    }

    public void registerProp(Property template) {
        // Registering the same template twice adds it only once; its children follow it
        // recursively.
        addMember(template);
    }

    private void addMember(Property template) {
        // Templates are compared by identity, not by name, so two templates with one name give two
        // members.
        for (Property m : this.members)
            if (((EntityValues) m).template == template)
                return;
        this.members.add(new EntityValues(template));
        // Children come after their parent, depth first, and each is added only once.
        for (Property child : template.getChildren())
            addMember(child);
    }

    @Override
    protected Object convert(Object v) {
        return EntityValues.toArray(v);
    }

    @Override
    public List<Property> getChildren() {
        // Returns a copy, so callers cannot change the member list.
        return new ArrayList<Property>(this.members);
    }

    @Override
    public List<Property> getActiveChildren() {
        // Every member counts as active.
        return getChildren();
    }

    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        target.set(key, EntityValues.toArray(v));
    }

    /** The per-entity values of one template property. */
    private static final class EntityValues extends Property {
        private final Property template;

        EntityValues(Property template) {
            // The member takes the template's name and description but holds pairs, and the
            // template's check is wrapped in PairCheck.
            super(template.getName(), template.getDescription(), new String[0], new PairCheck(template.getCheck()));
            this.template = template;
        }

        @Override
        protected Object convert(Object v) {
            return toArray(v);
        }

        @Override
        protected void write(NativePropBuilder target, String key, Object v) {
            target.set(key, toArray(v));
        }

        static String[] toArray(Object v) {
            if (v == null)
                return new String[0];
            if (v instanceof String[])
                return ((String[]) v).clone();
            String s = v.toString().trim();
            // For example, "d1 1.5 d2 2" gives [d1, 1.5, d2, 2].
            return s.isEmpty() ? new String[0] : s.split("\\s+");
        }
    }

    /** Even length; every second entry passes the template's check. */
    private static final class PairCheck extends PropCheck {
        private final PropCheck valueCheck;

        PairCheck(PropCheck valueCheck) {
            this.valueCheck = valueCheck;
        }

        @Override
        public boolean isValid(String value) {
            // The string is split on whitespace first, so a value with blanks becomes several
            // entries.
            return isValid(EntityValues.toArray(value));
        }

        @Override
        public boolean isValid(String[] pairs) {
            // Null or odd length fails; an empty array passes.
            if (pairs == null || pairs.length % 2 != 0)
                return false;
            // Only values at odd indexes are checked; the tags are not validated here.
            for (int i = 1; i < pairs.length; i += 2)
                if (!this.valueCheck.isValid(pairs[i]))
                    return false;
            return true;
        }

        @Override
        public String[] describeValid() {
            return new String[] {"Pairs of entity tag and value"};
        }
    }
}
