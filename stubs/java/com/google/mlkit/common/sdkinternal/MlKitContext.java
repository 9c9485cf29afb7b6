/*
 * Stand-in for ML Kit's runtime context, written for VxOcr. The stand-in recognizer needs nothing
 * from the context or the registrars, so initializeIfNeeded only makes the one instance on its
 * first call and returns it on every call.
 */
package com.google.mlkit.common.sdkinternal;

import android.content.Context;

import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

public class MlKitContext {
    private static MlKitContext instance;

    private MlKitContext() {}

    public static synchronized MlKitContext initializeIfNeeded(Context context, List<ComponentRegistrar> registrars) {
        if (instance == null) instance = new MlKitContext();
        return instance;
    }
}
