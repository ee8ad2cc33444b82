/*
 * Event for one bidder response, holding bidder code, price, currency, latency and a winning flag
 * that can be changed. The flag stays false until setWinning is called, and only winning events
 * add their price to session totals in PrebidAnalyticsManager.
 */
package org.prebid.mobile.analytics.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class BidResponseEvent extends AnalyticsEvent {
    private final String bidderCode;
    private final double bidPrice;
    private final String currency;
    private final long latencyMs;
    private boolean winning;

    public BidResponseEvent(@NonNull String sessionId, @NonNull String bidderCode,
                            double bidPrice, @Nullable String currency, long latencyMs) {
        super(EventType.BID_RESPONSE, sessionId);
        this.bidderCode = bidderCode;
        this.bidPrice = bidPrice;
        // A null currency becomes "USD", so the currency entry written by putEventParams is never
        // null.
        this.currency = currency != null ? currency : "USD";
        this.latencyMs = latencyMs;
    }

    @Override
    protected void putEventParams(Map eventParams) {
        eventParams.put("bidder", bidderCode);
        eventParams.put("bid_price", bidPrice);
        eventParams.put("currency", currency);
        eventParams.put("latency_ms", latencyMs);
        eventParams.put("is_winning", winning);
    }

    public double getBidPrice() {
        return bidPrice;
    }

    public boolean isWinning() {
        return winning;
    }

    public void setWinning(boolean winning) {
        this.winning = winning;
    }
}
