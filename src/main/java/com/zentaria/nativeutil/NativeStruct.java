package com.zentaria.nativeutil;

/**
 * A bag used as a structure (a group of named values, for example one entry of "variables").
 * Same behaviour as {@link NativePropBuilder}; implemented by
 * {@link com.zentaria.nativemph.util.NativeStruct}.
 */
public interface NativeStruct extends NativePropBuilder {
}
