// Stand-in for the numerical engine's callback bridge: reset() ends a run's callbacks.
package com.zentaria.nativeutil;

public class NativeCallbacks {

    private static final NativeCallbacks INSTANCE = new NativeCallbacks();

    protected NativeCallbacks() {
    }

    public static NativeCallbacks getInstance() {
        return INSTANCE;
    }

    /** Unregisters every solve-time callback. */
    public void reset() {
        SolveCallbackRegistry.getInstance().clear();
    }
}
