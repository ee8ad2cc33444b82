/*
 * A singleton that receives ad lifecycle events, keeps counters for each session and hands every
 * event to registered adapters. The track methods build an event and pass it to trackEvent. If
 * enabled, trackEvent updates the session's SessionMetrics on the caller's thread, then queues
 * dispatch to the adapters on one background thread, so adapters see events in the order they were
 * submitted. flush is queued on the same thread, so it runs after any events already queued. Click
 * tracking also records to the shared ClickPerformanceMonitor, which resetSession clears along
 * with that session's counters.
 */
package org.prebid.mobile.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.analytics.events.AdLoadedEvent;
import org.prebid.mobile.analytics.events.AdRequestEvent;
import org.prebid.mobile.analytics.events.AnalyticsEvent;
import org.prebid.mobile.analytics.events.BidResponseEvent;
import org.prebid.mobile.analytics.events.ClickEvent;
import org.prebid.mobile.analytics.events.ImpressionEvent;
import org.prebid.mobile.analytics.events.WinNotificationEvent;
import org.prebid.mobile.rendering.utils.performance.ClickPerformanceMonitor;

public class PrebidAnalyticsManager {

    private static final String TAG = "PrebidAnalyticsManager";
    private static PrebidAnalyticsManager instance;

    /**
     * A copy-on-write list lets the background thread iterate over adapters while addAdapter or
     * removeAdapter run on other threads.
     */
    private final List<AnalyticsAdapter> adapters = new CopyOnWriteArrayList<>();
    /**
     * One worker thread, so dispatch and flush tasks run one at a time in the order they were
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a session id to its counters. Entries are created on first lookup by getSessionMetrics
     * and removed only by resetSession.
     */
    private final Map<String, SessionMetrics> sessionMetrics = new ConcurrentHashMap<>();
    /**
     * When false, trackEvent drops every event before any metrics update or dispatch.
     */
    private boolean enabled = true;
    private boolean debugMode = false;

    // Performance monitoring
    private final ClickPerformanceMonitor clickMonitor;

    /**
     * The constructor is private, so the only way to get an instance is getInstance.
     */
    private PrebidAnalyticsManager() {
        this.clickMonitor = ClickPerformanceMonitor.getInstance();
    }

    /**
     * Counters changed by updateMetrics. startTimeMs is set when the object is created for a
     * session.
     */
    public static class SessionMetrics {
        public long startTimeMs = System.currentTimeMillis();
        public int adRequests = 0;
        public int adsLoaded = 0;
        public int impressions = 0;
        public int clicks = 0;
        public int errors = 0;
        public double totalBidPrice = 0.0;
        public long totalLoadTimeMs = 0;

        /**
         * Returns a percentage: with 4 requests and 3 loads, 3 / 4 * 100 = 75.0. With no requests
         * it returns 0 instead of dividing by zero.
         */
        public double getFillRate() {
            return adRequests > 0 ? (double) adsLoaded / adRequests * 100 : 0;
        }

        /**
         * Returns the mean load time per loaded ad: 3 loads totalling 900 ms give 300.0. adsLoaded
         * rises for every AD_LOADED event, but totalLoadTimeMs grows only when the event is an
         * AdLoadedEvent.
         */
        public double getAverageLoadTime() {
            return adsLoaded > 0 ? (double) totalLoadTimeMs / adsLoaded : 0;
        }
    }

    /**
     * An immutable viewability snapshot that trackImpression attaches to an ImpressionEvent.
     */
    public static class ViewabilityData {
        public final float percentageInView;
        public final long timeInViewMs;
        public final boolean fullyVisible;

        public ViewabilityData(float percentage, long timeMs, boolean fullyVisible) {
            this.percentageInView = percentage;
            this.timeInViewMs = timeMs;
            this.fullyVisible = fullyVisible;
        }
    }

    /**
     * Runs after every dispatch queued before it, because the executor has only one thread.
     */
    public void flush() {
        executor.execute(this::flushAdapters);
    }

    /**
     * Synchronized on the manager, so updates from concurrent trackEvent callers do not
     * interleave. An event with a null session id is not counted but is still dispatched. A
     * BID_RESPONSE adds its price only when it is flagged winning. Types without a case here, such
     * as WIN_NOTIFICATION, change no counter.
     */
    private synchronized void updateMetrics(AnalyticsEvent event) {
        String sessionId = event.getSessionId();
        if (sessionId == null) return;

        SessionMetrics metrics = getSessionMetrics(sessionId);

        switch (event.getEventType()) {
            case AD_REQUEST:
                metrics.adRequests++;
                break;
            case AD_LOADED:
                metrics.adsLoaded++;
                if (event instanceof AdLoadedEvent) {
                    metrics.totalLoadTimeMs += ((AdLoadedEvent) event).getLoadTimeMs();
                }
                break;
            case IMPRESSION:
                metrics.impressions++;
                break;
            case CLICK:
                metrics.clicks++;
                break;
            case ERROR:
                metrics.errors++;
                break;
            case BID_RESPONSE:
                if (event instanceof BidResponseEvent) {
                    BidResponseEvent bidEvent = (BidResponseEvent) event;
                    if (bidEvent.isWinning()) {
                        metrics.totalBidPrice += bidEvent.getBidPrice();
                    }
                }
                break;
        }
    }

    /**
     * The session id is not used; each session gets fresh counters whose start time is the moment
     * of creation.
     */
    private static SessionMetrics createSessionMetrics(String sessionId) {
        return new SessionMetrics();
    }

