/*
 * Event reporting whether a win notification for a bidder was sent, with an optional notice URL.
 * putEventParams writes the success flag under sent and adds nurl only when it is non-null.
 * updateMetrics has no case for this type, so it reaches adapters but changes no session counter.
 */
package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class WinNotificationEvent extends AnalyticsEvent {
    private final String bidderCode;
    private final String nurl;
    private final boolean success;

    public WinNotificationEvent(@NonNull String sessionId, @NonNull String bidderCode,
                                @Nullable String nurl, boolean success) {
        super(EventType.WIN_NOTIFICATION, sessionId);
        this.bidderCode = bidderCode;
        this.nurl = nurl;
        this.success = success;
    }

    @Override
    protected void putEventParams(Map eventParams) {
        eventParams.put("bidder", bidderCode);
        eventParams.put("sent", success);
        if (nurl != null) {
            eventParams.put("nurl", nurl);
        }
    }
}
