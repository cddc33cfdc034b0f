// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

/** A JS function handed to a native method, called back with its results. */
public interface Callback {
    void invoke(Object... args);
}