    /**
     * Runs on the executor thread. Each adapter call sits in its own try block, so an exception
     * from one adapter is logged and the rest still receive the event.
     */
    private void dispatchEvent(AnalyticsEvent event) {
        for (AnalyticsAdapter adapter : adapters) {
            try {
                adapter.track(event);
            } catch (Exception e) {
                LogUtil.error(TAG, "Error in analytics adapter: " + e.getMessage());
            }
        }
    }

    /**
     * Isolates each adapter the same way as dispatchEvent, so one failing flush does not stop the
     * others.
     */
    private void flushAdapters() {
        for (AnalyticsAdapter adapter : adapters) {
            try {
                adapter.flush();
            } catch (Exception e) {
                LogUtil.error(TAG, "Error flushing adapter: " + e.getMessage());
            }
        }
    }

    /**
     * Creates the instance lazily while holding the class lock, so concurrent first calls share
     * one instance.
     */
    @NonNull
    public static synchronized PrebidAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new PrebidAnalyticsManager();
        }
        return instance;
    }

    /**
     * Creates and stores counters on first lookup, so reading metrics for an unknown id registers
     * that id.
     */
    @NonNull
    public SessionMetrics getSessionMetrics(@NonNull String sessionId) {
        return sessionMetrics.computeIfAbsent(sessionId, id -> createSessionMetrics(id));
    }

    public void addAdapter(@NonNull AnalyticsAdapter adapter) {
        adapters.add(adapter);
        LogUtil.debug(TAG, "Added analytics adapter: " + adapter.getClass().getSimpleName());
    }

    public void removeAdapter(@NonNull AnalyticsAdapter adapter) {
        adapters.remove(adapter);
    }

    /**
     * The click monitor comes from ClickPerformanceMonitor.getInstance rather than being kept per
     * session, so resetting any one session clears click performance for all sessions.
     */
    public void resetSession(@NonNull String sessionId) {
        sessionMetrics.remove(sessionId);
        clickMonitor.reset(); // Reset click metrics
    }

    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void trackAdLoaded(@NonNull String sessionId, long loadTimeMs, @Nullable String creativeId) {
        AdLoadedEvent event = new AdLoadedEvent(sessionId, loadTimeMs, creativeId);
        trackEvent(event);
    }

    /**
     * params may be null and is passed to setExtras unchanged.
     */
    public void trackAdRequest(@NonNull String sessionId, @NonNull String configId, @Nullable Map<String, Object> params) {
        AnalyticsEvent event = new AdRequestEvent(sessionId, configId);
        event.setExtras(params);
        trackEvent(event);
    }

    /**
     * The event is built with winning false, so this price is not added to totalBidPrice.
     */
    public void trackBidResponse(@NonNull String sessionId, @NonNull String bidderCode,
                                 double price, @Nullable String currency, long latencyMs) {
        BidResponseEvent event = new BidResponseEvent(sessionId, bidderCode, price, currency, latencyMs);
        trackEvent(event);
    }

    /**
     * Records the click to the performance monitor first. The event then carries the load time,
     * the cache flag and the enum constant's name as the browser type.
     */
    public void trackClick(@NonNull String sessionId, @NonNull String clickUrl,
                           long loadTimeMs, @NonNull ClickPerformanceMonitor.BrowserType browserType,
                           boolean usedCache) {
        // Record the click performance
        clickMonitor.recordSuccessfulClick(loadTimeMs, browserType, usedCache);

        // Create analytics event
        ClickEvent event = new ClickEvent(sessionId, clickUrl);
        event.setLoadTimeMs(loadTimeMs);
        event.setBrowserType(browserType.name());
        event.setUsedCache(usedCache);

        trackEvent(event);
    }

    /**
     * Records the failure with the current wall-clock time. On the event, load time stays 0 and
     * browser type stays null.
     */
    public void trackClickFailure(@NonNull String sessionId, @NonNull String clickUrl,
                                  @NonNull String errorReason) {
        // Record the failed click
        clickMonitor.recordFailedClick(System.currentTimeMillis(), errorReason);

        // Create analytics event
        ClickEvent event = new ClickEvent(sessionId, clickUrl);
        event.setFailed(true);
        event.setErrorReason(errorReason);

        trackEvent(event);
    }

    /**
     * The counters are updated before dispatch is queued, so metrics already reflect an event by
     * the time adapters receive it.
     */
    public void trackEvent(@NonNull AnalyticsEvent event) {
        if (!enabled) return;

        if (debugMode) {
            LogUtil.debug(TAG, "Analytics Event: " + event.toString());
        }

        // Update session metrics
        updateMetrics(event);

        // Dispatch to adapters
        executor.execute(() -> dispatchEvent(event));
    }

    public void trackImpression(@NonNull String sessionId, @Nullable ViewabilityData viewabilityData) {
        ImpressionEvent event = new ImpressionEvent(sessionId);
        if (viewabilityData != null) {
            event.setViewability(viewabilityData);
        }
        trackEvent(event);
    }

    /**
     * WIN_NOTIFICATION has no case in updateMetrics, so only the adapters see these events.
     */
    public void trackWinNotification(@NonNull String sessionId, @NonNull String bidderCode,
                                     @Nullable String nurl, boolean success) {
        WinNotificationEvent event = new WinNotificationEvent(sessionId, bidderCode, nurl, success);
        trackEvent(event);
    }
}
