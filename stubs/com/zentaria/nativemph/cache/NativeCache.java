// Stand-in for the numerical engine's data cache: assembled operator data kept per extended mesh.
package com.zentaria.nativemph.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NativeCache {

    private static final NativeCache INSTANCE = new NativeCache();

    private final LinkedHashMap<Object, double[]> entries = new LinkedHashMap<>();

    public static NativeCache getInstance() {
        return INSTANCE;
    }

    public synchronized double[] get(Object key) {
        return entries.get(key);
    }

    public synchronized void put(Object key, double[] data) {
        entries.put(key, data);
    }

    /** Drops the oldest entries until at most keepValues values remain (0: drop all). */
    public synchronized void clear(long keepValues) {
        long size = 0;
        for (double[] d : entries.values()) {
            size += d.length;
        }
        Iterator<Map.Entry<Object, double[]>> it = entries.entrySet().iterator();
        while (size > keepValues && it.hasNext()) {
            size -= it.next().getValue().length;
            it.remove();
        }
    }
}
