/*
 * Keeps ad views' auto refresh in step with the activity lifecycle through
 * ActivityAdViewRegistry.viewsByOwner, keyed by the activity's hashCode string. Create and resume
 * record that key as currentOwner. Pause marks each view of the activity and of the shared
 * "crackle" owner as paused (map value true) and pauses its refresh; resume sets the value back to
 * false and restarts refresh. Stop launches LoadAdCoroutine, and destroy drops the activity's
 * entry. Resume and pause send any Throwable to ErrorReporter instead of letting it leave the
 * callback.
 */
package ads.cache

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView

internal class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The key must be built the same way in every callback, since it is both the current owner
        // and the map key.
        ActivityAdViewRegistry.currentOwner.set(activity.hashCode().toString())
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        try {
            ActivityAdViewRegistry.currentOwner.set(activity.hashCode().toString())
            // getOrPut gives a resumed activity an entry even if none was registered, so the flag
            // check below always has an object.
            val ownerViews = ActivityAdViewRegistry.viewsByOwner.getOrPut(activity.hashCode().toString()) { ActivityAdView() }
            // The first resume only clears the flag; later resumes restart auto refresh.
            if (!ownerViews.isFirstTime.compareAndSet(true, false)) {
                // Every view of this owner is marked not paused, but only views with a non-empty
                // adFormats list restart refresh.
                ownerViews.adViewMap.forEach { (view, _) ->
                    ActivityAdViewRegistry.viewsByOwner[activity.hashCode().toString()]?.adViewMap?.set(view, false)
                    if (view is CrackleAdView && view.adFormats.isNotEmpty()) view.startAutoRefresh()
                    if (view is CrackleMediationAdView && view.adFormats.isNotEmpty()) view.startAutoRefresh()
                }
            }
            // Views under the "crackle" owner that were paused restart on every resume.
            ActivityAdViewRegistry.viewsByOwner["crackle"]?.adViewMap?.forEach { (view, paused) ->
                if (paused == true) {
                    ActivityAdViewRegistry.viewsByOwner["crackle"]?.adViewMap?.set(view, false)
                    if (view is CrackleAdView && view.adFormats.isNotEmpty()) view.startAutoRefresh()
                    if (view is CrackleMediationAdView && view.adFormats.isNotEmpty()) view.startAutoRefresh()
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), "ACTIVITY_RESUMED_EXCEPTION")
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            // The crackle views pause on any activity's pause, not only on the pause of the
            // activity they were added under.
            ActivityAdViewRegistry.viewsByOwner["crackle"]?.adViewMap?.forEach { (view, _) ->
                ActivityAdViewRegistry.viewsByOwner["crackle"]?.adViewMap?.set(view, true)
                if (view is CrackleAdView) view.pauseAutoRefresh()
                if (view is CrackleMediationAdView) view.pauseAutoRefresh()
            }
            // An activity with no entry yields null here, so this loop is skipped.
            ActivityAdViewRegistry.viewsByOwner[activity.hashCode().toString()]?.adViewMap?.forEach { (view, _) ->
                ActivityAdViewRegistry.viewsByOwner[activity.hashCode().toString()]?.adViewMap?.set(view, true)
                if (view is CrackleAdView) view.pauseAutoRefresh()
                if (view is CrackleMediationAdView) view.pauseAutoRefresh()
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), "ACTIVITY_PAUSED_EXCEPTION")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Running on the process-wide scope with IO dispatch lets the load go on after the
        // activity stops; this callback has no catch.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            LoadAdCoroutine(activity).run()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        ActivityAdViewRegistry.viewsByOwner.remove(activity.hashCode().toString())
    }
}
