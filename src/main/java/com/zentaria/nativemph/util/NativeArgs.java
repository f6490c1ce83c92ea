package com.zentaria.nativemph.util;

import com.zentaria.nativeutil.NativePropBuilder;

/**
 * The argument bag handed to and filled by the numerical engine (see {@link NativePropBuilder}
 * for the access methods and {@link NativeStruct} for the storage).
 */
public class NativeArgs extends PropStruct {

    public NativeArgs() {
    }

    /** A copy of source; see {@link NativeStruct#NativeStruct(NativePropBuilder)}. */
    public NativeArgs(NativeArgs source) {
        // Nested bags and arrays become copies; solutions, meshes and matrices stay shared with
        // the source.
        super(source);
    }

    /**
     * Same copying rules as the NativeArgs copy constructor.
     */
    public NativeArgs(NativePropBuilder source) {
        super(source);
    }
}
