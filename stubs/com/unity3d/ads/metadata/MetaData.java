/* Stand-in for Unity Ads' MetaData: key-value settings, kept once committed. */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {}

    public boolean set(String key, Object value) {
        pending.put(key, value);
        return true;
    }

    /**
     * Committed values only sit in this static map, while Unity Ads applies committed metadata to
     * its SDK.
     */
    public void commit() {
        synchronized (committed) {
            committed.putAll(pending);
        }
        pending.clear();
    }
}
