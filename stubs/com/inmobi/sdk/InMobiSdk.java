/*
 * Stand-in for InMobi's InMobiSdk: init completes on the main looper (an error for an empty account id,
 * else success); consent, unified id and publisher signals are kept as set.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class InMobiSdk {
    private static volatile boolean initialized;
    private static volatile JSONObject partnerGDPRConsent = new JSONObject();
    private static volatile JSONObject publisherProvidedUnifiedId = new JSONObject();

    private InMobiSdk() {}

    public static boolean isSDKInitialized() { return initialized; }

    /**
     * The context is ignored and the account id is only checked for emptiness, with no account
     * contacted, while InMobi uses both to start its SDK.
     */
    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        if (consent != null) partnerGDPRConsent = consent;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accountId == null || accountId.trim().isEmpty()) {
                listener.onInitializationComplete(new Error("Account id cannot be null or empty"));
                return;
            }
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    public static void setPartnerGDPRConsent(JSONObject consent) { partnerGDPRConsent = consent; }

    public static void setPublisherProvidedUnifiedId(JSONObject id) { publisherProvidedUnifiedId = id; }

    public static final class PublisherSignals {
        private static final Map<String, Object> signals = new HashMap<>();

        private PublisherSignals() {}

        public static synchronized void putPublisherSignals(Map<String, Object> values) { signals.putAll(values); }
    }
}
