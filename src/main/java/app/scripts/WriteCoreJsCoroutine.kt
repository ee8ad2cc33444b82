package app.scripts

import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.withContext

/**
 * Writes core JS content to the downloaded core JS file path.
 * Resolves the path, then writes with [WriteFileCoroutine]; returns whether the write succeeded.
 */
internal class WriteCoreJsCoroutine(
    private val loader: JsAssetLoader,
    private val content: String,
) {

    /**
     * Returns false only when WriteFileCoroutine hits an IOException; other exceptions propagate.
     */
    suspend fun write(): Boolean {
        DraraTixLog.d("StorageHelper", "writetoCoreJSFile")
        val filePath = withContext(loader.ioDispatcher) {
            ResolveCoreJsPathJob(loader).run()
        }
        // The blocking write runs on the IO dispatcher, like the path lookup above.
        return withContext(loader.ioDispatcher) {
            WriteFileCoroutine(filePath, content).write()
        }
    }
}
