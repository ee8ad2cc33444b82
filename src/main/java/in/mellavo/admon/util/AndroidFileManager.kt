package `in`.mellavo.admon.util

import android.content.Context
import `in`.mellavo.admon.AdmonMediationSettings
import java.io.File

/**
 * File management on Android internal storage.
 *
 * Directory structure: data/data/<package>/Admon/
 *
 * Also moves files left over from Flutter's file storage into the Admon directory.
 */
object AndroidFileManager {

    /**
     * Moves "app_flutter/flutter-<fileName>" into the Admon directory if it exists.
     * If the Admon directory already has the file, the old file is only deleted.
     * Errors are logged and otherwise ignored.
     */
    private fun transferFileIfExists(fileName: String) {
        // Requires an activity to be set in AdmonMediationSettings; the !! throws otherwise.
        val activity = AdmonMediationSettings.instance.activity!!
        val filesDir = activity.filesDir
        // app_flutter sits beside filesDir under the same app data directory.
        val flutterDir = File(filesDir.parent, "app_flutter")

        val oldFile = File(flutterDir, "flutter-$fileName")
        if (!oldFile.exists()) {
            // If no old file to transfer, abort
            return
        }

        val admonDir = getAdmonDirectory() ?: return

        val newFile = File(admonDir, fileName)

        // If new file already exists, nothing to transfer
        if (newFile.exists()) {
            // Delete the old file to clean it up
            oldFile.delete()
            // An existing Admon copy always wins; the Flutter copy is discarded, not merged.
            return
        }

        // Transfer data from old file to new file and delete old file
        try {
            val fileContents = oldFile.readText()
            writeFile(fileName, fileContents)
            if (newFile.exists() && newFile.readText() == fileContents) {
                oldFile.delete()
            } else {
                // Drop a partial copy so the old file is transferred again next time
                newFile.delete()
            }
        } catch (e: Exception) {
            // Best-effort — don't crash, just log
            Logger.e("Util:", "FileManager: Could not transfer file $fileName", e)
        }
    }

    /**
     * Returns the Admon directory, creating it if it doesn't exist.
     */
    fun getAdmonDirectory(): File? {
        val activity = AdmonMediationSettings.instance.activity!!
        val context: Context = activity
        val filesDir = context.getFilesDir()
        val admonDir = File(filesDir.parent, "Admon")
        if (!admonDir.exists()) {
            // mkdir creates a single level, which is enough because the parent is the app data
            // directory. Null means no storage, and callers then do nothing.
            if (!admonDir.mkdir()) return null
        }
        return admonDir
    }

    fun readFile(source: String): String {
        // Runs before every lookup so a leftover Flutter file is picked up on the first read.
        transferFileIfExists(source)
        val admonDir = getAdmonDirectory() ?: return ""
        val file = File(admonDir, source)
        if (!file.exists()) {
            // A missing file, a missing directory and a read error all return "", so callers
            // cannot tell them apart from empty content.
            return ""
        }
        return try {
            file.readText()
        } catch (e: Exception) {
            Logger.e("Util:", "FileManager: Could not read file $source", e)
            ""
        }
    }

    fun writeFile(destination: String, content: String) {
        val admonDir = getAdmonDirectory() ?: return
        val file = File(admonDir, destination)
        try {
            // Replaces the whole file rather than appending.
            file.writeText(content)
        } catch (e: Exception) {
            Logger.e("Util:", "FileManager: Could not write file $destination", e)
        }
    }
}
