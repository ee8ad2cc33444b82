package org.prebid.mobile.rendering.views.webview;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.prebid.mobile.LogUtil;

/**
 * Static helpers that detach and release a WebView.
 */
public class WebViewCleanupHelper {
    
    private static final String logTag = WebViewCleanupHelper.class.getSimpleName();

    /**
     * Clear Handler callbacks and Runnable fields declared on View.
     */
    private static void clearViewHandlers(View view) {
        // Only fields declared on View itself are matched, by name substring. Because the catch
        // wraps the whole loop, one failing field leaves all later fields untouched.
        try {
            Field[] fields = View.class.getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().contains("Handler") || field.getName().contains("Runnable")) {
                    field.setAccessible(true);
                    Object value = field.get(view);
                    if (value instanceof Handler) {
                        ((Handler) value).removeCallbacksAndMessages(null);
                    } else if (value instanceof Runnable) {
                        field.set(view, null);
                    }
                }
            }
        } catch (Exception ignored) {
            // Reflection may fail; ignore
        }
    }

    /**
     * Safely cleanup WebView to prevent memory leaks.
     * This method should be called when WebView is no longer needed.
     */
    public static void cleanupWebView(WebView webView) {
        // A null view is a no-op.
        if (webView == null) return;
        
        // A failure in any step skips every later step, including destroy.
        try {
            // Remove JavaScript interfaces before destroying
            webView.removeJavascriptInterface("jsBridge");
            // Interfaces are removed only by these exact names; an interface registered under any
            // other name stays.
            webView.removeJavascriptInterface("Android");
            
            // Stop loading
            webView.stopLoading();
            
            // Clear any pending handlers
            clearViewHandlers(webView);
            
            // Remove from parent view to break references
            ViewParent parent = webView.getParent();
            // The view is detached only when its parent is a ViewGroup.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            
            // Clear WebView client references
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            // This inner try keeps a failure here from aborting the remaining steps.
            try {
                webView.setPictureListener(null);  // Remove picture listener to prevent leaks
            } catch (Exception ignored) {
                // Not supported on every device; ignore
            }
            webView.setDownloadListener(null);
            
            // Clear any tags that might hold references
            webView.setTag(null);
            
            // Clear resource and cache
            webView.clearHistory();
            // true also deletes the cache files kept on disk.
            webView.clearCache(true);
            webView.clearFormData();
            
            // Load blank page to clear references
            webView.loadUrl("about:blank");
            
            // Remove all child views
            webView.removeAllViews();
            
            // Clear any SSL certificate error allowances
            webView.clearSslPreferences();
            
            // Clear animation
            webView.clearAnimation();
            
            // Destroy WebView - this should be called last
            webView.destroy();
            
        } catch (Exception ex) {
            // Only the message is logged, without the stack trace.
            LogUtil.error(logTag, "Error during WebView cleanup: " + ex.getMessage());
        }
    }

    /**
     * Clear WebView's internal context reference.
     * This requires reflection and should be used carefully.
     */
    public static void releaseWebViewContext(WebView webView) {
        try {
            // The field is looked up on View, where it is declared. A null webView makes set throw, and the
            // catch swallows that along with any other failure.
            Field contextField = View.class.getDeclaredField("mContext");
            contextField.setAccessible(true);
            contextField.set(webView, null);
        } catch (Exception ignored) {
            // Reflection may fail on some devices, that's ok
        }
    }
}
