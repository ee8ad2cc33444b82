package org.prebid.mobile.rendering.utils;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import org.prebid.mobile.LogUtil;

/**
 * Utility class to validate and fix common issues with ad markup from SSPs
 * that may have HTML attribute formatting issues.
 */
public class AdMarkupValidator {
    private static final String logTag = AdMarkupValidator.class.getSimpleName();
    
    // Pattern to detect potentially unsafe content
    private static final Pattern unsafeContentPattern = Pattern.compile(
        "(<script[^>]*>.*?</script>)|" +  // Script tags
        "(javascript:)|" +                 // JavaScript protocol
        "(on\\w+\\s*=)",                   // Event handlers
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    
    // Pattern to detect HTML tags
    private static final Pattern htmlTagPattern = Pattern.compile(
        "<[^>]+>",
        Pattern.CASE_INSENSITIVE
    );
    
    /**
     * Result of ad markup validation
     */
    public static class ValidationResult {
        public final boolean isValid;
        public final String message;
        public final String sanitizedMarkup;
        public final boolean isFullHtmlDocument;
        
        public ValidationResult(boolean isValid, String message, String sanitizedMarkup) {
            this(isValid, message, sanitizedMarkup, false);
        }
        
        public ValidationResult(boolean isValid, String message, String sanitizedMarkup, boolean isFullHtmlDocument) {
            this.isValid = isValid;
            this.message = message;
            this.sanitizedMarkup = sanitizedMarkup;
            this.isFullHtmlDocument = isFullHtmlDocument;
        }
    }
    
    /**
     * Validates and sanitizes ad markup to fix common issues
     * such as unquoted attributes
     * 
     * @param adMarkup The original ad markup from the bid response
     * @return Validation result with sanitized markup
     */
    public static ValidationResult validateAdMarkup(String adMarkup) {
        // isEmpty is also true for null, so null markup returns an invalid result instead of
        // throwing.
        if (TextUtils.isEmpty(adMarkup)) {
            return new ValidationResult(false, "ADM is empty", "");
        }
        
        // Check if ADM is too large (> 1MB)
        if (adMarkup.length() > 1048576) {
            LogUtil.warning(logTag, "ADM exceeds maximum size: " + adMarkup.length());
            return new ValidationResult(false, "ADM too large", "");
        }
        
        // Check if it's a full HTML document
        boolean isFullHtmlDocument = adMarkup.trim().toLowerCase().startsWith("<!doctype") || 
                                    adMarkup.trim().toLowerCase().contains("<html");
        
        if (isFullHtmlDocument) {
            LogUtil.debug(logTag, "ADM is a full HTML document (InMobi style)");
        } else if (!htmlTagPattern.matcher(adMarkup).find()) {
            LogUtil.warning(logTag, "ADM doesn't appear to be valid HTML");
        }
        
        // Sanitize common issues
        String sanitizedMarkup = sanitizeMarkup(adMarkup);
        
        // The message reports "ADM sanitized" only when a replacement actually changed the text.
        boolean wasChanged = !adMarkup.equals(sanitizedMarkup);
        if (wasChanged) {
            LogUtil.debug(logTag, "ADM was sanitized - common HTML attributes fixed");
        }
        
        return new ValidationResult(
            true, 
            wasChanged ? "ADM sanitized" : "ADM valid", 
            sanitizedMarkup,
            isFullHtmlDocument
        );
    }
    
    /**
     * Sanitizes ad markup to fix common formatting issues from various SSPs
     * 
     * @param markup Original markup
     * @return Sanitized markup
     */
    private static String sanitizeMarkup(String markup) {
        // Attribute quoting runs before the image fix. Each step receives the previous step's
        // output.
        String result = markup;
        
        // Fix common unquoted attributes
        result = quoteAttributes(result);
        
        // Fix hidden img tags (1x1 pixels)
        result = fixHiddenImages(result);
        
        return result;
    }
    
    /**
     * Adds quotes to common unquoted HTML attributes:
     * target=_blank and type=text/javascript
     */
    private static String quoteAttributes(String markup) {
        String result = markup;
        
        // Fix common unquoted attribute patterns
        result = result.replaceAll("target=_blank", "target=\"_blank\"");
        result = result.replaceAll("type=text/javascript", "type=\"text/javascript\"");
        
        return result;
    }
    
    /**
     * Fixes hidden 1x1 pixel images that have style="display:none"
     */
    private static String fixHiddenImages(String markup) {
        // Replace display:none with visibility:hidden and position:absolute
        // for 1x1 pixel images to maintain loading but prevent visual display
        Pattern hiddenImgPattern = Pattern.compile(
            "(<img[^>]*width=[\"']?1[\"']?[^>]*height=[\"']?1[\"']?[^>]*style=[\"']?)" +
            "display:\\s*none;?" +
            "([\"']?[^>]*>)"
        );
        
        // The tag must list width=1, then height=1, then style, in that order. Only the first
        // display:none in the style is replaced. For example, <img width=1 height=1
        // style="display:none"> becomes <img width=1 height=1
        // style="visibility:hidden;position:absolute;">.
        return hiddenImgPattern.matcher(markup).replaceAll("$1visibility:hidden;position:absolute;$2");
    }
    
    /**
     * Checks if markup is actually just a URL
     * 
     * @param markup The ad markup to check
     * @return true if it's just a URL
     */
    public static boolean isUrlOnly(String markup) {
        // markup must not be null. Any "<" or ">" means the text is treated as markup, not a bare
        // URL.
        String trimmed = markup.trim();
        return (trimmed.startsWith("http://") || trimmed.startsWith("https://")) &&
               !trimmed.contains("<") && !trimmed.contains(">");
    }
    
    /**
     * Wraps a URL response in basic HTML for WebView rendering
     * 
     * @param url The URL from the DSP
     * @param width Ad width
     * @param height Ad height
     * @return HTML wrapper around the URL
     */
    public static String wrapUrlInHtml(String url, int width, int height) {
        // htmlEncode escapes the single quote, so a quote in the URL cannot end the src attribute.
        // For example, width 320 and height 50 produce width='320' height='50'.
        return String.format(Locale.US,
            "<html><body style='margin:0;padding:0;'>" +
            "<iframe src='%s' width='%d' height='%d' frameborder='0' scrolling='no'></iframe>" +
            "</body></html>",
            TextUtils.htmlEncode(url), width, height
        );
    }
}
