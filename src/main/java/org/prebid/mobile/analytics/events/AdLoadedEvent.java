/*
 * Event for a loaded ad, carrying its load time and an optional creative id.
 * PrebidAnalyticsManager adds the load time to the session total. putEventParams writes both
 * values and leaves out creative_id when it is null.
 */
package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class AdLoadedEvent extends AnalyticsEvent {
    private final long loadTimeMs;
    private final String creativeId;

    public AdLoadedEvent(@NonNull String sessionId, long loadTimeMs, @Nullable String creativeId) {
        super(EventType.AD_LOADED, sessionId);
        this.loadTimeMs = loadTimeMs;
        this.creativeId = creativeId;
    }

    @Override
    protected void putEventParams(Map eventParams) {
        eventParams.put("load_time_ms", loadTimeMs);
        if (creativeId != null) {
            eventParams.put("creative_id", creativeId);
        }
    }

    public long getLoadTimeMs() {
        return loadTimeMs;
    }
}
