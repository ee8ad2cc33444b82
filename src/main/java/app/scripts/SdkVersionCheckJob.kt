package app.scripts

import android.content.Context
import kotlinx.coroutines.withContext

//  SDK 버전이 변경되었는지 확인
class SdkVersionCheckJob(private val manager: JsAssetLoader) {

    suspend fun run() {
        val sharedPrefs = manager.context.getSharedPreferences(
            "draratix_prefs_internal",
            Context.MODE_PRIVATE
        )

        val installedVersion =
            sharedPrefs.getInt("sdk_build_version", 0)

        // 현재 SDK 버전과 불일치할 경우: 기존 JS 파일 삭제 후 새로운 버전 저장
        if (installedVersion != 456) {
            withContext(manager.ioDispatcher) {
                DeleteCoreJsFileJob(manager).run()
            }
            // The new version is stored even when the delete returns false.
            with(sharedPrefs.edit()) {
                putInt("sdk_build_version", 456)
                apply()
            }
        }
    }
}
