/*
 * Funnels ad rendering failures through one static pipeline. handleRenderingError picks a severity
 * from the category and wraps everything in an ErrorInfo. It then logs it, keeps it in a bounded
 * shared map, hands it to registered listeners, reports it to analytics, and last runs an optional
 * recovery action. The network, JavaScript and WebView helpers only build message and details
 * strings before entering that pipeline. The error map, sequence counter and listener list are
 * static, so all callers share them. toAdException turns an ErrorInfo into an AdException by
 * category.
 */
package org.prebid.mobile.rendering.errors;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.analytics.PrebidAnalyticsManager;
import org.prebid.mobile.analytics.events.ErrorEvent;
import org.prebid.mobile.api.exceptions.AdException;

/**
 * Centralized error handling for ad rendering operations.
 * Logs, categorizes, stores and reports errors.
 */
public class AdRenderingErrorHandler {
    private static final String logTag = AdRenderingErrorHandler.class.getSimpleName();

    // Error categories for better handling
    public enum ErrorCategory {
        NETWORK_ERROR,
        PARSING_ERROR,
        RENDERING_ERROR,
        WEBVIEW_ERROR,
        TRACKING_ERROR,
        TIMEOUT_ERROR,
        VALIDATION_ERROR,
        JAVASCRIPT_ERROR,
        MEMORY_ERROR,
        UNKNOWN_ERROR
    }

    // Error severity levels
    public enum ErrorSeverity {
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }

    // Store recent errors for debugging
    private static final ConcurrentHashMap<String, ErrorInfo> recentErrors = new ConcurrentHashMap<>();
    /**
     * Supplies a unique suffix for each stored key, so two errors of the same category stored in
     * the same millisecond do not overwrite each other in recentErrors.
     */
    private static final AtomicLong errorSequence = new AtomicLong();
    /**
     * Copy-on-write list: notifyListeners iterates a snapshot, so a listener that registers or
     * unregisters during a callback does not change the current pass.
     */
    private static final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    static String getLogTag() {
        return logTag;
    }

    /**
     * Error listener for external error reporting
     */
    public interface ErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    /**
     * Error information container
     */
    public static class ErrorInfo {
        public final ErrorCategory category;
        public final ErrorSeverity severity;
        public final String message;
        public final String details;
        public final String eventSource;
        public final long timestamp;

