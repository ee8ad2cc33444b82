/*
 * Sets the activity's requested orientation from an orientation string and an auto-rotate flag.
 */
package app.presentation.actions

import android.content.pm.ActivityInfo
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import imagecache.OrientationResolver

class OrientationApplier(
    private val orientation: String?,
    private val controller: DraraTixBaseViewController,
    private val autoRotate: Boolean,
) {
    fun apply() {
        // Branch order matters. Portrait and landscape win whatever autoRotate is. With autoRotate
        // false, any other value, including "none" or null, goes to OrientationResolver. "none"
        // reaches sensor mode only when autoRotate is true, and any other string then leaves the
        // orientation unchanged.
        when {
            orientation == "portrait" -> {
                controller.activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            orientation == "landscape" -> {
                controller.activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            !autoRotate -> {
                controller.activity.requestedOrientation =
                    OrientationResolver.resolve(controller.activity)
            }
            orientation == "none" -> {
                controller.activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }
}
