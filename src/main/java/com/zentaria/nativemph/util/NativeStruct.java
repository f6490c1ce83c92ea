/*
 * Backs every argument bag with a LinkedHashMap, so keys() follows insertion order and re-storing
 * an existing key keeps its place. Values added through store pass normalize, which boxes numbers
 * uniformly and rejects unsupported kinds. The copy constructor instead goes through copyValue,
 * which rebuilds nested bags recursively and clones arrays.
 */
package com.zentaria.nativemph.util;

import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.matrix.MatrixEntry;
import com.zentaria.nativeutil.matrix.VectorEntry;
import com.zentaria.util.exceptions.FlException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The storage of every argument bag: an insertion-ordered map from key to value. The access
 * methods are those of {@link NativePropBuilder}. {@link PropStruct} and {@link NativeArgs} are
 * other names of this class.
 */
public class NativeStruct implements com.zentaria.nativeutil.NativeStruct {

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public NativeStruct() {
    }

    /**
     * Copies the entries of source. Nested bags and arrays are copied too, so changing the copy
     * does not change the source; solutions, meshes and matrices are shared.
     */
    public NativeStruct(NativePropBuilder source) {
        for (String key : source.keys()) {
            // Copied values are put directly and do not pass through normalize.
            values.put(key, copyValue(source.get(key)));
        }
    }

    private static Object copyValue(Object v) {
        if (v instanceof NativePropBuilder) {
            // A nested copy is always a NativeArgs, whatever class the source bag has.
            return new NativeArgs((NativePropBuilder) v);
        }
        if (v instanceof NativePropBuilder[]) {
            NativePropBuilder[] src = (NativePropBuilder[]) v;
            NativePropBuilder[] out = new NativePropBuilder[src.length];
            for (int i = 0; i < src.length; i++) {
                // Null elements of a bag array stay null in the copy.
                out[i] = src[i] == null ? null : new NativeArgs(src[i]);
            }
            return out;
        }
        if (v instanceof String[]) {
            return ((String[]) v).clone();
        }
        if (v instanceof int[]) {
            return ((int[]) v).clone();
        }
        if (v instanceof double[]) {
            return ((double[]) v).clone();
        }
        // Solutions, meshes, matrices, Complex values, strings and boxed numbers are returned as
        // they are, so copy and source share them.
        return v;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public void store(String key, Object value) {
        // A null or empty key is rejected before anything is stored.
        if (key == null || key.isEmpty()) {
            throw new FlException("Argument name missing");
        }
        values.put(key, normalize(key, value));
    }

    /** Checks the kind of the value; integers and other numbers become Integer or Double. */
    private static Object normalize(String key, Object v) {
        // Integer, Short and Byte become Integer, and any other Number becomes Double. A Short 3
        // is stored as Integer 3, while a Long 5 is stored as Double 5.0.
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        // Null is accepted and makes an empty entry.
        if (v == null || v instanceof String || v instanceof String[] || v instanceof int[] || v instanceof double[]
                || v instanceof Boolean || v instanceof Complex || v instanceof Solution || v instanceof Xmesh
                || v instanceof NativePropBuilder || v instanceof NativePropBuilder[]
                || v instanceof MatrixEntry || v instanceof VectorEntry) {
            return v;
        }
        // Any other kind, for example a Character or a List, raises FlException naming the key.
        throw new FlException("Argument " + key + " cannot hold a " + v.getClass().getSimpleName());
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String[] keys() {
        // The result is a fresh array, so it does not change when entries are added or removed
        // later.
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public NativePropBuilder newBag() {
        // New bags are NativeArgs, so nested bags created through getSubProps have the same
        // storage.
        return new NativeArgs();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // A length above one means an entry already follows the brace, so the separator
            // appears only between entries.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object v = e.getValue();
            // A String array {"a","b"} prints as "a b". Bag arrays print through each element's
            // own toString.
            String s = v instanceof String[] ? String.join(" ", (String[]) v)
                    : v instanceof double[] ? java.util.Arrays.toString((double[]) v)
                    : v instanceof int[] ? java.util.Arrays.toString((int[]) v)
                    : v instanceof NativePropBuilder[] ? java.util.Arrays.toString((NativePropBuilder[]) v)
                    : String.valueOf(v);
            sb.append(e.getKey()).append('=').append(s);
        }
        return sb.append('}').toString();
    }
}
