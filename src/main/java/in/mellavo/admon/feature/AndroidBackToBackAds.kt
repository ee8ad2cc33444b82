/*
 * Manages two overlays placed on the activity's content frame during back-to-back ads: a
 * full-screen loading screen and a small counter label. The loading screen is found by its string
 * tag under android.R.id.content. showAdLoadingBlackScreen reuses an existing loading screen by
 * making it visible, and inflates a new one only when none is found. hideAdLoadingBlackScreen only
 * sets it GONE and leaves it attached. The counter carries a Long tag and
 * hideAdCounterForBackToBack removes it outright. The loading-screen methods read
 * AdmonMediationSettings.instance.activity and the counter methods read lastActivity, and every
 * inflate, add, hide or remove runs through runOnUiThread.
 */
package `in`.mellavo.admon.feature

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.R
import `in`.mellavo.admon.util.Logger

/**
 * Keeps no fields, so every call looks the overlays up again by tag in the current activity's view
 * tree.
 */
internal object AndroidBackToBackAds {
    /**
     * Creates the black loading overlay and adds it on top of the activity content.
     */

    private fun createLoadingScreen(activity: Activity) {
        // A generated layout resource id; the check below returns without adding anything if it is
        // 0.
        val backToBackAdScreen = R.layout.black_screen_with_ad_loading
        Logger.d("Feature:", "BackToBackAds: createLoadingScreen: Loading screen layout ID: $backToBackAdScreen")

        if (backToBackAdScreen == 0) {
            Logger.d("Feature:", "BackToBackAds: createLoadingScreen: Invalid loading screen layout ID, returning")
            return
        }

        // MATCH_PARENT in both directions makes the overlay cover the whole content frame.
        var params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        try {
            // With a null parent the inflated root's own layout attributes are not applied, so the
            // params above decide its size.
            val loadingView = activity.layoutInflater.inflate(backToBackAdScreen, null)
            // This is the key getExistingLoadingScreen searches for; if the two strings differ,
            // showAdLoadingBlackScreen never finds the overlay and adds another on every call.
            loadingView.tag = "back_to_back_loading_screen"
            loadingView.setVisibility(View.VISIBLE)
            // addContentView puts the view into the activity's content frame after the existing
            // children, so it draws over the game.
            activity.addContentView(loadingView, params)
            Logger.d(
                "Feature:",
                "BackToBackAds: createLoadingScreen: Successfully created and added loading screen overlay"
            )
        } catch (e: Exception) {
            // Failures are only logged; the caller gets no signal, and no overlay is shown.
            Logger.d(
                "Feature:",
                "BackToBackAds: createLoadingScreen: Error creating loading screen - " + e.message
            )
        }
    }

    /**
     * Searches the content frame and all its descendants for the loading-screen tag. Returns null
     * when the frame is missing, no view carries the tag, or the lookup throws.
     */
    private fun getExistingLoadingScreen(activity: Activity): View? {
        var existing: View? = null
        try {
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            if (root != null) {
                existing = root.findViewWithTag<View>("back_to_back_loading_screen")
            }
        } catch (e: Exception) {
            Logger.e(
                "Feature:",
                "BackToBackAds: getExistingLoadingScreen: Error finding existing loading screen - " + e.message
            )
        }
        return existing
    }

    fun hideAdCounterForBackToBack() {
        Logger.d("Feature:", "BackToBackAds: hideAdCounterForBackToBack: Starting")

        // Reads lastActivity, as showAdCounterForBackToBack does, rather than activity.
        val activity = AdmonMediationSettings.instance.lastActivity
        if (activity == null) {
            Logger.d("Feature:", "BackToBackAds: hideAdCounterForBackToBack: Activity is null, returning")
            return
        }
        activity.runOnUiThread {
            try {
                val root = activity.findViewById<ViewGroup>(android.R.id.content)
                if (root == null) {
                    Logger.d("Feature:", "BackToBackAds: hideAdCounterForBackToBack: Root view not found")
                    return@runOnUiThread
                }
                // findViewWithTag compares tags with equals, so the key must be the Long 9902L
                // that showAdCounterForBackToBack sets; an Int 9902 would not match.
                val existing = root.findViewWithTag<View>(9902L)
                if (existing != null) {
                    (existing.parent as? ViewGroup)?.removeView(existing)
                    Logger.d("Feature:", "BackToBackAds: hideAdCounterForBackToBack: Counter view removed successfully")
                } else {
                    Logger.d("Feature:", "BackToBackAds: hideAdCounterForBackToBack: No counter view found to remove")
                }
            } catch (e: Exception) {
                Logger.e("Feature:", "BackToBackAds: hideAdCounterForBackToBack: Error hiding ad counter - " + e.message)
            }
        }
    }

