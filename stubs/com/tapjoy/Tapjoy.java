/*
 * Stand-in for Tapjoy's Tapjoy: connect answers on the main looper (failure for an empty SDK key); user
 * tags, tracked purchases and the activity state are kept locally. No offer can be completed here, so the
 * currency balance stays 0; asking for it before connecting fails.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Tapjoy {
    private static final Set<String> userTags = Collections.synchronizedSet(new LinkedHashSet<>());
    private static volatile boolean connected;
    private static volatile boolean debugEnabled;
    private static volatile int balance;
    private static volatile Activity startedActivity;

    private Tapjoy() {}

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setDebugEnabled(boolean enabled) { debugEnabled = enabled; }

    public static void activateInstallReferrerClient(Context context) {
        Log.d("Tapjoy", "install referrer client: no referrer in this build");
    }

    public static void connect(Context context, String sdkKey, Hashtable<?, ?> flags, TJConnectListener listener) {
        post(() -> {
            // Any key that is not blank connects here, while the real Tapjoy.connect checks the
            // key with Tapjoy's servers.
            connected = sdkKey != null && !sdkKey.trim().isEmpty();
            if (listener == null) return;
            if (connected) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
    }

    public static boolean isConnected() { return connected; }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static Set<String> getUserTags() {
        synchronized (userTags) {
            return new LinkedHashSet<>(userTags);
        }
    }

    public static void clearUserTags() { userTags.clear(); }

    public static void addUserTag(String tag) { userTags.add(tag); }

    public static void trackPurchase(String sku, String currencyCode, double price, String campaignId) {
        // This only logs, while the real SDK reports the purchase to Tapjoy.
        Log.i("Tapjoy", "purchase " + sku + " " + price + " " + currencyCode);
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        post(() -> {
            // The balance is always 0 and the currency name empty here, unlike Tapjoy, which gives
            // the user's virtual currency.
            if (connected) listener.onGetCurrencyBalanceResponse("", balance);
            else listener.onGetCurrencyBalanceResponseFailure("Tapjoy is not connected");
        });
    }

    public static void onActivityStart(Activity activity) { startedActivity = activity; }

    public static void onActivityStop(Activity activity) {
        if (startedActivity == activity) startedActivity = null;
    }
}
