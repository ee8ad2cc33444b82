package org.prebid.mobile.rendering.models;

/**
 * Controls how browser clicks are handled in ad interactions.
 * This allows publishers to control whether ad clicks open in external browsers
 * or within the app's internal WebView.
 */
public class BrowserClickHandling {
    
    /**
     * Browser preference options for ad click handling
     */
    public enum BrowserPreference {
        /**
         * Always use external browser for clicks
         */
        EXTERNAL_BROWSER,
        
        /**
         * Always use internal WebView for clicks
         */
        INTERNAL_BROWSER,
        
        /**
         * Automatically decide based on the URL
         */
        AUTO
    }
    
    // Global preference for all ad clicks
    private static BrowserPreference globalBrowserPreference = BrowserPreference.AUTO;
    
    /**
     * Sets the global browser preference for all ad clicks
     * 
     * @param preference The browser preference to use
     */
    public static void setGlobalBrowserPreference(BrowserPreference preference) {
        // The value is static and applies to every ad in the process. Passing null makes the
        // switch in shouldUseExternalBrowser throw NullPointerException.
        globalBrowserPreference = preference;
    }
    
    /**
     * Gets the current global browser preference
     * 
     * @return The current browser preference
     */
    public static BrowserPreference getGlobalBrowserPreference() {
        return globalBrowserPreference;
    }
    
    /**
     * Determines if a URL should be opened in an external browser based on the current preference
     * 
     * @param url The URL to check
     * @return true if the URL should be opened in external browser, false otherwise
     */
    public static boolean shouldUseExternalBrowser(String url) {
        // EXTERNAL_BROWSER returns true even for a null URL. Only AUTO looks at the URL.
        switch (globalBrowserPreference) {
            case EXTERNAL_BROWSER:
                return true;
                
            case INTERNAL_BROWSER:
                return false;
                
            case AUTO:
            default:
                // Auto logic based on URL type:
                // - App store URLs open externally
                // - Deep links open externally
                // - Other web URLs open internally
                return isExternalIntentUrl(url);
        }
    }
    
    /**
     * Determines if a URL is meant to open in an external app or browser
     * 
     * @param url The URL to check
     * @return true if the URL should open externally
     */
    private static boolean isExternalIntentUrl(String url) {
        // Under AUTO, a null URL opens internally.
        if (url == null) return false;
        
        String lowerUrl = url.toLowerCase();
        
        // App store links
        if (lowerUrl.contains("play.google.com") || 
            lowerUrl.contains("apps.apple.com") || 
            lowerUrl.contains("itunes.apple.com")) {
            return true;
        }
        
        // Deep links
        if (lowerUrl.startsWith("market://") ||
            lowerUrl.startsWith("tel:") ||
            lowerUrl.startsWith("sms:") ||
            lowerUrl.startsWith("mailto:") ||
            lowerUrl.startsWith("geo:") ||
            lowerUrl.startsWith("whatsapp:")) {
            return true;
        }
        
        return false;
    }
}
