/*
 * Collects click-handling statistics in one shared instance obtained through getInstance. Each
 * record call bumps atomic counters and appends a ClickMetric to a queue capped at 100 entries.
 * getPerformanceStats reads the counters into an immutable PerformanceStats snapshot, and reset
 * zeroes everything. No lock spans the counters, so a snapshot taken during a record call can mix
 * values from before and after that call's updates.
 */
package org.prebid.mobile.rendering.utils.performance;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.prebid.mobile.LogUtil;

/**
 * Performance monitoring for click handling.
 * 
 * This class tracks key metrics like:
 * - Click load times
 * - Internal and external browser usage
 * - Cache hits
 * - Failed clicks
 */
public class ClickPerformanceMonitor {
    
    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String logTag = ClickPerformanceMonitor.class.getSimpleName();
    
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * monitor.
     */
    private static ClickPerformanceMonitor instance;
    
    public enum BrowserType { INTERNAL, EXTERNAL }
    
    /**
     * Sum of all record calls, successful and failed; it is the divisor for both the average load
     * time and the success rate.
     */
    private final AtomicLong totalClicks = new AtomicLong(0);
    /**
     * Only successful clicks add to this sum, yet the average divides it by totalClicks, which
     * also counts failures.
     */
    private final AtomicLong totalLoadTime = new AtomicLong(0);
    private final AtomicInteger internalClicks = new AtomicInteger(0);
    private final AtomicInteger externalClicks = new AtomicInteger(0);
    private final AtomicInteger failedClicks = new AtomicInteger(0);
    /**
     * Raised both by successful clicks with fromCache true and by recordCacheHit, so it can exceed
     * totalClicks.
     */
    private final AtomicLong cacheHits = new AtomicLong(0);
    
    // Ring buffer for recent metrics (last 100 clicks)
    private final ConcurrentLinkedQueue<ClickMetric> recentMetrics = new ConcurrentLinkedQueue<>();
    /**
     * addMetric trims the queue back to this size after each insert.
     */
    private static final int MAX_RECENT_METRICS = 100;
    
    public static synchronized ClickPerformanceMonitor getInstance() {
        if (instance == null) {
            instance = new ClickPerformanceMonitor();
        }
        return instance;
    }
    
    /**
     * Record a successful click event with timing information.
     */
    public void recordSuccessfulClick(long loadTimeMs, @NonNull BrowserType browserType, boolean fromCache) {
        totalClicks.incrementAndGet();
        totalLoadTime.addAndGet(loadTimeMs);
        
        // Any value other than INTERNAL counts as external. A null browserType takes this else
        // branch, then throws at the log line below after the counters and the metric were already
        // recorded.
        if (browserType == BrowserType.INTERNAL) {
            internalClicks.incrementAndGet();
        } else {
            externalClicks.incrementAndGet();
        }
        
        if (fromCache) {
            cacheHits.incrementAndGet();
        }
        
        // The timestamp is wall-clock time at recording, not the start of the click.
        ClickMetric metric = new ClickMetric(
                System.currentTimeMillis(),
                loadTimeMs,
                browserType,
                true,
                fromCache
        );
        addMetric(metric);
        
        LogUtil.debug(logTag, String.format("Click recorded: %dms, %s browser, cache: %s",
                loadTimeMs, browserType.name().toLowerCase(), fromCache));
    }
    
    /**
     * Record a failed click event.
     */
    public void recordFailedClick(long loadTimeMs, @Nullable String failureReason) {
        // A failure counts toward totalClicks, which lowers both the average load time and the
        // success rate.
        totalClicks.incrementAndGet();
        failedClicks.incrementAndGet();
        
        ClickMetric metric = new ClickMetric(
                System.currentTimeMillis(),
                loadTimeMs,
                null,
                false,
                false
        );
        // Set after construction because it is the only non-final field of ClickMetric.
        metric.failureReason = failureReason;
        addMetric(metric);
        
        LogUtil.error(logTag, String.format("Click failed after %dms: %s", loadTimeMs, failureReason));
    }
    
    /**
     * Record a cache hit for URL resolution.
     */
    public void recordCacheHit() {
        // Does not touch totalClicks, so hits recorded here raise cacheHits without counting as
        // clicks.
        cacheHits.incrementAndGet();
    }
    
