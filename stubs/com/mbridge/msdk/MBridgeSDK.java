/*
 * Stand-in for Mintegral's SDK entry (MBridgeSDK): init posts success on the main looper when the app id
 * and key are given (an app id is digits), else the failure; the user's consent and do-not-track choice
 * are kept.
 */
package com.mbridge.msdk;

import android.content.Context;

import com.mbridge.msdk.out.SDKInitStatusListener;
import com.mbridge.msdk.out.StandIn;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    private static final String APP_ID = "appId";
    private static final String APP_KEY = "appKey";
    private int consentStatus = -1;
    private boolean doNotTrack;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put(APP_ID, appId);
        configuration.put(APP_KEY, appKey);
        return configuration;
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        String appId = configuration.get(APP_ID);
        String appKey = configuration.get(APP_KEY);
        StandIn.post(() -> {
            if (appKey == null || appKey.isEmpty()) listener.onInitFail("appKey is empty");
            else if (appId == null || !appId.matches("\\d+")) listener.onInitFail("appId is invalid: " + appId);
            else listener.onInitSuccess();
        });
    }

    /** 1 when the user consents, 0 when not. */
    public void setConsentStatus(Context context, int status) { consentStatus = status; }

    public void setDoNotTrackStatus(boolean status) { doNotTrack = status; }
}
