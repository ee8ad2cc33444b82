package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the analytics events: its type, its session and any extras, and the event's own params
 * that each subclass adds in putEventParams.
 */
public abstract class AnalyticsEvent {

    public enum EventType {
        AD_REQUEST,
        BID_RESPONSE,
        AD_LOADED,
        IMPRESSION,
        CLICK,
        ERROR,
        WIN_NOTIFICATION
    }

    private final EventType eventType;
    private final String sessionId;
    private final long timestamp = System.currentTimeMillis();
    private Map<String, Object> extras;

    protected AnalyticsEvent(@NonNull EventType eventType, @Nullable String sessionId) {
        this.eventType = eventType;
        this.sessionId = sessionId;
    }

    @NonNull
    public EventType getEventType() {
        return eventType;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    public void setExtras(@Nullable Map<String, Object> extras) {
        this.extras = extras;
    }

    protected abstract void putEventParams(Map eventParams);

    /**
     * The event as one map: event_type, session_id, timestamp, extras (when set), then the
     * subclass's params.
     */
    @NonNull
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("event_type", eventType.name());
        map.put("session_id", sessionId);
        map.put("timestamp", timestamp);
        if (extras != null) {
            map.put("extras", extras);
        }
        putEventParams(map);
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        return "AnalyticsEvent" + toMap();
    }
}
