/*
 * Stand-in for Google Mobile Ads' MobileAds: initialization completes on the main looper and reports the
 * stand-in itself ready; request configuration, app volume and web view registration are kept as set.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MobileAds {
    private static final VersionInfo VERSION = new VersionInfo(24, 4, 0);
    private static volatile InitializationStatus initializationStatus;
    private static volatile RequestConfiguration requestConfiguration = RequestConfiguration.defaults();
    private static volatile float appVolume = 1f;
    private static volatile boolean adapterInitializationDisabled;
    private static final Set<WebView> registeredWebViews = Collections.newSetFromMap(new WeakHashMap<>());

    private MobileAds() {}

    public static void initialize(Context context) {
        initialize(context, null);
    }

    /**
     * The context is unused, and initialization never fails, unlike Google's SDK.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandIn.post(() -> {
            AdapterStatus ready = () -> AdapterStatus.State.READY;
            Map<String, AdapterStatus> map = adapterInitializationDisabled
                    ? Collections.emptyMap()
                    : Collections.singletonMap(MobileAds.class.getName(), ready);
            InitializationStatus status = () -> map;
            initializationStatus = status;
            if (listener != null) listener.onInitializationComplete(status);
        });
    }

    /** Null until initialize has completed. */
    public static InitializationStatus getInitializationStatus() { return initializationStatus; }

    public static void disableMediationAdapterInitialization(Context context) {
        adapterInitializationDisabled = true;
    }

    public static VersionInfo getVersion() { return VERSION; }

    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
        appVolume = volume;
    }

    public static void registerWebView(WebView webView) {
        synchronized (registeredWebViews) {
            registeredWebViews.add(webView);
        }
    }

    /** The stand-in has no ad inspector: the listener hears that it could not open. */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        StandIn.post(() -> listener.onAdInspectorClosed(
                new AdInspectorError(0, "The ad inspector is not available in this build.", StandIn.DOMAIN)));
    }
}
