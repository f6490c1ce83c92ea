package com.zentaria.nativeutil.properties;

import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.params.ParamDatabase;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One named setting of a feature: name (the native/feature key), label (a resource key, "#" for
 * literal text), check, annotation, default and current value. A property holds its own value;
 * the registry of the feature's operation is the feature's value store.
 */
public abstract class Property {
    private final String name;
    private final String description;
    protected PropCheck check;
    protected Object defaultValue;
    protected Object value;
    private PropAnnotationInfo annotation;
    private final List<ActivationListener> sideEffects = new ArrayList<ActivationListener>();
    private IUnitConverter unitConverter;
    private ParamDatabase paramDatabase;
    private boolean editable = true;

    protected Property(String name, String description, Object defaultValue, PropCheck check) {
        this.name = name;
        this.description = description;
        // getCheck and isValid rely on this never being null.
        this.check = check != null ? check : new NoConstraint();
        // The default is stored as given, not through convert. Separate copies keep the default
        // and the value from sharing a String[].
        this.defaultValue = copy(defaultValue);
        this.value = copy(defaultValue);
    }

    public String getName() {
        return this.name;
    }

    /** The label (resource key). */
    public String getDescription() {
        return this.description;
    }

    /** Never null: a property built without a check accepts everything. */
    public PropCheck getCheck() {
        return this.check;
    }

    public PropAnnotationInfo annotate() {
        if (this.annotation == null)
            this.annotation = new PropAnnotationInfo();
        return this.annotation;
    }

    public void addSideEffect(ActivationListener effect) {
        if (effect != null && !this.sideEffects.contains(effect))
            this.sideEffects.add(effect);
    }

    /** The stored value; kinds whose default follows the model override this. */
    protected Object current() {
        return this.value;
    }

    public Object getValue() {
        // A String[] is handed out as a copy, so callers cannot change the stored array.
        return copy(current());
    }

    /**
     * Stores the value (converted to the kind's form: String, or String[] for array kinds) and
     * then runs every side effect.
     */
    public void setValue(Object v) {
        this.value = convert(v);
        // Iterates over a copy, so an effect may register further side effects while the list is
        // running.
        for (ActivationListener effect : new ArrayList<ActivationListener>(this.sideEffects))
            effect.activate(this);
    }

    public Object getDefaultValue() {
        return copy(this.defaultValue);
    }

    public String getString() {
        return str(current());
    }

    public String[] getStringArray() {
        Object v = current();
        if (v instanceof String[])
            return ((String[]) v).clone();
        if (v == null)
            return new String[0];
        String s = v.toString().trim();
        // Text is split on any whitespace, e.g. " 1  2 " gives {"1", "2"}; null or blank gives an
        // empty array.
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    public void setUnitConverter(IUnitConverter converter) {
        this.unitConverter = converter;
    }

    public IUnitConverter getUnitConverter() {
        return this.unitConverter;
    }

    /** The parameter database used to resolve parameter names in values, or null when none is set. */
    public ParamDatabase getParamDatabase() {
        return this.paramDatabase;
    }

    public void setParamDatabase(ParamDatabase db) {
        this.paramDatabase = db;
    }

    /** With false the value is set by the program, not by the user. */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** With false the property is not shown. */
    public void setVisible(boolean visible) {
        // Creates the annotation if there is none yet.
        annotate().setHidden(!visible);
    }

    /** Whether the current value passes the check. */
    public boolean isValid() {
        Object v = current();
        if (v instanceof String[])
            return this.check.isValid((String[]) v);
        // A single value is checked as text; an unset value reaches the check as null.
        return this.check.isValid(getString());
    }

    /** Whether the check accepts the value in the form setValue would store it. */
    public boolean accepts(Object v) {
        Object c = convert(v);
        // Runs the same conversion as setValue without storing the result, so accepts and setValue
        // agree.
        return c instanceof String[] ? this.check.isValid((String[]) c) : this.check.isValid(str(c));
    }

    /** Sub-properties of any branch (for lookups). */
    public List<Property> getChildren() {
        return Collections.emptyList();
    }

    /** Sub-properties that are active with the current value. */
    public List<Property> getActiveChildren() {
        return Collections.emptyList();
    }

    /** Writes the value into the bag, typed by the property kind. */
    public void toProp(NativePropBuilder target) {
        // Writes current() rather than getValue(), so kinds that override current write their
        // computed value.
        write(target, getName(), current());
    }

    /** Writes a value of this kind under the given name. */
    protected abstract void write(NativePropBuilder target, String key, Object v);

    static String str(Object v) {
        if (v instanceof String[])
            return String.join(" ", (String[]) v);
        return v == null ? null : v.toString();
    }

    /** Converts a value given to setValue into the stored form; String by default. */
    protected Object convert(Object v) {
        if (v == null)
            return null;
        if (v instanceof String[])
            return String.join(" ", (String[]) v);
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? "on" : "off";
        if (v instanceof Double || v instanceof Float)
            return formatDouble(((Number) v).doubleValue());
        if (v instanceof int[] || v instanceof double[])
            return String.join(" ", toStrings(v));
        return v.toString();
    }

    static String formatDouble(double d) {
        // Whole values lose ".0", e.g. 3.0 gives "3" and 2.5 stays "2.5". Infinity passes the rint
        // test, so it is excluded here to keep it from being cast to long. NaN and values of 1e15
        // or more use Double.toString, e.g. "1.0E15".
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return Double.toString(d);
    }

    static String[] toStrings(Object v) {
        if (v instanceof int[]) {
            int[] a = (int[]) v;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = Integer.toString(a[i]);
            return s;
        }
        if (v instanceof double[]) {
            double[] a = (double[]) v;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = formatDouble(a[i]);
            return s;
        }
        if (v instanceof String[])
            return ((String[]) v).clone();
        // null gives an empty array; any other object becomes one entry.
        return v == null ? new String[0] : new String[] {v.toString()};
    }

    static Object copy(Object v) {
        // Only a String[] is copied; other arrays and objects are returned as they are.
        return v instanceof String[] ? ((String[]) v).clone() : v;
    }

    /** Parses a plain number; null when the text is an expression. */
    static Double parseNumber(String s) {
        if (s == null)
            return null;
        try {
            // Trims first. Double.valueOf also accepts forms such as "1e3", "NaN", "Infinity" and
            // "2d", so these count as numbers.
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return this.name + "=" + getString();
    }
}
