// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

/** A JS-side module that native code calls into. */
public interface JavaScriptModule {
}