    /**
     * Get current performance statistics.
     */
    @NonNull
    public PerformanceStats getPerformanceStats() {
        long totalClicksValue = totalClicks.get();
        // With no clicks the all-zero stats are returned, which also avoids dividing by zero
        // below.
        if (totalClicksValue == 0) {
            return new PerformanceStats();
        }
        
        // Integer division truncates; for example, 1000 ms over 3 clicks gives 333.
        long avgLoadTime = totalLoadTime.get() / totalClicksValue;
        
        return new PerformanceStats(
                totalClicksValue,
                avgLoadTime,
                internalClicks.get(),
                externalClicks.get(),
                failedClicks.get(),
                cacheHits.get(),
                calculateSuccessRate()
        );
    }
    
    /**
     * Calculate overall success rate.
     */
    private double calculateSuccessRate() {
        long total = totalClicks.get();
        // Guards the division when reset runs between the caller's check and this read.
        if (total == 0) return 0.0;
        
        long successes = total - failedClicks.get();
        // For example, 10 clicks with 2 failures gives 8 / 10 * 100 = 80.0.
        return ((double) successes / total) * 100.0;
    }
    
    /**
     * Add a metric to the ring buffer, maintaining size limit.
     */
    private void addMetric(ClickMetric metric) {
        // New metrics join at the tail and poll removes from the head, so the oldest go first;
        // concurrent callers may briefly push the size past 100 before the loop trims it.
        recentMetrics.offer(metric);
        
        // Keep only recent metrics
        while (recentMetrics.size() > MAX_RECENT_METRICS) {
            recentMetrics.poll();
        }
    }
    
    /**
     * Reset all statistics.
     */
    public void reset() {
        // The fields are zeroed one at a time, so a concurrent snapshot may see some reset and
        // others not.
        totalClicks.set(0);
        totalLoadTime.set(0);
        internalClicks.set(0);
        externalClicks.set(0);
        failedClicks.set(0);
        cacheHits.set(0);
        recentMetrics.clear();
        
        LogUtil.debug(logTag, "Performance metrics reset");
    }
    
    /**
     * Performance statistics data class.
     */
    public static class PerformanceStats {
        public final long totalClicks;
        public final long averageLoadTimeMs;
        public final int internalBrowserClicks;
        public final int externalBrowserClicks;
        public final int failedClicks;
        public final long cacheHits;
        public final double successRate;
        
        public PerformanceStats() {
            // Zero for every field, matching the empty-monitor case in getPerformanceStats.
            this(0, 0, 0, 0, 0, 0, 0.0);
        }
        
        public PerformanceStats(long totalClicks, long averageLoadTimeMs, 
                               int internalBrowserClicks, int externalBrowserClicks,
                               int failedClicks, long cacheHits, double successRate) {
            this.totalClicks = totalClicks;
            this.averageLoadTimeMs = averageLoadTimeMs;
            this.internalBrowserClicks = internalBrowserClicks;
            this.externalBrowserClicks = externalBrowserClicks;
            this.failedClicks = failedClicks;
            this.cacheHits = cacheHits;
            this.successRate = successRate;
        }
        
        @Override
        public String toString() {
            // successRate is already a percentage; %.1f%% prints it with one decimal and a literal
            // percent sign, e.g. 80.0%.
            return String.format("ClickPerformanceStats{clicks=%d, avgLoad=%dms, internal=%d, external=%d, failed=%d, cacheHits=%d, success=%.1f%%}",
                    totalClicks, averageLoadTimeMs, internalBrowserClicks, externalBrowserClicks, 
                    failedClicks, cacheHits, successRate);
        }
    }
    
    /**
     * Individual click metric data class.
     */
    private static class ClickMetric {
        final long timestamp;
        final long loadTimeMs;
        final BrowserType browserType;
        final boolean success;
        final boolean fromCache;
        /**
         * Null for successful clicks and for failures recorded without a reason.
         */
        String failureReason;
        
        ClickMetric(long timestamp, long loadTimeMs, BrowserType browserType, 
                   boolean success, boolean fromCache) {
            this.timestamp = timestamp;
            this.loadTimeMs = loadTimeMs;
            this.browserType = browserType;
            this.success = success;
            this.fromCache = fromCache;
        }
    }
}
