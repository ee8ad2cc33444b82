/* Stand-in for Google Mobile Ads' AdapterResponseInfo: which adapter served a response, and how fast. */
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdapterResponseInfo {
    private final String adUnitId;
    private final long latencyMillis;

    AdapterResponseInfo(String adUnitId, long latencyMillis) {
        this.adUnitId = adUnitId;
        this.latencyMillis = latencyMillis;
    }

    String adapterClassName() { return AdMobAdapter.class.getName(); }

    public String getAdSourceName() { return AdMobAdapter.class.getSimpleName(); }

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
