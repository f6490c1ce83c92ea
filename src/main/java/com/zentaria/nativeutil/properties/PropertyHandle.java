package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * One value with alternative sources: a primary property (a choice of fixed values, or a
 * reference), attached alternatives (a reference, an integer ...) and an optional fallback
 * choice used when the primary is empty. A value is valid when one alternative accepts it; the
 * check is an any-of CompoundCheck of [primary, attached..., fallback].
 */
public class PropertyHandle extends GroupProp {
    private final Property primary;
    private final List<Property> attached = new ArrayList<Property>();
    private Property fallback;

    public PropertyHandle(Property primary) {
        // The check must be a CompoundCheck, because rebuildCheck casts it; true makes it any-of.
        // The primary's default is used as stored.
        super(primary.getName(), primary.getDescription(), primary.defaultValue, new CompoundCheck(true));
        this.primary = primary;
        // Runs after primary is set, since getAlternatives reads it.
        rebuildCheck();
    }

    /** Adds an alternative source of the value. */
    public void attach(Property alternative) {
        this.attached.add(alternative);
        // The check is rebuilt on every change, so it always matches the alternatives in order.
        rebuildCheck();
    }

    public void setReference(Property reference) {
        attach(reference);
    }

    /** The value used while the primary gives none (an empty reference). */
    public void setFallbackProp(Property fallbackProp) {
        this.fallback = fallbackProp;
        rebuildCheck();
        // Only a null or empty current value makes the fallback's default replace both the default
        // and the value; a non-empty value is kept.
        if (isEmpty(getString())) {
            this.defaultValue = convert(fallbackProp.getDefaultValue());
            this.value = convert(fallbackProp.getDefaultValue());
        }
    }

    /** Selects the integer alternative with this value. */
    public void set(int v) {
        // For example, set(3) stores "3" and runs the side effects; the first alternative
        // accepting "3" then counts as selected.
        setValue(Integer.toString(v));
    }

    /** The alternatives in priority order: primary, attached, fallback. */
    private List<Property> getAlternatives() {
        List<Property> all = new ArrayList<Property>();
        all.add(this.primary);
        all.addAll(this.attached);
        if (this.fallback != null)
            all.add(this.fallback);
        return all;
    }

    /** The check of the first attached alternative; with none attached, the primary's check. */
    public PropCheck getExternalCheck() {
        return this.attached.isEmpty() ? this.primary.getCheck() : this.attached.get(0).getCheck();
    }

    /**
     * The alternative that accepts the current value, in priority order; when none does, the first
     * attached alternative (or the primary).
     */
    public Property getSelected() {
        return selectedFor(getString());
    }

    private Property selectedFor(String v) {
        // The first alternative that accepts wins, so the primary takes precedence when several
        // accept a value.
        for (Property p : getAlternatives())
            if (p.getCheck().isValid(v))
                return p;
        return this.attached.isEmpty() ? this.primary : this.attached.get(0);
    }

    @Override
    public List<Property> getChildren() {
        return getAlternatives();
    }

    /** The branches of the selected alternative. */
    @Override
    public List<Property> getActiveChildren() {
        // Only if some alternative has children are the selected one's active children returned;
        // otherwise the result is an empty list.
        for (Property p : getAlternatives())
            if (!p.getChildren().isEmpty())
                return getSelected().getActiveChildren();
        return new ArrayList<Property>();
    }

    /** Writes the value typed by the alternative that accepts it. */
    @Override
    protected void write(NativePropBuilder target, String key, Object v) {
        // The value is written by the accepting alternative's own write, e.g. as an int when an
        // integer alternative accepts it.
        selectedFor(str(v)).write(target, key, v);
    }

    private void rebuildCheck() {
        CompoundCheck c = (CompoundCheck) this.check;
        // Cleared first, so repeated calls do not add the same checks twice.
        c.clear();
        for (Property p : getAlternatives())
            c.add(p.getCheck());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
