/*
 * Drives the countdown on a full-screen ad activity, ticking once per second. Each tick stores the
 * remaining time on the activity and shows it in the timer view. At the end the view turns into a
 * close control, whose click notifies dismissal and reward on the main thread and finishes the
 * activity. timerView must be set before the timer starts; otherwise each tick and the finish only
 * report an error.
 */
package ad.loader

import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.TypedValue
import ads.cache.ErrorReporter
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.core.TaskExecutor

internal class FullScreenCountdownTimer(
    private val activity: CrackleFullScreenActivity,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        activity.remainingTimeMillis = millisUntilFinished
        if (activity.timerView != null) {
            // Rounds up for display: 4,300 ms left gives 4 + 1 = 5, 999 ms gives 1, and 3,000 ms
            // gives 4.
            val seconds = (millisUntilFinished / 1000 + 1).toInt()
            activity.timerView!!.text =
                activity.getString(R.string.b, seconds)
        } else ErrorReporter.reportError("onTick NOT INITIALIZED","onTick_EXCEPTION")
    }

    override fun onFinish() {
        // Zeroed so the activity sees the countdown as over even before the close control is
        // clicked.
        activity.remainingTimeMillis = 0
        if (activity.timerView != null) {
            activity.timerView!!.text = "\u2715"
            activity.timerView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            activity.timerView!!.typeface = Typeface.DEFAULT_BOLD
            activity.timerView!!.setOnClickListener {
                TaskExecutor.runOnMainThread {
                    // Both listeners are static on the activity and null-checked, so a missing one
                    // is skipped; dismissal is delivered before the reward.
                    notifyAdDismissedAndRewarded()
                }
                // finish runs outside the posted block, so it may run before the listeners are
                // notified.
                activity.finish()
            }
        } else ErrorReporter.reportError("onFinish NOT INITIALIZED","onFinish_EXCEPTION")
    }

    private companion object {
        fun notifyAdDismissedAndRewarded() {
            CrackleFullScreenActivity.crackleAdListener?.onAdDismissed()
            CrackleFullScreenActivity.crackleUserRewardListener?.onUserRewarded(
                CrackleReward()
            )
        }
    }
}
