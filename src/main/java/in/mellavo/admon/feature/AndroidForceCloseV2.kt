/*
 * Shows a countdown close button over an ad. Once the countdown ends, a tap brings the game's
 * activity class back to the front with a launcher intent. showForceCloseXButton adds the button
 * to lastActivity, keeps it in a weak reference, and starts a one-second countdown coroutine on
 * the main dispatcher. When the countdown finishes it sets isCountDownOver, so clicks then set
 * didForceCloseAd to 1 and call closeCurrentAd, which also reports the attempt. onAdHiddenNative
 * resets didForceCloseAd to 2, cancels the countdown and detaches the button, and
 * didForceCloseAdNative exposes the flag's current value.
 */
package `in`.mellavo.admon.feature

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.R
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * All state lives in this single object's private fields, so one button and one countdown are
 * tracked at a time; a second showForceCloseXButton overwrites forceCloseView and countdownJob.
 */
internal object AndroidForceCloseV2 {
    /**
     * Closes the currently displayed ad by bringing the game activity back to the front.
     */
    fun closeCurrentAd() {
        val settings = AdmonMediationSettings.instance
        // Starts from settings.activity and switches to settings.flutterActivity when the config
        // flags a Flutter game. Its class becomes the target of the intent below.
        var context: Context? = settings.activity

        // Use flutter activity if game is running on flutter
        if (AdmonMediation.instance.admonConfig.isGameOnFlutterActivity) {
            context = settings.flutterActivity
        }

        if (context == null) {
            Logger.e("Feature:", "mediation log: ForceCloseButton: activity is null can't close current ad")
            return
        }

        try {
            // Naming the activity's own class makes the intent start that exact screen.
            val startAppIntent = Intent(
                context.applicationContext,
                context.javaClass
            )

            // The intent is started from the application context, which is not an Activity, so
            // FLAG_ACTIVITY_NEW_TASK is required. CLEAR_TOP with SINGLE_TOP clears anything above
            // an existing instance and delivers the intent to it through onNewIntent.
            startAppIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )

            // MAIN and LAUNCHER make the intent match a launcher start of the app.
            startAppIntent.setAction(Intent.ACTION_MAIN)
            startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val appContext = context.applicationContext
            if (appContext != null) {
                appContext.startActivity(startAppIntent)
            }

            Logger.d("Feature:", "mediation log: ForceCloseButton: ad is closed")

            // Track forced close action
            AdmonMediation.instance
                .featureController
                .forceCloseV2
                .trackForceCloseAttempt()

            // Resets the flag, so clicks on a still-attached button do nothing until a new
            // countdown finishes.
            isCountDownOver = false

            // Keeps 1 if the click handler set it just before this call; any other value,
            // including 2, becomes 0.
            didForceCloseAd = if (didForceCloseAd == 1) 1 else 0
        } catch (e: Exception) {
            Logger.e("Feature:", "mediation log: ForceCloseButton: Error closing ad: " + e.message)
        }
    }

    /**
     * Set true when the countdown coroutine ends; the click handler acts only while it is true.
     */
    private var isCountDownOver: Boolean = false

    /**
     * 2 at start and after onAdHiddenNative, 1 after a close from the click handler, 0 after any
     * other closeCurrentAd call.
     */
    private var didForceCloseAd: Int = 2

    /**
     * Weak, so this object does not keep the inflated view, and through its context the activity,
     * alive.
     */
    private var forceCloseView: WeakReference<View>? = null
    /**
     * Kept so onAdHiddenNative can cancel the countdown, which stops at the delay inside the loop.
     */
    private var countdownJob: Job? = null

    val didForceCloseAdNative: Int
        get() = didForceCloseAd

    fun onAdHiddenNative() {
        val activity = AdmonMediationSettings.instance.activity
        // With no activity, it returns before resetting anything, including didForceCloseAd.
        if (activity == null) return
        didForceCloseAd = 2
        isCountDownOver = false
        countdownJob?.cancel()
        countdownJob = null
        activity.runOnUiThread(Runnable {
            val view = if (forceCloseView != null) forceCloseView!!.get() else null
            if (view != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // While the button is attached, its root view is the decor view where
                    // showForceCloseXButton set the insets listener, so this clears that listener.
                    view.getRootView().setOnApplyWindowInsetsListener(null)
                }
                val parent = view.getParent()
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            forceCloseView = null
        })
    }

    /**
     * Shows the X button for force close functionality, with a countdown progress.
     */
    fun showForceCloseXButton(countDown: Int, adUnit: AdUnit, xButtonShowTime: Int) {
        Logger.d("Feature:", "forceCloseButton: Starting showForceCloseXButton with countDown: $countDown")

        val activity = AdmonMediationSettings.instance.lastActivity
        if (activity == null) {
            Logger.e("Feature:", "forceCloseButton: Activity is null, cannot show X button")
            return
        }

        val layoutId = R.layout.close_button_with_progress
        val progressBarId = R.id.progress_ring
        val textViewId = R.id.progress_text
        val closeButtonId = R.id.close_button

        // Only the layout and close-button ids are required; the progress bar and text view are
        // looked up only when their ids are non-zero.
        if (layoutId == 0 || closeButtonId == 0) {
            Logger.e(
                "Feature:",
                "forceCloseButton: No valid UI layout ID found, please Add Ui Config for ForceCloseXButton in this game"
            )
            return
        }

        Logger.d(
            "Feature:",
            "forceCloseButton: UI IDs - layout: $layoutId, progressBar: $progressBarId, textView: $textViewId"
        )

        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL // Center horizontally
        // Base margin from config; on API 28 and above the listener below adds the top
        // system-window inset to it.
        params.topMargin = AdmonMediation.instance.admonConfig.xButtonPositionFromTop

        // Apply top margin to avoid status bar overlap (for Android P and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val decorView = activity.window.getDecorView()
            decorView.setOnApplyWindowInsetsListener { v, insets ->
                // Set the top margin to the status bar height
                params.topMargin = AdmonMediation.instance.admonConfig.xButtonPositionFromTop + insets.getSystemWindowInsetTop()
                v.onApplyWindowInsets(insets)
            }
        }

        activity.runOnUiThread {
            try {
                val inflater = activity.getLayoutInflater()
                val view: View = inflater.inflate(layoutId, null)

                // Set up button click listener
                val button: View? = view
                    .findViewById(closeButtonId)
                // Clicks before the countdown ends only log. After it, the flag is set to 1 before
                // closeCurrentAd, which then keeps it at 1.
                button!!.setOnClickListener(View.OnClickListener { v ->
                    if (isCountDownOver) {
                        didForceCloseAd = 1
                        closeCurrentAd()
                    }
                    Logger.d(
                        "Feature:",
                        "forceCloseButton: Button is clicked - isCountDownOver: $isCountDownOver"
                    )
                })

                // Set up progress bar if available
                val progressBar = if (progressBarId != 0) view.findViewById<ProgressBar?>(progressBarId) else null
                val textView = if (textViewId != 0) view.findViewById<TextView?>(textViewId) else null

                if (progressBar != null) {
                    // Progress uses a 0–100 scale and starts full, while the text starts at the
                    // whole countdown.
                    progressBar.setMax(100)
                    progressBar.setProgress(100)
                }

                if (textView != null) {
                    textView.setText(countDown.toString())
                }

                // The view is added, tracked and counted down only while appPause is true;
                // otherwise the inflated view is dropped and nothing appears.
                if (AdmonMediation.instance.applicationData.appPause) {
                    activity.addContentView(view, params)
                    forceCloseView = WeakReference(view)

                    Logger.d("Feature:", "forceCloseButton: Custom view added to activity")

                    AdmonMediation.instance.featureController.forceCloseV2.trackXButtonView(adUnit,xButtonShowTime)

                    // Start countdown timer
                    val scope: CoroutineScope =
                        CoroutineScope(Dispatchers.Main)
                    // Runs on the main dispatcher, so the view updates need no runOnUiThread. Each
                    // pass decrements, updates, then waits a second. For countDown 5 the ring
                    // shows 80, 60, 40, 20, 0 with texts 4 to 0, and 'x' appears about five
                    // seconds after start. With countDown 0 or less the loop and its division are
                    // skipped, and the button is enabled at once.
                    countdownJob = scope.launch {
                        var remaining: Int = countDown
                        while (remaining > 0) {
                            remaining--

                            // Update progress bar
                            if (progressBar != null) {
                                progressBar.setProgress(remaining * 100 / countDown)
                            }

                            // Update text
                            if (textView != null) {
                                textView.setText(remaining.toString())
                            }

                            delay(1000)
                        }

                        // Countdown ended, show X
                        if (textView != null) {
                            textView.setText("x")
                        }
                        isCountDownOver = true
                        Logger.d("Feature:", "mediation log: forceCloseButton: X button countdown ended")
                    }

                    Logger.d("Feature:", "mediation log: forceCloseButton: X button countdown started")
                }
            } catch (e: Exception) {
                Logger.e("Feature:", "forceCloseButton: Error showing X button: " + e.message)
            }
        }
    }
}
