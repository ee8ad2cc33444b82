// Stand-in for Adjust SDK v5 (com.adjust.sdk.Adjust). The Adjust server is not here: what the app
// tracks is recorded in the log (tag Adjust); the adid is made once per install at initSdk and kept
// in the app's private preferences; attribution is unknown (all fields null) until the host hands in
// the Adjust server's answer (attributionReceived); purchases come back "not_verified". Listeners run
// on the main looper.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Adjust {
    private static final List<OnAdidReadListener> waitingForAdid = new ArrayList<>();
    private static String adid;
    private static AdjustConfig config;
    private static AdjustAttribution attribution = new AdjustAttribution();

    private Adjust() {}

    public static void initSdk(AdjustConfig config) {
        SharedPreferences prefs = config.context.getSharedPreferences("adjust", Context.MODE_PRIVATE);
        List<OnAdidReadListener> waiting;
        synchronized (Adjust.class) {
            adid = prefs.getString("adid", null);
            if (adid == null) {
                adid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("adid", adid).apply();
            }
            waiting = new ArrayList<>(waitingForAdid);
            waitingForAdid.clear();
            Adjust.config = config;
        }
        record("init " + config);
        for (OnAdidReadListener listener : waiting) post(() -> listener.onAdidRead(adid));
    }

    public static void getAdid(OnAdidReadListener listener) {
        String id;
        synchronized (Adjust.class) {
            id = adid;
            if (id == null) waitingForAdid.add(listener);
        }
        if (id != null) post(() -> listener.onAdidRead(id));
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        AdjustAttribution current;
        synchronized (Adjust.class) { current = attribution; }
        post(() -> listener.onAttributionRead(current));
    }

    /** The Adjust server's attribution answer for this install, as the host hands it in; the app's listener hears of it. */
    public static void attributionReceived(AdjustAttribution received) {
        OnAttributionChangedListener listener;
        synchronized (Adjust.class) {
            attribution = received;
            listener = config == null ? null : config.attributionChangedListener;
        }
        if (listener != null) post(() -> listener.onAttributionChanged(received));
    }

    public static void trackEvent(AdjustEvent event) {
        record(event.toString());
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        record(adRevenue.toString());
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        record(sharing.toString());
    }

    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        record(deeplink.toString());
    }

    public static void verifyPlayStorePurchase(AdjustPlayStorePurchase purchase, OnPurchaseVerificationFinishedListener listener) {
        record("verify " + purchase);
        post(() -> listener.onVerificationFinished(new AdjustPurchaseVerificationResult("not_verified")));
    }

    public static void onResume() {
        record("session resumed");
    }

    public static void onPause() {
        record("session paused");
    }

    private static void record(String what) {
        boolean started;
        synchronized (Adjust.class) { started = adid != null; }
        Log.i("Adjust", started ? what : "SDK not initialised, dropped: " + what);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
