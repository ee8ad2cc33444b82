package app.scripts

import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.withContext

/**
 * Reads the core JS file content from disk.
 * Resolves the file path, then reads the file; returns the content, or null on FileNotFoundException.
 */
internal class ReadFileCoroutine(private val loader: JsAssetLoader) {

    suspend fun read(): String? {
        val filePath = withContext(loader.ioDispatcher) {
            ResolveCoreJsPathJob(loader).run()
        }
        // Only FileNotFoundException is caught; any other IOException propagates to the caller.
        return try {
            File(filePath).bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            DraraTixLog.e("Error reading file for path $filePath", e)
            // Null tells LoadCoreJsCoroutine to fall back to the bundled asset.
            null
        }
    }
}
