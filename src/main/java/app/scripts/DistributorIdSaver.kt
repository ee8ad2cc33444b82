/*
 * Writes the given distributor ID under "distributor_id" in the private "draratix_prefs_internal"
 * SharedPreferences of the controller's module context; apply() updates memory at once and writes
 * to disk asynchronously.
 */
package app.scripts

import android.content.Context
import com.draratix.android.sdk.core.DraraTixController

// distributor ID를 SharedPreferences에 저장
class DistributorIdSaver(private val controller: DraraTixController, private val distributorId: String) {

    fun save() {
        // 안드로이드의 내장 key-value store인 SharedPreferences 사용
        val sharedPrefs = controller.module.context.getSharedPreferences(
            "draratix_prefs_internal",
            Context.MODE_PRIVATE
        )

        with(sharedPrefs.edit()) {
            putString("distributor_id", distributorId)
            apply()
        }
    }
}
