package app.scripts

import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.IOException

/**
 * Low-level file write. Writes [content] to file at [filePath]. Returns false on IOException.
 * Used by [WriteCoreJsCoroutine].
 */
internal class WriteFileCoroutine(private val filePath: String, private val content: String) {

    /**
     * Does blocking I/O without suspending, so callers must switch to an IO dispatcher first.
     */
    suspend fun write(): Boolean {
        return try {
            // bufferedWriter replaces any existing content, and use closes the writer even if
            // write throws.
            File(filePath).bufferedWriter().use { it.write(content) }
            true
        } catch (e: IOException) {
            DraraTixLog.e("StorageHelper", "Failed writing to file.")
            false
        }
    }
}
