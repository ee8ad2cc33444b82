/*
 * Hosts a full-screen ad in a plain Activity whose inputs arrive through static companion fields
 * that are set before launch. onCreate takes one of two paths. With an ad view, it moves that view
 * into its own layout, adds a round countdown badge, reports the display and starts
 * FullScreenCountdownTimer. With only a show callback, it sets an empty layout and hands the
 * activity to the callback. If neither reference is still alive, or any step throws, the error is
 * reported, the listener gets internalError and the activity finishes. The timer is cancelled on
 * pause and restarted on resume while time remains, and onDestroy releases whatever object
 * adCleanupRef holds.
 */
package tech.jalvalor.core_sdk.ads

import app.functions.PaidEventCallback

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.Keep

import ad.loader.FullScreenCountdownTimer

import ads.cache.AdCache
import ads.cache.ErrorReporter

import java.lang.ref.WeakReference

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

@Keep
class CrackleFullScreenActivity : Activity() {

    /**
     * Only one timer runs at a time, because startTimer cancels the old one before creating a new
     * one.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Milliseconds left on the countdown. onResume restarts the timer only while this is above
     * zero, and on the callback-only path it stays 0.
     */
    @JvmField
    var remainingTimeMillis: Long = 0

    /**
     * Assigned only on the ad-view path of onCreate; reading it on the other path throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timerView: TextView

    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val layout = FrameLayout(this)
            // A weak reference may already be cleared, in which case get() returns null and the
            // object counts as missing.
            val adView = adViewGroupRef?.get()
            val showCallback = adShowCallbackRef?.get()

            if (adView == null && showCallback == null) {
                ErrorReporter.reportErrorWithDefaults(
                    "?sspName=${sspName}&adTime=${adDurationInSec}",
                    "FSN_AD_VIEW_NULL_EXCEPTION"
                )
                crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
                finish()
                return
            }

            if (adView != null) {
                // Converts seconds to milliseconds, so 15 becomes 15000.
                remainingTimeMillis = adDurationInSec * 1000L

                (adView.parent as? ViewGroup)?.removeView(adView)
                // A view can have only one parent, so the line above detaches it from any earlier
                // container before it is added here.
                layout.addView(adView)

                // Countdown badge in the configured top corner
                timerView = TextView(this).apply {
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics
                    ).toInt()
                    val margin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
                    ).toInt()
                    // The top offset is AdCache.config.am dp, converted to pixels in the same way
                    // as the other sizes.
                    val topMargin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, AdCache.config.am.toFloat(), resources.displayMetrics
                    ).toInt()

                    val params = FrameLayout.LayoutParams(size, size).apply {
                        // When AdCache.config.al is 0, the badge goes top-start; any other value
                        // puts it top-end.
                        gravity = if (AdCache.config.al == 0) {
                            Gravity.START or Gravity.TOP
                        } else {
                            Gravity.END or Gravity.TOP
                        }
                        marginStart = margin
                        marginEnd = margin
                        this.topMargin = topMargin
                    }
                    layoutParams = params

                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.WHITE)
                    }
                    gravity = Gravity.CENTER
                    setTextColor(Color.BLACK)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    val elevationPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics
                    )
                    this.elevation = elevationPx
                    setShadowLayer(6f, 0f, 4f, Color.WHITE)
                }
                layout.addView(timerView)

                crackleAdListener?.onAdDisplayed()

                // onResume also runs after onCreate and calls startTimer again; the cancel inside
                // startTimer prevents two timers from running.
                startTimer()

                setContentView(layout)
                return
            }

            if (showCallback != null) {
                setContentView(layout)
                // The callback receives this activity only after the empty layout has been set.
                showCallback.invoke(this)
                return
            }

        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "FULL_SCREEN_ON_CREATE_EXCEPTION"
            )
            crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
            finish()
        }
    }

    private fun startTimer() {
        try {
            countDownTimer?.cancel()
            // The new timer starts from remainingTimeMillis, so a resume continues from whatever
            // value is stored there.
            countDownTimer = FullScreenCountdownTimer(this, remainingTimeMillis).start()
        } catch (e: Throwable) {
            // If the timer cannot start, the ad is treated as finished: the listener is told of a
            // dismissal, and the reward listener gets a default CrackleReward before the activity
            // closes.
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "FULL_SCREEN_START_TIMER_EXCEPTION"
            )
            TaskExecutor.runOnMainThread {
                crackleAdListener?.onAdDismissed()
                crackleUserRewardListener?.onUserRewarded(CrackleReward())
            }
            finish()
        }
    }

    /**
     * Left empty so that the system back action does not close the ad.
     */
    override fun onBackPressed() {
        // disable back button for the ad
    }

    override fun onDestroy() {
        try {
            countDownTimer?.cancel()
            val adCleanup = adCleanupRef?.get()
            // Cleanup depends on the stored object. A native ad is passed to the ssp registered
            // under sspName, a WebView is stopped, blanked and destroyed, and any other type is
            // left alone.
            when (adCleanup) {
                is CrackleNativeAd -> {
                    val ssp = AdCache.sspsByName[sspName]
                    ssp?.destroyNativeAd(adCleanup)
                }
                is WebView -> {
                    // Errors during WebView teardown are swallowed so that the rest of onDestroy
                    // still runs.
                    try {
                        adCleanup.stopLoading()
                        adCleanup.loadUrl("about:blank")
                        adCleanup.clearHistory()
                        adCleanup.removeAllViews()
                        adCleanup.destroy()
                    } catch (_: Throwable) {
                    }
                }
            }

        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "FULL_SCREEN_ON_DESTROY_EXCEPTION"
            )
        }

        // Called after the try block, so the base class runs even when cleanup throws.
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling keeps the countdown from running while the ad is not visible.
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        if (remainingTimeMillis > 0) startTimer()
    }

    /**
     * An Activity cannot receive objects through its constructor, so the showing code fills these
     * static fields before launch; each holds one ad's data at a time.
     */
    companion object {
        /**
         * Weak references keep these fields from holding the ad views and callback alive once they
         * are released elsewhere.
         */
        @JvmField
        var adShowCallbackRef: WeakReference<PaidEventCallback>? = null

        @JvmField
        var adViewGroupRef: WeakReference<ViewGroup>? = null

        @JvmField
        var adCleanupRef: WeakReference<Any>? = null

        @JvmField
        var sspName: String? = null

        @JvmField
        var adDurationInSec: Int = 0

        @JvmField
        var crackleAdListener: CrackleAdListener? = null

        @JvmField
        var crackleUserRewardListener: CrackleUserRewardListener? = null
    }

}
