package com.zentaria.model.internal;

import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.ISolverOperation;
import com.zentaria.model.operations.ReferenceArrayPropCheck;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.nativeutil.UnitParser;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyHandle;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * A feature whose settings are the properties of its operation. The values live in the
 * operation's PropertyRegistry; the typed getters read them and set(...) writes them and fires a
 * property event with the old and new value.
 */
public class PropFeature extends ModelEntity {

    private IOperation operation;
    private String operationID;
    private PropFeatureList features;
    /**
     * New features start as EDITED.
     */
    private FEATURE_STATUS status = FEATURE_STATUS.EDITED;
    /** The entity each reference property named when it was last set, kept for the next event's old value. */
    private final Map<String, PrimitiveModelEntity> named = new HashMap<String, PrimitiveModelEntity>();

    /** Binds the operation that holds this feature's properties. */
    public void setOperation(final IOperation op, final String opID) {
        // op may be null; hasProperty is then false and every property read or write throws.
        this.operation = op;
        this.operationID = opID;
    }

    /** The operation id, as the type of the feature. */
    public String getType() {
        return operationID;
    }

    public IOperation getOperation() {
        return operation;
    }

    /** The name the feature was created with. */
    public String getOperationID() {
        return operationID;
    }

    /** The default name the operation gives, else its description. */
    @Override
    public String getDefaultName() {
        // A solver operation may name the feature itself; when it gives null, the description is
        // used.
        if (operation instanceof ISolverOperation && this instanceof SolverFeature) {
            String n = ((ISolverOperation<?>)operation).getDefaultName((SolverFeature)this);
            if (n != null) {
                return n;
            }
        }
        return operation != null ? operation.getDescription() : super.getDefaultName();
    }

    /** The list of sub-features (made on first use). */
    public PropFeatureList feature() {
        if (features == null) {
            // Made on first use as a child tagged "feature"; subclasses choose the list type in
            // newFeatureList.
            features = addChild(newFeatureList());
            features.setTag("feature");
        }
        return features;
    }

    protected PropFeatureList newFeatureList() {
        return new PropFeatureList();
    }

    /** The list of sub-features (the same list as feature()). */
    public PropFeatureList getFeature() {
        return feature();
    }

    public PropFeature feature(final String tag) {
        return feature().get(tag);
    }

    public FEATURE_STATUS getStatus() {
        return status;
    }

    public void setStatus(final FEATURE_STATUS status) {
        this.status = status;
    }

    // ---- values ----

    public boolean hasProperty(final String name) {
        return operation != null && operation.getPropSet().getFromAllProperty(name) != null;
    }

    private Property prop(final String name) {
        Property p = operation == null ? null : operation.getPropSet().getFromAllProperty(name);
        // An unknown name and a feature without an operation fail the same way.
        if (p == null) {
            throw new FlException("Unknown_property_X_in_Y#" + name + "#" + tag());
        }
        return p;
    }

    public String getString(final String name) {
        return prop(name).getString();
    }

    public String[] getStringArray(final String name) {
        return prop(name).getStringArray();
    }

    public double getDouble(final String name) {
        return toDouble(getString(name));
    }

