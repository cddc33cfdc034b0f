// Stand-in for React Native's bridge, which loads an Android-only JNI library and cannot run on a JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context native modules run in. The host hands it the current Activity and the JS-side
 * modules that native code may call.
 */
public class ReactContext extends ContextWrapper {
    private final Activity currentActivity;
    private final JavaScriptModule[] jsModules;

    public ReactContext(Context base, Activity currentActivity, JavaScriptModule... jsModules) {
        super(base);
        this.currentActivity = currentActivity;
        this.jsModules = jsModules;
    }

    /**
     * Throws unless a module of that type was passed in, whereas React Native builds a proxy for
     * any JS module interface.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        for (JavaScriptModule module : jsModules) {
            if (type.isInstance(module)) return type.cast(module);
        }
        throw new IllegalStateException("JS module not registered: " + type.getName());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
