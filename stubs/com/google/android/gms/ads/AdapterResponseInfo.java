/* Stand-in for Google Mobile Ads' AdapterResponseInfo: which adapter served a response, and how fast. */
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdapterResponseInfo {
    private final String adUnitId;
    private final long latencyMillis;
    private final String customAdapterClass;

    AdapterResponseInfo(String adUnitId, long latencyMillis, String customAdapterClass) {
        this.adUnitId = adUnitId;
        this.latencyMillis = latencyMillis;
        this.customAdapterClass = customAdapterClass;
    }

    String adapterClassName() { return customAdapterClass != null ? customAdapterClass : AdMobAdapter.class.getName(); }

    /** A custom event's ad is from the source AdMob names "Custom Event". */
    public String getAdSourceName() { return customAdapterClass != null ? "Custom Event" : AdMobAdapter.class.getSimpleName(); }

    public String getAdSourceInstanceId() { return adUnitId; }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("Adapter", adapterClassName())
                .put("Latency", latencyMillis)
                .put("Ad Source Name", getAdSourceName())
                .put("Ad Source Instance ID", adUnitId)
                .put("Credentials", new JSONObject());
    }
}
