package app.rtb.loader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import fullscreen.StaticAdListener
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic

/**
 * Holds the per-ad full-screen presentation handoff: the static ad markup and
 * the [listener] that [FullScreenListenerForwarder] uses to route lifecycle
 * callbacks onto the public-facing [StaticAdListener].
 *
 * The activity is started on the main thread via a posted [Runnable].
 */
class FullScreenLauncher(
    context: Context,
    private val adm: String
) {
    var listener: StaticAdListener? = null

    private val handler = Handler(Looper.getMainLooper())

    fun showFullScreen(activity: Activity) {
        // The post lets this be called from any thread. The activity starts later on the main
        // thread, not before this returns.
        handler.post {
            startFullScreenActivity(activity, this)
        }
    }

    private fun startFullScreenActivity(
        activity: Activity,
        launcher: FullScreenLauncher
    ) {
        val intent = Intent(activity, ShowFullScreenStatic::class.java)
        intent.putExtra("ad_markup", launcher.adm)
        // The orientation is read once at launch and passed along with the intent.
        val orientation = activity.baseContext.resources.configuration.orientation
        intent.putExtra("ORIENTATION", orientation)
        // errorListener is one shared static slot, so each launch replaces the previous forwarder.
        // It is set before startActivity so it is in place when the activity starts.
        ShowFullScreenStatic.errorListener = FullScreenListenerForwarder(launcher)
        activity.startActivity(intent)
    }
}
