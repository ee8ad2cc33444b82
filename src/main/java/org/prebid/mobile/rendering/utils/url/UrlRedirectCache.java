package org.prebid.mobile.rendering.utils.url;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Cache for URL redirect resolutions to avoid re-resolving the same URLs.
 * 
 * This cache stores the resolved final URL for each original URL.
 */
public class UrlRedirectCache {
    
    private static UrlRedirectCache instance;
    /**
     * Keyed by the original URL; entries expire after CACHE_TTL and count toward MAX_CACHE_SIZE.
     */
    private final ConcurrentHashMap<String, CachedUrl> redirects = new ConcurrentHashMap<>();
    
    // Cache TTL in milliseconds (2 hours)
    private static final long CACHE_TTL = TimeUnit.HOURS.toMillis(2);
    
    // Maximum cache size
    private static final int MAX_CACHE_SIZE = 100;
    
    /**
     * Created on the first call; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized UrlRedirectCache getInstance() {
        if (instance == null) {
            instance = new UrlRedirectCache();
        }
        return instance;
    }
    
    /**
     * Get cached resolved URL if available and not expired.
     */
    @Nullable
    public CachedUrlResult getCachedUrl(@NonNull String originalUrl) {
        // An expired entry is removed here and reported as a miss (null).
        CachedUrl cached = redirects.get(originalUrl);
        
        if (cached != null && !cached.isExpired()) {
            return new CachedUrlResult(cached.resolvedUrl, cached.metadata);
        }
        
        // Clean up expired entry
        if (cached != null) {
            redirects.remove(originalUrl);
        }
        
        return null;
    }

    /**
     * Cache resolved URL with optional metadata.
     */
    public void cacheResolvedUrl(@NonNull String originalUrl, @NonNull String resolvedUrl, @Nullable String metadata) {
        // URLs that did not redirect are never stored, so lookups for them always miss.
        if (originalUrl.equals(resolvedUrl)) {
            // No redirect occurred, no need to cache
            return;
        }
        
        // Drop expired entries, then evict the oldest one if the cache is full
        evictExpired();
        // At most one entry is evicted, chosen by the earliest cachedAtMillis. This is skipped
        // when originalUrl is already a key, since the put below then replaces that key in place.
        if (redirects.size() >= MAX_CACHE_SIZE && !redirects.containsKey(originalUrl)) {
            // Remove the oldest entry
            String oldestKey = null;
            // Starting at Long.MAX_VALUE lets any real timestamp win. On ties, the first entry met
            // in iteration order is kept as oldest.
            long oldestTime = Long.MAX_VALUE;
            
            for (Map.Entry<String, CachedUrl> entry : redirects.entrySet()) {
                if (entry.getValue().cachedAtMillis < oldestTime) {
                    oldestTime = entry.getValue().cachedAtMillis;
                    oldestKey = entry.getKey();
                }
            }
            
            if (oldestKey != null) {
                redirects.remove(oldestKey);
            }
        }
        
        // Replacing an entry resets cachedAtMillis, which restarts its two-hour TTL.
        redirects.put(originalUrl, new CachedUrl(resolvedUrl, metadata));
    }
    
    /**
     * Evict expired entries from the cache.
     */
    private void evictExpired() {
        // Scans the whole map on every write and every getCacheSize call.
        redirects.entrySet().removeIf(entry -> isExpiredEntry(entry));
    }
    
    private static boolean isExpiredEntry(Map.Entry<String, CachedUrl> entry) {
        return entry.getValue().isExpired();
    }
    
    /**
     * Clear all cached URLs.
     */
    public void clearCache() {
        redirects.clear();
    }
    
    /**
     * Get cache size.
     */
    public int getCacheSize() {
        evictExpired(); // Clean up before returning size
        return redirects.size();
    }
    
    /**
     * Result object containing cached URL and metadata.
     */
    public static class CachedUrlResult {
        public final String resolvedUrl;
        public final String metadata;
        
        public CachedUrlResult(String resolvedUrl, String metadata) {
            this.resolvedUrl = resolvedUrl;
            this.metadata = metadata;
        }
    }
    
    /**
     * Internal cached URL entry with expiration tracking.
     */
    private static class CachedUrl {
        final String resolvedUrl;
        final String metadata;
        final long cachedAtMillis;
        
        CachedUrl(String resolvedUrl, String metadata) {
            this.resolvedUrl = resolvedUrl;
            this.metadata = metadata;
            this.cachedAtMillis = System.currentTimeMillis();
        }
        
        boolean isExpired() {
            // The comparison is strictly greater than, so an entry is still valid at exactly
            // 7,200,000 ms and expires one ms later. It uses wall-clock time, so clock changes
            // shift expiry.
            return System.currentTimeMillis() - cachedAtMillis > CACHE_TTL;
        }
    }
}
