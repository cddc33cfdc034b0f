// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

/** Creates the maps and arrays that native code sends to JS. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
