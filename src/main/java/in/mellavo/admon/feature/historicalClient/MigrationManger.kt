/*
 * Reads the saved text for a version and source from the Admon directory, falling back to a
 * "flutter-"-prefixed file under app_flutter, and returns an empty string when nothing is read.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidFileManager
import `in`.mellavo.admon.util.Logger
import java.io.File

internal object MigrationManger {

    fun readFile(version: Int, source: String): String {

        val admonDirectory = AndroidFileManager.getAdmonDirectory()
        // With no Admon directory the method returns an empty string and never tries the fallback.
        if (admonDirectory == null) {
            return ""
        } else {
            // Version 3 and source "ads" give the name "3-ads".
            val file = File(admonDirectory, "${version}-$source")
            try {
                if (file.exists()) {
                    return file.readText()
                }
            } catch (e: java.lang.Exception) {
                // Read errors are only logged, so control moves on to the fallback.
                Logger.e("Feature:", "HistoricalClient: MigrationManger readFile ${version}-$source", e)
            }
        }
        //Fall back to the Flutter app's data directory
        val dataDir = File(
            AdmonMediationSettings.instance.activity!!.filesDir.parent,
            "app_flutter"
        )
        val fileInOld = File(dataDir, "flutter-${version}-$source")
        try {
            if (fileInOld.exists()) {
                return fileInOld.readText()
            }
        } catch (e: java.lang.Exception) {
            Logger.e("Feature:", "HistoricalClient: MigrationManger readFile flutter-${version}-$source", e)
        }
        return ""
    }

}
