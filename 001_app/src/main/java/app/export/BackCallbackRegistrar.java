/*
 * Registers a BackPressHandler with an Android 13+ back dispatcher at default priority; it has no
 * other logic.
 */
package app.export;

import android.window.OnBackInvokedDispatcher;

/** Registers the back handler with the Android 13+ back dispatcher. */
public abstract class BackCallbackRegistrar {
    public static void registerCallback(OnBackInvokedDispatcher dispatcher, BackPressHandler handler) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, handler);
    }
}
