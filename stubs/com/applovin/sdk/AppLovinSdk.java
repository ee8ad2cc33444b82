/*
 * Stand-in for AppLovin's AppLovinSdk: one instance per process with its settings; initialize completes
 * on the main looper and reports success. The mediation debugger is not part
 * of the stand-in.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile AppLovinSdkConfiguration configuration;

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public AppLovinSdkSettings getSettings() { return settings; }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            this.configuration = new AppLovinSdkConfiguration(configuration);
            if (listener != null) listener.onSdkInitialized(this.configuration);
        });
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "The mediation debugger is not available in this build");
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
