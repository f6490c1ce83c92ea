package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.params.ParamDatabase;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The properties of one feature, in registration order, and so the feature's value store.
 * A property is active when it is reached from a registered property through the branches of
 * the current choice values (ChoiceProp.registerProp), the selected alternative of a handle and
 * the members of a group.
 */
public class PropertyRegistry {
    private final String id;
    private final String label;
    private final List<Property> props = new ArrayList<Property>();
    private IUnitConverter unitConverter;

    public PropertyRegistry(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public void registerProp(Property p) {
        this.props.add(p);
        // Every registration hands the converter to all properties in the tree that lack one,
        // earlier ones included. A converter set later reaches them only at the next registerProp.
        if (this.unitConverter != null)
            for (Property q : all(false))
                if (q.getUnitConverter() == null)
                    q.setUnitConverter(this.unitConverter);
    }

    /**
     * Registers p with its check box "&lt;name&gt;active" (off by default; it enables p in the
     * view, so readers decide whether to pass p on) and runs effect after each change of either.
     */
    public void registerProp(Property p, ActivationListener effect) {
        // The effect is added before registration so that it also runs on p's own changes.
        p.addSideEffect(effect);
        registerProp(p);
        // The name is p's name plus "active", e.g. "tol" gives "tolactive"; it starts off.
        BooleanProp active = new BooleanProp(p.getName() + "active", p.getDescription(), false);
        p.annotate().setEnabledBy(p, active, effect);
        // Registered after p, so p comes first in the walk order.
        registerProp(active);
    }

    public IUnitConverter getUnitConverter() {
        return this.unitConverter;
    }

    public void setUnitConverter(IUnitConverter converter) {
        this.unitConverter = converter;
    }

    /** A registered (top-level) property, or null. */
    public Property getProperty(String name) {
        // Searches top-level properties only, and the first match wins.
        for (Property p : this.props)
            if (p.getName().equals(name))
                return p;
        return null;
    }

    /** The property found by getFromAllProperty. */
    public Property getValidProperty(String name) {
        return getFromAllProperty(name);
    }

    /**
     * The property of this name anywhere in the tree (branches, handle alternatives, group
     * members), outermost first; an active one is preferred over one in an unselected branch.
     * Null when there is none.
     */
    public Property getFromAllProperty(String name) {
        // Two passes: active properties first, then any in unselected branches.
        for (Property p : all(true))
            if (p.getName().equals(name))
                return p;
        for (Property p : all(false))
            if (p.getName().equals(name))
                return p;
        return null;
    }

    /** Every property name, once each, in tree order. */
    public String[] getNames() {
        // The LinkedHashSet keeps first-seen order and drops repeated names.
        Set<String> names = new LinkedHashSet<String>();
        for (Property p : all(false))
            names.add(p.getName());
        return names.toArray(new String[0]);
    }

    /** Hands the parameters to every property, to resolve parameter names in values. */
    public void setParamDatabase(ParamDatabase db) {
        for (Property p : all(false))
            p.setParamDatabase(db);
    }

    /** Lets each check whose allowed values depend on the named property recompute them. */
    public void updateAllowedValues(String changed) {
        for (Property p : all(false))
            updateAllowedValues(p.getCheck(), changed);
    }

    private static void updateAllowedValues(PropCheck check, String changed) {
        String[] depend = check.allowedValuesDependProps();
        // Recomputes only when the changed name is listed, then descends into joined checks.
        if (depend != null && Arrays.asList(depend).contains(changed))
            check.updateAllowedValues();
        if (check instanceof CompoundCheck)
            for (Object c : ((CompoundCheck) check).getChecks())
                updateAllowedValues((PropCheck) c, changed);
    }

    /** Writes every active property, typed by kind. */
    public void toProp(NativePropBuilder target) {
        toProp(target, Collections.<String>emptyList());
    }

    /**
     * Writes every active property except those named in excluded (names that are not
     * properties are ignored), typed by kind. Of several active properties with one name, the
     * outermost is written; a property without a value (an empty reference) is not written.
     */
    public void toProp(NativePropBuilder target, List<String> excluded) {
        Set<String> skip = new HashSet<String>();
        // Null entries are skipped, and names are compared as text.
        if (excluded != null)
            for (Object o : excluded)
                if (o != null)
                    skip.add(o.toString());
        Set<String> written = new HashSet<String>();
        for (Property p : all(true))
            if (!skip.contains(p.getName()) && p.getValue() != null && written.add(p.getName()))
                p.toProp(target);
    }

    /** Pre-order walk, each property once; active only or all. */
    private List<Property> all(boolean activeOnly) {
        List<Property> res = new ArrayList<Property>();
        Map<Property, Boolean> seen = new IdentityHashMap<Property, Boolean>();
        for (Property p : this.props)
            walk(p, activeOnly, res, seen);
        return res;
    }

    private static void walk(Property p, boolean activeOnly, List<Property> res, Map<Property, Boolean> seen) {
        // Tracked by identity, so a property reached by two paths or through a cycle is listed
        // once.
        if (p == null || seen.put(p, Boolean.TRUE) != null)
            return;
        res.add(p);
        for (Property c : activeOnly ? p.getActiveChildren() : p.getChildren())
            walk(c, activeOnly, res, seen);
    }
}
