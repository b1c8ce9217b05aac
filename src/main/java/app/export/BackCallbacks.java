/*
 * Registers a LabBackCallback with a window's back dispatcher at default priority, so back events
 * reach that callback.
 */
package app.export;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {
    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, LabBackCallback labBackCallback) {
        // OnBackInvokedDispatcher exists only from API 33.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, labBackCallback);
    }
}
