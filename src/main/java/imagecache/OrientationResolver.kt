package imagecache

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

/** Locks an activity to the orientation it is in now. */
object OrientationResolver {
    fun resolve(activity: Activity): Int =
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
}
