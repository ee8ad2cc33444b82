/*
 * Stand-in for Google Mobile Ads' ResponseInfo: the id of one ad response and the adapter that served it
 * (the stand-in's own AdMob adapter); toString is the JSON form that callers parse.
 */
package com.google.android.gms.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loaded;

    ResponseInfo(String adUnitId, long latencyMillis) {
        this(adUnitId, latencyMillis, null);
    }

    /** customAdapterClass: the custom event's adapter that served, or null for the stand-in's own. */
    ResponseInfo(String adUnitId, long latencyMillis, String customAdapterClass) {
        this.loaded = new AdapterResponseInfo(adUnitId, latencyMillis, customAdapterClass);
    }

    public String getResponseId() { return responseId; }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loaded; }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("Response ID", responseId)
                    .put("Mediation Adapter Class Name", loaded.adapterClassName())
                    .put("Adapter Responses", new JSONArray().put(loaded.toJson()))
                    .toString(2);
        } catch (JSONException e) {
            return "Error forming toString output.";
        }
    }
}
