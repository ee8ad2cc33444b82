/*
 * Resolves the core JS file path on the manager's IO dispatcher, then deletes that file and
 * returns the result of File.delete, or false after logging if a SecurityException is thrown.
 */
package app.scripts

import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import kotlinx.coroutines.withContext

// SDK가 사용하는 핵심 JS 파일을 삭제하는 Job
class DeleteCoreJsFileJob(private val manager: JsAssetLoader) {

    suspend fun run(): Boolean {
        val coreFilePath = withContext(manager.ioDispatcher) { ResolveCoreJsPathJob(manager).run() }
        val coreFile = File(coreFilePath)
        return try {
            coreFile.delete()
        } catch (se: SecurityException) {
            DraraTixLog.e("Failed to delete core JS file", se)
            false
        }
    }
}
