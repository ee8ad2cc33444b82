/*
 * Holds the current activity weakly; getContext returns null before setPlatformActivity is called
 * or after the activity is collected.
 */
package `in`.mellavo.admon

import android.app.Activity
import java.lang.ref.WeakReference

object AndroidData {

    private var activityRef: WeakReference<Activity>? = null

    fun getContext() : Activity? {
        return activityRef?.get()
    }

    fun setPlatformActivity(act: Activity) {
        activityRef = WeakReference(act)
    }
}
