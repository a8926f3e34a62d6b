/*
 * Connects a back action to an activity or dialog through the platform back-callback dispatcher on
 * API 33 and later. On older versions, both factories return one shared binding that does nothing.
 * Callers switch handling on and off with enabled() and release it with close().
 */
package il.dorreren;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class GuardBackNavigation {
    interface Binding {
        void enabled(boolean enabled);

        void close();
    }

    static Binding activity(Activity activity, Runnable back) {
        return Build.VERSION.SDK_INT >= 33
                ? new Api33(activity.getOnBackInvokedDispatcher(), back)
                : LEGACY;
    }

    static Binding dialog(Dialog dialog, Runnable back) {
        return Build.VERSION.SDK_INT >= 33
                ? new Api33(dialog.getOnBackInvokedDispatcher(), back)
                : LEGACY;
    }

    private static final class Api33 implements Binding {
        private final OnBackInvokedDispatcher dispatcher;
        private final OnBackInvokedCallback callback;
        private boolean registered;

        Api33(OnBackInvokedDispatcher dispatcher, Runnable back) {
            this.dispatcher = dispatcher;
            // The callback is created once, so unregistering removes the same object that was
            // registered.
            callback = back::run;
        }

        @Override
        public void enabled(boolean value) {
            // Repeated calls with the same value are ignored, so the callback is never registered
            // twice or unregistered while not registered.
            if (value == registered) return;
            if (value) {
                dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            } else {
                dispatcher.unregisterOnBackInvokedCallback(callback);
            }
            registered = value;
        }

        @Override
        public void close() {
            enabled(false);
        }
    }

    /**
     * The shared no-op binding returned below API 33.
     */
    private static final Binding LEGACY = new Binding() {
        @Override
        public void enabled(boolean value) {
        }

        @Override
        public void close() {
        }
    };

    private GuardBackNavigation() {
    }
}
