package org.prebid.mobile.rendering.utils.url;

/**
 * Configuration for browser preference behavior.
 */
public class BrowserPreference {
    
    /**
     * Only the two *_ONLY values turn fallback off; AUTO and both PREFER_* values allow it (see
     * allowsFallback).
     */
    public enum Type {
        /**
         * Default preference; allows fallback.
         */
        AUTO,
        
        /**
         * Prefer the internal browser.
         */
        PREFER_INTERNAL,
        
        /**
         * Prefer the external browser.
         */
        PREFER_EXTERNAL,
        
        /**
         * Always use external browser only (no fallback attempts).
         */
        EXTERNAL_ONLY,
        
        /**
         * Always use internal browser only (no fallback on failure).
         */
        INTERNAL_ONLY
    }
    
    /**
     * Process-wide static values shared by every caller. AUTO makes both shouldPreferInternal and
     * shouldPreferExternal return false.
     */
    private static Type globalPreference = Type.AUTO;
    private static int internalBrowserTimeout = 5000; // 5 seconds default
    
    /**
     * Get the global browser preference.
     */
    public static Type getGlobalPreference() {
        return globalPreference;
    }
    
    /**
     * Set the global browser preference.
     */
    public static void setGlobalPreference(Type preference) {
        globalPreference = preference;
    }
    
    /**
     * Get timeout for internal browser launch attempts (in milliseconds).
     */
    public static int getInternalBrowserTimeout() {
        return internalBrowserTimeout;
    }
    
    /**
     * Set timeout for internal browser launch attempts (in milliseconds).
     * Default is 5000ms (5 seconds).
     */
    public static void setInternalBrowserTimeout(int timeoutMs) {
        // Values under 1000 are raised to 1000; 200, 0 and negative inputs all become 1000.
        internalBrowserTimeout = Math.max(1000, timeoutMs); // Minimum 1 second
    }
    
    /**
     * Check if preference allows fallback.
     */
    public static boolean allowsFallback() {
        return globalPreference != Type.EXTERNAL_ONLY && 
               globalPreference != Type.INTERNAL_ONLY;
    }
    
    /**
     * Check if preference favors internal browser.
     */
    public static boolean shouldPreferInternal() {
        // INTERNAL_ONLY counts as preferring internal here while allowsFallback reports false for
        // it; EXTERNAL_ONLY behaves the same way below.
        return globalPreference == Type.PREFER_INTERNAL || 
               globalPreference == Type.INTERNAL_ONLY;
    }
    
    /**
     * Check if preference favors external browser.
     */
    public static boolean shouldPreferExternal() {
        return globalPreference == Type.PREFER_EXTERNAL || 
               globalPreference == Type.EXTERNAL_ONLY;
    }
}