        public ErrorInfo(ErrorCategory category, ErrorSeverity severity,
                        String message, String details, String eventSource) {
            this.category = category;
            this.severity = severity;
            this.message = message;
            this.details = details;
            this.eventSource = eventSource;
            // Taken at construction, not passed in; getRecentErrors and the eviction in storeError
            // order entries by this value, not by the map key.
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Handle rendering errors with automatic categorization and recovery
     */
    public static void handleRenderingError(
            @NonNull Context context,
            @NonNull ErrorCategory category,
            @NonNull String message,
            @Nullable String details,
            @Nullable String eventSource,
            @Nullable ErrorRecoveryAction recoveryAction
    ) {
        // Determine severity based on category
        ErrorSeverity severity = determineSeverity(category);

        // Create error info
        ErrorInfo errorInfo = new ErrorInfo(category, severity, message, details, eventSource);

        // Log based on severity
        logError(errorInfo);

        // Store for debugging
        storeError(errorInfo);

        // Notify listeners
        notifyListeners(errorInfo);

        // Track in analytics
        trackError(errorInfo);

        // Attempt recovery if provided and error is not critical
        if (recoveryAction != null && severity != ErrorSeverity.CRITICAL) {
            // Only CRITICAL is excluded, so VALIDATION_ERROR and MEMORY_ERROR never recover.
            // Recovery comes last, so logging, storage, listeners and analytics have already seen
            // the error, and a throwing action is caught inside attemptRecovery.
            attemptRecovery(context, errorInfo, recoveryAction);
        }
    }

    /**
     * Handle network errors with a logging recovery action
     */
    public static void handleNetworkError(
            @NonNull String url,
            int retryCount
    ) {
        String details = "URL: " + url;

        // This recovery only logs the URL at debug level and sends no request; NETWORK_ERROR maps
        // to MEDIUM, so handleRenderingError does run it.
        ErrorRecoveryAction recoveryAction = new ErrorRecoveryAction() {
            @Override
            public void recover(Context context) {
                LogUtil.debug(getLogTag(), "Retry action for URL: " + url);
            }
        };

        // With retryCount 2 the message becomes "Network request failed (attempt 2)" and details
        // "URL: " plus the url; no event source is given.
        handleRenderingError(
            null,
            ErrorCategory.NETWORK_ERROR,
            "Network request failed (attempt " + retryCount + ")",
            details,
            null,
            recoveryAction
        );
    }

    /**
     * Handle JavaScript errors
     */
    public static void handleJavaScriptError(
            @NonNull String error,
            @NonNull String scriptSource,
            int lineNumber
    ) {
        String message = "JavaScript error: " + error;
        String details = "Source: " + scriptSource + ", Line: " + lineNumber;

        // JAVASCRIPT_ERROR falls to LOW severity, so this is logged only at debug level.
        handleRenderingError(
            null,
            ErrorCategory.JAVASCRIPT_ERROR,
            message,
            details,
            null,
            null // No recovery for JS errors
        );
    }

    /**
     * Handle WebView errors
     */
    public static void handleWebViewError(
            @NonNull String url,
            int errorCode,
            @NonNull String description
    ) {
        String message = "WebView error " + errorCode + ": " + description;
        String details = "URL: " + url;

        // With errorCode 404 and description "Not Found" the message is "WebView error 404: Not
        // Found"; WEBVIEW_ERROR is HIGH, so it is logged as an error.
        handleRenderingError(
            null,
            ErrorCategory.WEBVIEW_ERROR,
            message,
            details,
            null,
            null
        );
    }

    /**
     * Create an AdException from error info
     */
    public static AdException toAdException(@NonNull ErrorInfo errorInfo) {
        String type;
        // PARSING_ERROR and VALIDATION_ERROR share one label; every other category except
        // NETWORK_ERROR, such as TIMEOUT_ERROR or WEBVIEW_ERROR, gets the internal error label.
        switch (errorInfo.category) {
            case NETWORK_ERROR:
                type = "Server error";
                break;
            case PARSING_ERROR:
            case VALIDATION_ERROR:
                type = "Invalid request";
                break;
            default:
                type = "SDK internal error";
        }

        // Null details are concatenated as the text "null", so message "X" with no details yields
        // "X - null".
        return new AdException(type, errorInfo.message + " - " + errorInfo.details);
    }

    /**
     * Register an error listener
     */
    public static void registerErrorListener(@NonNull ErrorListener listener) {
        // contains compares with equals, so registering the same listener twice keeps a single
        // entry.
        if (listener != null && !errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }
    }

    /**
     * Unregister an error listener
     */
    public static void unregisterErrorListener(@NonNull ErrorListener listener) {
        // Removes the first equal entry; removing a listener that was never registered changes
        // nothing.
        errorListeners.remove(listener);
    }

    /**
     * Clear all recent errors
     */
    public static void clearErrors() {
        // Empties the map shared by all callers; errorSequence is not reset, so later keys stay
        // unique.
        recentErrors.clear();
    }

    /**
     * Get recent errors for debugging, newest first
     */
    @NonNull
    public static List<ErrorInfo> getRecentErrors(int maxCount) {
        // Sorting a copy leaves the concurrent map untouched.
        List<ErrorInfo> errors = new ArrayList<>(recentErrors.values());
        errors.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        // Returns a subList view of the sorted copy: fewer stored errors than maxCount returns
        // them all, zero returns an empty list, and a negative maxCount makes subList throw
        // IndexOutOfBoundsException.
        return errors.subList(0, Math.min(errors.size(), maxCount));
    }

    // Private helper methods

    private static ErrorSeverity determineSeverity(ErrorCategory category) {
        // TRACKING_ERROR, TIMEOUT_ERROR, JAVASCRIPT_ERROR and UNKNOWN_ERROR reach the default
        // branch and get LOW.
        switch (category) {
            case NETWORK_ERROR:
            case PARSING_ERROR:
                return ErrorSeverity.MEDIUM;
            case RENDERING_ERROR:
            case WEBVIEW_ERROR:
                return ErrorSeverity.HIGH;
            case VALIDATION_ERROR:
            case MEMORY_ERROR:
                return ErrorSeverity.CRITICAL;
            default:
                return ErrorSeverity.LOW;
        }
    }

    private static void logError(ErrorInfo errorInfo) {
        // A parsing failure formats as "[MEDIUM] PARSING_ERROR: msg - details"; null details print
        // as "null".
        String message = String.format("[%s] %s: %s - %s",
            errorInfo.severity,
            errorInfo.category,
            errorInfo.message,
            errorInfo.details
        );

        switch (errorInfo.severity) {
            case LOW:
                LogUtil.debug(logTag, message);
                break;
            case MEDIUM:
                LogUtil.warning(logTag, message);
                break;
            case HIGH:
            case CRITICAL:
                LogUtil.error(logTag, message);
                break;
        }
    }

    private static void storeError(ErrorInfo errorInfo) {
        // Keys combine category, time and a sequence number, for example
        // "NETWORK_ERROR_1700000000000_1". Entries are
        // ordered by ErrorInfo.timestamp, not by the key.
        String key = errorInfo.category + "_" + System.currentTimeMillis() + "_" + errorSequence.incrementAndGet();
        recentErrors.put(key, errorInfo);

        // Above 100 errors, drop the oldest one
        if (recentErrors.size() > 100) {
            // The scan starts from the current time and keeps the entry with the smallest
            // timestamp, removing just one entry per call.
            long oldestTimestamp = System.currentTimeMillis();
            String oldestKey = null;

            for (String k : recentErrors.keySet()) {
                // get can return null if another thread removed the key after iteration reached
                // it, hence the null check.
                ErrorInfo info = recentErrors.get(k);
                if (info != null && info.timestamp < oldestTimestamp) {
                    oldestTimestamp = info.timestamp;
                    oldestKey = k;
                }
            }

            if (oldestKey != null) {
                recentErrors.remove(oldestKey);
            }
        }
    }

    private static void notifyListeners(ErrorInfo errorInfo) {
        // Listeners run synchronously on the calling thread in registration order; an Exception
        // from one is logged and the remaining listeners still run.
        for (ErrorListener listener : errorListeners) {
            try {
                listener.onError(errorInfo);
            } catch (Exception e) {
                // Never crash because of listener issues
                LogUtil.error(logTag, "Error notifying listener: " + e.getMessage());
            }
        }
    }

    /**
     * Runs for every handled error regardless of severity; category and severity are sent as enum
     * names such as "NETWORK_ERROR" and "MEDIUM".
     */
    private static void trackError(ErrorInfo errorInfo) {
        // Track in analytics system
        PrebidAnalyticsManager.getInstance().trackEvent(
            new ErrorEvent(
                errorInfo.eventSource,
                errorInfo.category.name(),
                errorInfo.severity.name(),
                errorInfo.message,
                errorInfo.details
            )
        );
    }

    private static void attemptRecovery(Context context, ErrorInfo errorInfo,
                                       ErrorRecoveryAction recoveryAction) {
        try {
            LogUtil.debug(logTag, "Attempting recovery for: " + errorInfo.message);
            recoveryAction.recover(context);
        } catch (Exception e) {
            LogUtil.error(logTag, "Recovery failed: " + e.getMessage());
            // Don't throw - just log the recovery failure
        }
    }

    /**
     * Interface for error recovery actions
     */
    public interface ErrorRecoveryAction {
        /**
         * Receives the context given to handleRenderingError, which the network, JavaScript and
         * WebView helpers pass as null.
         */
        void recover(Context context);
    }
}
