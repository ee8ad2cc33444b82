package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Event for an ad request, tagged with its config id. It is counted in the session's adRequests,
 * and putEventParams writes the id under config_id.
 */
public class AdRequestEvent extends AnalyticsEvent {
    private final String configId;

    public AdRequestEvent(@NonNull String sessionId, @NonNull String configId) {
        super(EventType.AD_REQUEST, sessionId);
        this.configId = configId;
    }

    @Override
    protected void putEventParams(Map eventParams) {
        eventParams.put("config_id", configId);
    }
}
