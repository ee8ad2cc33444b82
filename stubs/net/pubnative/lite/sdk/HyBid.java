/*
 * Stand-in for Verve's HyBid: initialize completes on the main looper (false for an empty app token or no
 * application, else true); the user data manager exists once initialized.
 */
package net.pubnative.lite.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public final class HyBid {
    public interface InitialisationListener {
        void onInitialisationFinished(boolean success);
    }

    private static volatile UserDataManager userDataManager;

    private HyBid() {}

    public static boolean isInitialized() { return userDataManager != null; }

    public static UserDataManager getUserDataManager() { return userDataManager; }

    public static void initialize(String appToken, Application application, InitialisationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean success = appToken != null && !appToken.trim().isEmpty() && application != null;
            if (success && userDataManager == null) userDataManager = new UserDataManager();
            if (listener != null) listener.onInitialisationFinished(success);
        });
    }
}
