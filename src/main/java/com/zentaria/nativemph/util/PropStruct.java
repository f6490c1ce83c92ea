package com.zentaria.nativemph.util;

import com.zentaria.nativeutil.NativePropBuilder;

/**
 * Another name of {@link NativeStruct}, used for nested property groups (for example "prepar").
 */
public class PropStruct extends NativeStruct {

    public PropStruct() {
    }

    /**
     * Copies source with the same rules as NativeStruct.
     */
    public PropStruct(NativePropBuilder source) {
        super(source);
    }
}
