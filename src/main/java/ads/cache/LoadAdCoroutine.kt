/*
 * Runs updateValues on a new ConfigStore built from the given activity.
 */
package ads.cache

import android.app.Activity

class LoadAdCoroutine(private val activity: Activity) {
    suspend fun run() {
        ConfigStore(activity).apply { updateValues() }
    }
}
