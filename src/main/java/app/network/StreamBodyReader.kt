/*
 * Reads a whole stream as text through StreamUtils and does not close it itself.
 */
package app.network

import app.util.StreamUtils
import java.io.InputStream

internal class StreamBodyReader {
    suspend fun read(stream: InputStream): String {
        return StreamUtils.readText(stream)
    }
}
