// Stand-in for the numerical engine's thread guard: release() frees what a run holds, which here
// is its callbacks (as NativeCallbacks.reset()).
package com.zentaria.nativeutil;

public class NativeThreadGuard {

    private static final NativeThreadGuard INSTANCE = new NativeThreadGuard();

    public static NativeThreadGuard getInstance() {
        return INSTANCE;
    }

    public void release() {
        NativeCallbacks.getInstance().reset();
    }
}
