/*
 * Holds one process-wide AdmonMediationSettings, created on first access, whose Activity and Class
 * references are overwritten by the companion setters; each field stays null until its matching
 * setter runs.
 */
package `in`.mellavo.admon

import android.app.Activity

class AdmonMediationSettings private constructor() {

    companion object {
        /**
         * By default, by lazy initializes under synchronization, so threads that race on first
         * access still share one instance.
         */
        val instance: AdmonMediationSettings by lazy { AdmonMediationSettings() }

        fun setActivity(act: Activity) {
            instance.activity = act
        }

        fun setActivityClass(actClass: Class<*>) {
            instance.activityClass = actClass
        }

        fun setFlutterActivity(act: Activity) {
            instance.flutterActivity = act
        }

        fun setLastActivity(act: Activity) {
            instance.lastActivity = act
        }
    }

    var activity: Activity? = null
    var lastActivity: Activity? = null
    var activityClass: Class<*>? = null

    var flutterActivity: Activity? = null
}
