/*
 * Reads a whole input stream into one string, decoding it as UTF-8.
 */
package app.util

import java.io.InputStream

object StreamUtils {
    fun readText(stream: InputStream): String = stream.bufferedReader().readText()
}
