// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;

/** The application-wide ReactContext handed to native modules. */
public class ReactApplicationContext extends ReactContext {
    /**
     * React Native's constructor takes only the Context.
     */
    public ReactApplicationContext(Context base, Activity currentActivity, JavaScriptModule... jsModules) {
        super(base, currentActivity, jsModules);
    }
}