    public int getInt(final String name) {
        String s = getString(name).trim();
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            return (int)Math.round(toDouble(s));
        }
    }

    public boolean getBoolean(final String name) {
        String s = getString(name);
        // Any other text, such as "off" or "yes", reads as false.
        return "on".equals(s) || "true".equals(s) || "1".equals(s);
    }

    /**
     * The numbers of a list value; besides plain numbers it may hold expressions, "[unit]" parts
     * and range(a,step,b) items (see ParseUtil.parseDoubleArray).
     */
    public double[] getDoubleArray(final String name) {
        String[] s = getStringArray(name);
        double[] d = new double[s.length];
        try {
            for (int i = 0; i < s.length; i++) {
                // The fast path for plain numbers; if any item fails, the whole list is parsed
                // again.
                d[i] = Double.parseDouble(s[i].trim());
            }
            return d;
        }
        catch (NumberFormatException e) {
            // A text value comes split at blanks, so "range(0, 0.1, 1)" is joined again first.
            return ParseUtil.parseDoubleArray(String.join(" ", s), name, getConverter());
        }
    }

    private double toDouble(final String s) {
        try {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e) {
            // Other text is evaluated by the unit parser with this feature's converter.
            return UnitParser.evaluate(s, getConverter(), null);
        }
    }

    public void set(final String name, final String value) {
        store(name, value);
    }

    public void set(final String name, final String[] value) {
        // Null is stored as an empty array; the copy keeps later changes of the caller's array
        // out.
        store(name, value == null ? new String[0] : value.clone());
    }

    public void set(final String name, final double value) {
        // Example: 0.1 is stored as "0.1" and 1e-7 as "1.0E-7".
        store(name, Double.toString(value));
    }

    public void set(final String name, final int value) {
        store(name, Integer.toString(value));
    }

    public void set(final String name, final boolean value) {
        // Stored as "on" or "off", which getBoolean reads back.
        store(name, value ? "on" : "off");
    }

    public void set(final String name, final int[] value) {
        String[] s = new String[value.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = Integer.toString(value[i]);
        }
        store(name, s);
    }

    public void set(final String name, final double[] value) {
        String[] s = new String[value.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = Double.toString(value[i]);
        }
        store(name, s);
    }

    /**
     * Writes the value into the property; when the stored value changes, the feature is marked
     * changed and a property event with the old and new value (see eventValue) is fired. The old
     * value of a reference is the entity it named, also when that entity has left its list since.
     * A value that the property's check refuses is not stored.
     */
    private void store(final String name, final Object value) {
        Property p = prop(name);
        // Null skips accepts only for a reference whose check resolves null to nothing.
        if (!(value == null && takesNoReference(p)) && !p.accepts(value)) {
            throw new FlException("Invalid_value_X_for_property_Y#"
                + (value instanceof String[] ? String.join(" ", (String[])value) : value) + "#" + name);
        }
        // Read before setValue, to tell afterwards whether the stored value changed.
        Object before = p.getValue();
        PrimitiveModelEntity last = named.get(name);
        // If the entity named last still has the tag the property holds, it is the old value even
        // when it no longer resolves.
        Object oldValue = last != null && last.getTag().equals(p.getString()) ? last : eventValue(p);
        p.setValue(value);
        Object newValue = eventValue(p);
        // Remembered even when the value turns out unchanged.
        named.put(name, newValue instanceof PrimitiveModelEntity ? (PrimitiveModelEntity)newValue : null);
        Object after = p.getValue();
        // String arrays compare by content, other values by equals.
        boolean same = (before instanceof String[] && after instanceof String[])
            ? Arrays.equals((String[])before, (String[])after)
            : (before == null ? after == null : before.equals(after));
        // An unchanged value neither marks the feature changed nor fires an event.
        if (same) {
            return;
        }
        touch();
        // The allowed values are recomputed before the event, so listeners see them up to date.
        updateAllowedValues(name);
        ModelEventManager em = eventManager();
        if (em != null) {
            em.firePropertyEvent(this, name, oldValue, newValue);
        }
    }

    /** Lets the checks whose allowed values depend on the named property (or its solution) recompute them. */
    void updateAllowedValues(final String name) {
        // Called only after prop succeeded, so operation is not null here.
        operation.getPropSet().updateAllowedValues(name);
    }

    /** Whether null ("no reference") is allowed: the property's reference check resolves it without refusing it. */
    private static boolean takesNoReference(final Property p) {
        // For a handle, its external check decides, not the check of its selected alternative.
        Object check = p instanceof PropertyHandle ? ((PropertyHandle)p).getExternalCheck() : p.getCheck();
        try {
            // A check that throws on null counts as refusing it.
            return check instanceof ReferencePropCheck && ((ReferencePropCheck)check).resolveEntity(null) == null;
        }
        catch (FlException e) {
            return false;
        }
    }

    /**
     * The value as events carry it: the resolved entity for a reference (the stored string when it
     * names no entity), a List of SolverFeature for a reference array, a one-row String[][] for a
     * string array and the stored String otherwise.
     */
    private Object eventValue(final Property p) {
        Object check = referenceCheck(p);
        if (check instanceof ReferenceArrayPropCheck) {
            return resolveArray(p, (ReferenceArrayPropCheck)check);
        }
        if (check instanceof ReferencePropCheck) {
            EObject e = ((ReferencePropCheck)check).resolveEntity(p.getString());
            // The unresolved string is kept, so the event still shows what was set.
            return e != null ? e : p.getString();
        }
        Object v = p.getValue();
        if (v instanceof String[]) {
            // Wrapped as one row, and copied, so the event value does not change with the
            // property.
            return new String[][] { ((String[])v).clone() };
        }
        return v;
    }

    /** The reference check of a reference property or handle, or null. */
    private static Object referenceCheck(final Property p) {
        // A handle resolves through the alternative that accepts its value, so fixed choices
        // such as "current" or "zero" resolve to nothing.
        Object c = (p instanceof PropertyHandle ? ((PropertyHandle)p).getSelected() : p).getCheck();
        return (c instanceof ReferencePropCheck || c instanceof ReferenceArrayPropCheck) ? c : null;
    }

    private static List<SolverFeature> resolveArray(final Property p, final ReferenceArrayPropCheck check) {
        List<SolverFeature> l = new ArrayList<SolverFeature>();
        String[] tags = p.getStringArray();
        if (tags != null) {
            for (Object o : check.resolveEntities(tags)) {
                // Resolved entities that are not SolverFeatures are left out.
                if (o instanceof SolverFeature) {
                    l.add((SolverFeature)o);
                }
            }
        }
        return l;
    }

    /** The entity the reference property names, or null (also for choices such as "zero"). */
    public EObject getReference(final String name) {
        Property p = prop(name);
        Object check = referenceCheck(p);
        if (check instanceof ReferencePropCheck) {
            return ((ReferencePropCheck)check).resolveEntity(p.getString());
        }
        return null;
    }

    /** The features a reference-array property names (an empty list when none resolve). */
    public List<SolverFeature> getReferenceArray(final String name) {
        Property p = prop(name);
        Object check = referenceCheck(p);
        if (check instanceof ReferenceArrayPropCheck) {
            return resolveArray(p, (ReferenceArrayPropCheck)check);
        }
        return new ArrayList<SolverFeature>();
    }

    /** The names of the reference properties that name the entity (singly or in an array). */
    List<String> referencesTo(final EObject entity) {
        List<String> names = new ArrayList<String>();
        if (operation != null) {
            for (String n : operation.getPropSet().getNames()) {
                Object check = referenceCheck(prop(n));
                // Array membership goes by equals, a single reference by identity.
                if (check instanceof ReferenceArrayPropCheck ? getReferenceArray(n).contains(entity)
                        : check instanceof ReferencePropCheck && getReference(n) == entity) {
                    names.add(n);
                }
            }
        }
        return names;
    }

    /** Lets the reference check of the property handle the removal of the entity it named. */
    void handleRemovedReference(final String name) {
        Object check = referenceCheck(prop(name));
        if (check instanceof ReferenceArrayPropCheck) {
            ((ReferenceArrayPropCheck)check).handleRemove(this, name);
        }
        else if (check instanceof ReferencePropCheck) {
            ((ReferencePropCheck)check).handleRemove(this, name);
        }
    }
}
