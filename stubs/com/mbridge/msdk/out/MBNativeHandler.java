/*
 * Stand-in for Mintegral's MBNativeHandler: load posts one campaign (or the load error) to the native
 * listener; registering a campaign's view logs its impression.
 */
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBNativeHandler {
    private static final String PLACEMENT_ID = "placement_id";
    private static final String UNIT_ID = "unit_id";

    private final Map<String, Object> properties;
    private NativeListener.NativeAdListener listener;
    private boolean released;

    public MBNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PLACEMENT_ID, placementId);
        properties.put(UNIT_ID, unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) { this.listener = listener; }

    public void load() {
        String placementId = (String) properties.get(PLACEMENT_ID);
        String unitId = (String) properties.get(UNIT_ID);
        StandIn.post(() -> {
            if (released || listener == null) return;
            String error = StandIn.check(placementId, unitId);
            if (error != null) listener.onAdLoadError(error);
            else listener.onAdLoaded(Collections.singletonList(new Campaign(unitId)), 0);
        });
    }

    public void registerView(View view, Campaign campaign) {
        registerView(view, Collections.singletonList(view), campaign);
    }

    /**
     * Clicks are not wired to the given views and onAdClick is never called here, unlike the real
     * handler, which makes them clickable.
     */
    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
        StandIn.post(() -> {
            if (!released && listener != null) listener.onLoggingImpression(0);
        });
    }

    public void release() { released = true; }
}
