package com.zentaria.nativeutil;

import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.matrix.MatrixEntry;
import com.zentaria.nativeutil.matrix.VectorEntry;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered bag of named arguments for the numerical engine: strings, string arrays, integers,
 * doubles, their arrays, complex numbers, booleans, solutions, extended meshes, nested bags and
 * arrays of nested bags, plus the matrices and vectors the engine hands back.
 * <p>
 * An entry can exist without a value ("empty"); the ensure family ({@link #ensureProp},
 * {@link #requireKey}, {@link #fetch}, ...) creates such entries so that later reads do not fail.
 * Reading an empty entry gives the empty value of the requested type ("", an empty array, 0);
 * reading a key that does not exist at all is an error. The many method names the callers use
 * are other names of a few operations: the {@code set/put/add} names store (overwriting), the
 * {@code get} names read with a conversion to the requested type.
 * <p>
 * Implementations only provide the storage ({@link #get}, {@link #containsKey}, {@link #store},
 * {@link #remove}, {@link #keys}); see {@link com.zentaria.nativemph.util.NativeStruct}.
 */
public interface NativePropBuilder extends NativeProperties {

    /** A complex number value (see {@link #setComplex}). */
    final class Complex {
        public final double re;
        public final double im;

        public Complex(double re, double im) {
            this.re = re;
            this.im = im;
        }

        @Override
        public String toString() {
            // -0.0 also counts as zero here. Complex(1, -2) prints "1.0-2.0i" and Complex(2, 0)
            // prints "2.0".
            if (im == 0) {
                return Double.toString(re);
            }
            return re + (im < 0 ? "-" : "+") + Math.abs(im) + "i";
        }
    }

    // ---- storage ----

    /** The raw value, or null when the key is absent or empty. */
    Object get(String key);

    /** True when the key exists, empty or not. */
    boolean containsKey(String key);

    /** Stores a value (null makes an empty entry); an existing key keeps its position. */
    void store(String key, Object value);

    /**
     * The entry is removed entirely, so later reads through the get family throw instead of giving
     * an empty value.
     */
    void remove(String key);

    /** The keys in insertion order. */
    String[] keys();

    // ---- put family ----

    default void set(String key, String value) { store(key, value); }
    default void set(String key, String[] value) { store(key, value); }
    /**
     * The int is boxed to Integer; the storage decides the final kind.
     */
    default void set(String key, int value) { store(key, value); }
    default void set(String key, int[] value) { store(key, value); }
    default void set(String key, double value) { store(key, value); }
    default void set(String key, double[] value) { store(key, value); }
    default void set(String key, Solution value) { store(key, value); }
    default void set(String key, Xmesh value) { store(key, value); }
    default void set(String key, NativePropBuilder value) { store(key, value); }
    default void set(String key, MatrixEntry value) { store(key, value); }
    default void set(String key, VectorEntry value) { store(key, value); }
    /** Stores a value of any supported kind (for values read back with {@link #get}). */
    default void set(String key, Object value) { store(key, value); }

    default void put(String key, String value) { store(key, value); }
    default void put(String key, String[] value) { store(key, value); }
    default void put(String key, int value) { store(key, value); }
    default void put(String key, int[] value) { store(key, value); }
    default void put(String key, double value) { store(key, value); }
    default void put(String key, double[] value) { store(key, value); }
    default void put(String key, Solution value) { store(key, value); }
    default void put(String key, Xmesh value) { store(key, value); }
    default void put(String key, NativePropBuilder value) { store(key, value); }

    default void putString(String key, String value) { store(key, value); }
    default void putStrings(String key, String[] value) { store(key, value); }
    default void putInt(String key, int value) { store(key, value); }
    default void putInts(String key, int[] value) { store(key, value); }
    default void putDouble(String key, double value) { store(key, value); }
    default void putDoubles(String key, double[] value) { store(key, value); }
    default void putDoubleArray(String key, double[] value) { store(key, value); }
    default void putSolution(String key, Solution value) { store(key, value); }
    default void putXmesh(String key, Xmesh value) { store(key, value); }
    default void putArgsArray(String key, NativePropBuilder[] value) { store(key, value); }

    @Override
    default void setString(String key, String value) { store(key, value); }
    @Override
    default void setStringArray(String key, String[] value) { store(key, value); }
    default void setStrings(String key, String[] value) { store(key, value); }
    default void setInt(String key, int value) { store(key, value); }
    default void setInts(String key, int[] value) { store(key, value); }
    default void setIntArray(String key, int[] value) { store(key, value); }
    default void setDouble(String key, double value) { store(key, value); }
    default void setDoubles(String key, double[] value) { store(key, value); }
    default void setValue(String key, Object value) { store(key, value); }
    /** A choice value; stored as its string. */
    default void setOption(String key, String value) { store(key, value); }
    /** A function-valued setting (solver, smoother): the function name under the key prefix. */
    default void setFunction(String prefix, String name) { store(prefix, name); }
    default void setComplex(String key, double re, double im) { store(key, new Complex(re, im)); }
    default void setSolution(String key, Solution value) { store(key, value); }
    default void setXmesh(String key, Xmesh value) { store(key, value); }
    default void setArgs(String key, NativePropBuilder value) { store(key, value); }
    default void setGroups(String key, NativePropBuilder[] value) { store(key, value); }
    default void setPropArray(String key, NativePropBuilder[] value) { store(key, value); }
    default void setStructArray(String key, NativePropBuilder[] value) { store(key, value); }
    /**
     * This overwrites the array; nothing is merged.
     */
    default void replaceInts(String key, int[] value) { store(key, value); }

    /**
     * The add names overwrite like store; only append adds to an existing value.
     */
    default void addString(String key, String value) { store(key, value); }
    default void addStringArray(String key, String[] value) { store(key, value); }
    default void addIntArray(String key, int[] value) { store(key, value); }
    default void addArgs(String key, NativePropBuilder value) { store(key, value); }
    default void addProp(String key, Object value) { store(key, value); }

    /** Appends values to the string array under the key (created when missing or empty). */
    default void append(String key, String[] values) {
        // Old numbers become strings: int[]{1,2} plus {"a"} gives {"1","2","a"}. A single string
        // is not split: "a b" stays one element.
        String[] old = has(key) ? getStringArray(key) : new String[0];
        String[] all = Arrays.copyOf(old, old.length + values.length);
        System.arraycopy(values, 0, all, old.length, values.length);
        // An existing key keeps its position.
        store(key, all);
    }

    // ---- presence ----

    /** True when the key holds a value (an empty entry does not count). */
    default boolean has(String key) { return get(key) != null; }
    default boolean contains(String key) { return has(key); }
    @Override
    default boolean isSet(String key) { return has(key); }
    /**
     * Also true for a key that does not exist.
     */
    default boolean isPropEmpty(String key) { return !has(key); }
    /**
     * False for a missing key, for an empty entry and for any other kind.
     */
    default boolean hasSolution(String key) { return get(key) instanceof Solution; }

    // ---- ensure family: create an empty entry when the key is missing ----

    /**
     * Makes sure the key exists. A missing key gets an empty entry, or with {@code required}
     * raises an error. An existing value is never changed.
     */
    default void ensureProp(String key, boolean required) {
        // This checks containsKey and not has, so an empty entry counts as present and is left as
        // it is.
        if (!containsKey(key)) {
            if (required) {
                throw new FlException("Missing argument: " + key);
            }
            store(key, null);
        }
    }
    default void ensureProp(String key) { ensureProp(key, false); }
    @Override
    default void setFlag(String key, boolean required) { ensureProp(key, required); }
    default void checkKey(String key, boolean required) { ensureProp(key, required); }
    /**
     * Despite its name, this passes required false, so a missing key gets an empty entry and no
     * error.
     */
    default void requireKey(String key) { ensureProp(key, false); }
    default void fetch(String key) { ensureProp(key, false); }
    default void fetch(String key, boolean required) { ensureProp(key, required); }
    default void fetchOptional(String key, boolean required) { ensureProp(key, required); }
    default void resolve(String key, boolean required) { ensureProp(key, required); }
    default void evaluate(String key) { ensureProp(key, false); }
    default void load(String key) { ensureProp(key, false); }
    default void ensureStructArray(String key, boolean required) { ensureProp(key, required); }

    default void removeKey(String key) { remove(key); }
    default void removeProp(String key) { remove(key); }

    // ---- get family ----

    /** Throws for a key that does not exist; returns the raw value (null when empty). */
    private Object value(String key) {
        // This is the point where a missing key (an error) and an empty entry (null) differ.
        if (!containsKey(key)) {
            throw new FlException("Missing argument: " + key);
        }
        return get(key);
    }

    private static FlException mismatch(String key, Object v, String type) {
        // Callers pass a non-null v.
        return new FlException("Argument " + key + " is a " + v.getClass().getSimpleName() + ", not " + type);
    }

    default String getString(String key) {
        Object v = value(key);
        if (v == null) {
            return "";
        }
        // Only a one-element array reads as a string; longer arrays fall through to the mismatch
        // error.
        if (v instanceof String[] && ((String[]) v).length == 1) {
            return ((String[]) v)[0];
        }
        if (v instanceof Boolean) {
            // Booleans read as "on" or "off"; getDouble maps these back to 1 and 0.
            return ((Boolean) v) ? "on" : "off";
        }
        // Numbers keep their stored form: Integer 3 gives "3", Double 3.0 gives "3.0".
        if (v instanceof String || v instanceof Number || v instanceof Complex) {
            return v.toString();
        }
        throw mismatch(key, v, "a string");
    }

    default String[] getStringArray(String key) {
        Object v = value(key);
        if (v == null) {
            return new String[0];
        }
        if (v instanceof String[]) {
            // A clone, so the caller cannot change the stored array.
            return ((String[]) v).clone();
        }
        if (v instanceof int[]) {
            return Arrays.stream((int[]) v).mapToObj(Integer::toString).toArray(String[]::new);
        }
        if (v instanceof double[]) {
            return Arrays.stream((double[]) v).mapToObj(Double::toString).toArray(String[]::new);
        }
        // Any other kind goes through getString and throws there when unsupported.
        return new String[] { getString(key) };
    }
    default String[] getStrings(String key) { return getStringArray(key); }
    default String[] getArray(String key) { return getStringArray(key); }

    default double getDouble(String key) {
        Object v = value(key);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Complex) {
            // The imaginary part is dropped without a check.
            return ((Complex) v).re;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v.equals("on") || v.equals("off")) {
            return v.equals("on") ? 1 : 0;     // the string form of a flag (see getString)
        }
        // Strings and arrays must hold exactly one number: "2.5" gives 2.5, int[]{4} gives 4.0,
        // and "1 2" is an error.
        double[] d = getDoubles(key);
        if (d.length != 1) {
            throw mismatch(key, v, "a number");
        }
        return d[0];
    }

    default int getInt(String key) {
        double d = getDouble(key);
        // 3.0 gives 3 and 2.5 is an error.
        if (d != Math.rint(d)) {
            throw new FlException("Argument " + key + " is not an integer: " + d);
        }
        return (int) d;
    }

    default double[] getDoubles(String key) {
        Object v = value(key);
        if (v == null) {
            return new double[0];
        }
        if (v instanceof double[]) {
            return ((double[]) v).clone();
        }
        if (v instanceof int[]) {
            return Arrays.stream((int[]) v).asDoubleStream().toArray();
        }
        // getDouble answers these kinds without calling getDoubles again, so this cannot recurse
        // forever.
        if (v instanceof Number || v instanceof Complex || v instanceof Boolean) {
            return new double[] { getDouble(key) };
        }
        if (v instanceof String || v instanceof String[]) {
            // A string is split on blanks and commas: " 1, 2 3" gives {1, 2, 3}. The empty part
            // from "" is skipped below.
            String[] parts = v instanceof String ? ((String) v).trim().split("[\\s,]+") : (String[]) v;
            List<Double> out = new ArrayList<>();
            for (String p : parts) {
                if (p.isEmpty()) {
                    continue;
                }
                try {
                    out.add(Double.parseDouble(p));
                } catch (NumberFormatException ex) {
                    throw new FlException("Argument " + key + " is not a number list: " + p);
                }
            }
            return out.stream().mapToDouble(Double::doubleValue).toArray();
        }
        throw mismatch(key, v, "a number list");
    }

    default int[] getInts(String key) {
        double[] d = getDoubles(key);
        int[] out = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            // Each element must be integral, as in getInt.
            if (d[i] != Math.rint(d[i])) {
                throw new FlException("Argument " + key + " is not an integer list");
            }
            out[i] = (int) d[i];
        }
        return out;
    }

    default Solution getSolution(String key) {
        Object v = value(key);
        // An empty entry gives null here, not an empty value.
        if (v == null || v instanceof Solution) {
            return (Solution) v;
        }
        throw mismatch(key, v, "a solution");
    }

    default MatrixEntry getMatrix(String key) {
        Object v = value(key);
        // An empty entry is an error here, just like a wrong kind.
        if (v instanceof MatrixEntry) {
            return (MatrixEntry) v;
        }
        throw new FlException(key + "_is_not_stored");
    }

    default VectorEntry getVector(String key) {
        Object v = value(key);
        if (v instanceof VectorEntry) {
            return (VectorEntry) v;
        }
        throw new FlException(key + "_is_not_stored");
    }

    /** The array of nested bags under the key (a single bag gives an array of one). */
    default NativePropBuilder[] getPropArray(String key) {
        Object v = value(key);
        if (v == null) {
            return new NativePropBuilder[0];
        }
        if (v instanceof NativePropBuilder[]) {
            // Only the array is copied; the bags in it are shared with this bag.
            return ((NativePropBuilder[]) v).clone();
        }
        if (v instanceof NativePropBuilder) {
            return new NativePropBuilder[] { (NativePropBuilder) v };
        }
        throw mismatch(key, v, "an array of structures");
    }
    default NativePropBuilder[] getStructArray(String key) { return getPropArray(key); }
    default NativePropBuilder[] getStructs(String key) { return getPropArray(key); }
    default NativePropBuilder[] getArgsArray(String key) { return getPropArray(key); }
    default NativePropBuilder[] getGroups(String key) { return getPropArray(key); }

    /**
     * The nested bag under the key, itself (not a copy): changes to it are changes to this bag.
     * A missing or empty entry gets a new empty bag.
     */
    default NativePropBuilder getSubProps(String key) {
        // This uses get and not value, so a missing key is no error here.
        Object v = get(key);
        if (v == null) {
            NativePropBuilder sub = newBag();
            // The new bag is stored before it is returned, so later changes to it show in this
            // bag. A missing key is added at the end; an empty entry keeps its position.
            store(key, sub);
            return sub;
        }
        if (v instanceof NativePropBuilder) {
            return (NativePropBuilder) v;
        }
        throw mismatch(key, v, "a structure");
    }

    /** A new empty bag of the implementation's kind. */
    NativePropBuilder newBag();
}
