// Stand-in for the numerical engine's session: reset() ends the run's callbacks like
// NativeCallbacks.reset().
package com.zentaria.nativeutil;

public class NativeSession extends NativeCallbacks {

    private static final NativeSession INSTANCE = new NativeSession();

    public static NativeSession getInstance() {
        return INSTANCE;
    }
}
