// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map sent to JS, held in plain Java. */
public class WritableMap {
    /**
     * Only strings, booleans, ints and arrays can be put here, whereas React Native's map also
     * takes doubles, maps and null.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public boolean getBoolean(String key) {
        return (Boolean) values.get(key);
    }

    public WritableArray getArray(String key) {
        return (WritableArray) values.get(key);
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
