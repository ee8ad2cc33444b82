package app.browser

import android.content.Intent
import com.draratix.android.sdk.core.ImageCaptureInterface
import com.draratix.android.sdk.overlay.DraraTixBrowserActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Passes an activity result of [activity], together with its presenter as [ImageCaptureInterface], to the activity's controller.
 */
class ActivityResultJob(
    private val activity: DraraTixBrowserActivity,
    private val requestCode: Int,
    private val resultCode: Int,
    private val data: Intent?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null presenter, or one that is not an ImageCaptureInterface, makes this cast throw.
        val presenter = activity.presenter as ImageCaptureInterface
        activity.controller.handleActivityResult(activity, requestCode, resultCode, data, presenter)
    }
}