    fun hideAdLoadingBlackScreen() {
        Logger.d("Feature:", "BackToBackAds: hideAdLoadingBlackScreen: Starting")

        // The loading-screen methods both read activity, not lastActivity.
        val activity = AdmonMediationSettings.instance.activity
        if (activity == null) {
            Logger.d("Feature:", "BackToBackAds: hideAdLoadingBlackScreen: Activity is null, returning")
            return
        }

        activity.runOnUiThread {
            try {
                val existing = getExistingLoadingScreen(activity)
                if (existing != null) {
                    // GONE keeps the view attached, so a later showAdLoadingBlackScreen finds it
                    // by tag and makes it visible instead of inflating another.
                    existing.setVisibility(View.GONE)
                    Logger.d(
                        "Feature:",
                        "BackToBackAds: hideAdLoadingBlackScreen: Loading screen hidden successfully"
                    )
                } else {
                    Logger.d(
                        "Feature:",
                        "BackToBackAds: hideAdLoadingBlackScreen: No loading screen found to hide"
                    )
                }
            } catch (e: Exception) {
                Logger.e(
                    "Feature:",
                    "BackToBackAds: hideAdLoadingBlackScreen: Error hiding loading screen - " + e.message
                )
            }
        }
    }

    fun showAdCounterForBackToBack(counter: Int) {
        Logger.d("Feature:", "BackToBackAds: showAdCounterForBackToBack: Starting with counter $counter")

        val activity = AdmonMediationSettings.instance.lastActivity
        if (activity == null) {
            Logger.d("Feature:", "BackToBackAds: showAdCounterForBackToBack: Activity is null, returning")
            return
        }

        val finalCounterValue = counter
        val textViewId = R.id.ad_counter_text
        // Both ids must be non-zero; the check below returns before any view is touched.
        val adCounterScreen = R.layout.ad_counter_text

        Logger.d("Feature:", "BackToBackAds: showAdCounterForBackToBack: UI Config - textViewId: $textViewId, adCounterScreen: $adCounterScreen")

        if (textViewId == 0 || adCounterScreen == 0) {
            Logger.d("Feature:", "BackToBackAds: showAdCounterForBackToBack: Invalid UI config, textViewId or adCounterScreen is 0")
            return
        }

        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Top-start gravity pins the label to the top-left corner, or top-right in right-to-left
        // layouts.
        params.gravity = Gravity.TOP or Gravity.START

        // On API 28 and above, a listener on the decor view copies the top system-window inset
        // into params.topMargin. The params object is the same one passed to addContentView below.
        // Setting it replaces any listener already on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val decorView = activity.window.getDecorView()
            decorView.setOnApplyWindowInsetsListener { v, insets ->
                // Set the top margin to the status bar height
                params.topMargin = insets.getSystemWindowInsetTop()
                // Passing the insets on to the view's own onApplyWindowInsets keeps the decor
                // view's default inset handling.
                v.onApplyWindowInsets(insets)
            }
        }

        activity.runOnUiThread {
            try {
                val inflater = activity.getLayoutInflater()
                val adView = inflater.inflate(adCounterScreen, null)
                val textView = adView.findViewById<TextView>(textViewId)
                if (textView == null) {
                    Logger.d(
                        "Feature:",
                        "BackToBackAds: showAdCounterForBackToBack: TextView not found with ID $textViewId"
                    )
                    return@runOnUiThread
                }

                // Update the text
                val adText: String
                // Counters 1 and 2 get the 'of 2' text; any other value, for example 3 or 0, shows
                // just 'Ad 3' or 'Ad 0'.
                if (finalCounterValue == 1) {
                    adText = "Ad 1 of 2"
                } else if (finalCounterValue == 2) {
                    adText = "Ad 2 of 2"
                } else {
                    adText = "Ad $finalCounterValue"
                }
                textView.text = adText

                Logger.d(
                    "Feature:",
                    "BackToBackAds: showAdCounterForBackToBack: Set counter text to '$adText'"
                )

                // The Long key hideAdCounterForBackToBack searches for.
                adView.tag = 9902L
                activity.addContentView(adView, params)
            } catch (e: Exception) {
                Logger.e(
                    "Feature:",
                    "BackToBackAds: showAdCounterForBackToBack: Error showing ad counter - " + e.message
                )
            }
        }
    }

    fun showAdLoadingBlackScreen() {
        Logger.d("Feature:", "BackToBackAds: showAdLoadingBlackScreen: Starting")

        val activity = AdmonMediationSettings.instance.activity
        if (activity == null) {
            Logger.d("Feature:", "BackToBackAds: showAdLoadingBlackScreen: Activity is null, returning")
            return
        }

        activity.runOnUiThread {
            try {
                // Reusing before creating keeps a single tagged loading overlay in the frame as
                // long as every one is made here.
                val existing = this.getExistingLoadingScreen(activity)
                if (existing != null) {
                    existing.setVisibility(View.VISIBLE)
                    Logger.d(
                        "Feature:",
                        "BackToBackAds: showAdLoadingBlackScreen: Showed existing loading screen"
                    )
                    return@runOnUiThread
                } else {
                    this.createLoadingScreen(activity)
                }
            } catch (e: Exception) {
                Logger.e(
                    "Feature:",
                    "BackToBackAds: showAdLoadingBlackScreen: Error displaying loading screen - " + e.message
                )
            }
        }
    }
}
