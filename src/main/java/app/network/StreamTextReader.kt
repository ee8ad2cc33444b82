/*
 * Reads a whole stream as text; use closes the stream afterwards, even if reading throws.
 */
package app.network

import app.util.StreamUtils
import java.io.InputStream

internal class StreamTextReader {
    suspend fun read(stream: InputStream) = stream.use { StreamUtils.readText(it) }
}
