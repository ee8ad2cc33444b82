package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Error event; a missing session id is reported as "unknown".
 */
public class ErrorEvent extends AnalyticsEvent {
    /**
     * Event for an error, carrying category, severity, message and optional details as strings.
     * PrebidAnalyticsManager counts it in the session's errors field. putEventParams writes the
     * three required fields under keys prefixed with error_ and adds error_details only when
     * details is non-null.
     */
    private final String category;
    private final String severity;
    private final String message;
    private final String details;

    public ErrorEvent(@Nullable String sessionId, @NonNull String category,
                      @NonNull String severity, @NonNull String message, @Nullable String details) {
        // The substitution groups errors that have no session under that literal id instead of
        // passing a null session id on.
        super(EventType.ERROR, sessionId != null ? sessionId : "unknown");
        this.category = category;
        this.severity = severity;
        this.message = message;
        this.details = details;
    }

    @Override
    protected void putEventParams(Map eventParams) {
        eventParams.put("error_category", category);
        eventParams.put("error_severity", severity);
        eventParams.put("error_message", message);
        if (details != null) {
            eventParams.put("error_details", details);
        }
    }
}
