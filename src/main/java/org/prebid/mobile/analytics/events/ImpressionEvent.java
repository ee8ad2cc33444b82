/*
 * Event for an ad impression with optional viewability data. trackImpression attaches
 * ViewabilityData only when it is given. putEventParams then writes the percentage in view, the
 * time in view and full visibility, and adds nothing when no data was set.
 */
package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.prebid.mobile.analytics.PrebidAnalyticsManager;

public class ImpressionEvent extends AnalyticsEvent {
    private PrebidAnalyticsManager.ViewabilityData viewability;

    public ImpressionEvent(@NonNull String sessionId) {
        super(EventType.IMPRESSION, sessionId);
    }

    @Override
    protected void putEventParams(Map eventParams) {
        if (viewability != null) {
            eventParams.put("percentage_in_view", viewability.percentageInView);
            eventParams.put("time_in_view_ms", viewability.timeInViewMs);
            eventParams.put("was_fully_visible", viewability.fullyVisible);
        }
    }

    /**
     * Passing null clears any viewability set earlier, so putEventParams writes no viewability
     * keys.
     */
    public void setViewability(@Nullable PrebidAnalyticsManager.ViewabilityData viewability) {
        this.viewability = viewability;
    }
}
