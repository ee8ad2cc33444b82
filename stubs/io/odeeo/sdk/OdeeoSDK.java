/*
 * Stand-in for Odeeo's OdeeoSDK: initialize completes on the main looper and tells the listener (a
 * failure for an empty app key); privacy, user id, custom attributes and the pause state are kept as set.
 */
package io.odeeo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.odeeo.sdk.common.SdkInitializationListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OdeeoSDK {
    private static volatile SdkInitializationListener initializationListener;
    private static volatile boolean initialized;
    private static volatile boolean doNotSell;
    private static volatile boolean paused;
    private static volatile String publisherUserId;
    private static final Map<String, String> customAttributes = new ConcurrentHashMap<>();

    private OdeeoSDK() {}

    static boolean isInitialized() { return initialized; }

    public static void setOnInitializationListener(SdkInitializationListener listener) { initializationListener = listener; }

    public static void initialize(Activity activity, String appKey) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean valid = appKey != null && !appKey.trim().isEmpty();
            if (valid) initialized = true;
            SdkInitializationListener listener = initializationListener;
            if (listener == null) return;
            if (valid) listener.onInitializationSucceed();
            else listener.onInitializationFailed(1, "Invalid app key");
        });
    }

    public static void setDoNotSell(boolean value) { doNotSell = value; }
    public static void setPublisherUserID(String id) { publisherUserId = id; }

    /** A null value removes the attribute. */
    public static void addCustomAttribute(String key, String value) {
        if (value == null) customAttributes.remove(key); else customAttributes.put(key, value);
    }

    public static void onPause() { paused = true; }
    public static void onResume() { paused = false; }
}
