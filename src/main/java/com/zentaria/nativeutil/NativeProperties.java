package com.zentaria.nativeutil;

/**
 * The smallest view of an argument bag: flags and string values. Every bag
 * ({@link NativePropBuilder} and its implementations) is one.
 */
public interface NativeProperties {

    /** True when the key holds a value; an entry created empty does not count. */
    boolean isSet(String key);

    /**
     * Makes sure the key exists without changing a value it already holds. With {@code required}
     * a missing key is an error instead.
     */
    void setFlag(String key, boolean required);

    void setString(String key, String value);

    void setStringArray(String key, String[] value);

    /**
     * In NativePropBuilder a missing key is an error and an empty entry gives an empty array.
     */
    String[] getStringArray(String key);
}
