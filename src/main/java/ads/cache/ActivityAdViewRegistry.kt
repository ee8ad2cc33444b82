/*
 * Keeps a process-wide registry of views grouped by an owner key, each view mapped to a Boolean
 * flag. New views are filed under whatever key currentOwner holds at call time, while lookups and
 * removals scan every owner's ActivityAdView. Each operation catches any Throwable and reports it
 * through ErrorReporter instead of throwing.
 */
package ads.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

object ActivityAdViewRegistry {

    val currentOwner = AtomicReference<Any>("crackle")

    val viewsByOwner = ConcurrentHashMap<Any, ActivityAdView>()

    fun addView(view: Any) {
        try {
            // getOrPut creates the owner's ActivityAdView on first use; adding a view that is
            // already present resets its flag to false.
            viewsByOwner.getOrPut(currentOwner.get()) { ActivityAdView() }.adViews[view] = false
        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                exceptionMessage = t.stackTraceToString(),
                apiName = "ADD_ACTIVITY_AD_VIEW_EXCEPTION"
            )
        }
    }

    fun isTracked(view: Any): Boolean {
        return try {
            for ((_, activityAdView) in viewsByOwner) {
                val isTrackedInThisOverlay = activityAdView.adViews[view]
                if (isTrackedInThisOverlay != null) {
                    // Returns the flag from the first owner holding the view; ConcurrentHashMap
                    // fixes no order across owners.
                    return isTrackedInThisOverlay
                }
            }
            // A view found under no owner returns true, the same answer as when the scan throws.
            true
        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                exceptionMessage = t.stackTraceToString(),
                apiName = "GET_ACTIVITY_AD_VIEW_EXCEPTION"
            )
            true
        }
    }

    fun removeView(view: Any) {
        try {
            for ((_, activityAdView) in viewsByOwner) {
                // Removes the view from every owner, not only the current one.
                activityAdView.adViews.remove(view)
            }
        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                exceptionMessage = t.stackTraceToString(),
                apiName = "REMOVE_ACTIVITY_AD_VIEW_EXCEPTION"
            )
        }
    }
}
