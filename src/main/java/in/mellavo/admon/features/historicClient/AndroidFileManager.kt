/*
 * Resolves paths in the parent of the app's files directory, taking the context from AndroidData,
 * which must be set before any call or the non-null assertion throws. Read failures are logged and
 * never propagate.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidData
import java.io.File

internal object AndroidFileManager {
  private fun getAdmonDirectory(): File? {
    val context = AndroidData.context!!
    val appDir = context.filesDir.parent
    val admonDir = File(appDir, "Admon")
    // Yields null when creation fails; mkdir creates no missing parent directories.
    return if (!admonDir.exists()) {
      if (admonDir.mkdir()) admonDir else null
    } else {
      admonDir
    }
  }

  // Reads "flutter-<source>" from the app_flutter directory; returns "" if missing or unreadable.
  fun readFile(source: String): String {
    val context = AndroidData.context!!
    val appDir = context.filesDir.parent
    val flutterDir = File(appDir, "app_flutter")
    val flutterFile = File(flutterDir, "flutter-$source")
    var readString = ""
    if (flutterFile.exists()) {
      try {
        readString = flutterFile.readText()
      } catch (e: Exception) {
        AdmonMediation.getInstance().admonConfig.logException(e)
      }
    }
    return readString
  }
}
