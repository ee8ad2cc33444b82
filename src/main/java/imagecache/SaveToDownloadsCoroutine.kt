/*
 * Writes a bitmap as a full-quality JPEG into the external Downloads directory, creating the
 * directory if needed. Any IOException is logged rather than thrown.
 */
package imagecache

import android.graphics.Bitmap
import android.os.Environment
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

// Saves an image to the device's Download folder using FileOutputStream
@Suppress("DEPRECATION")
fun saveToDownloads(fileName: String, bitmap: Bitmap) = try {
    val downloadsDir = File(
        Environment.getExternalStorageDirectory(),
        Environment.DIRECTORY_DOWNLOADS
    )
    if (!downloadsDir.exists()) {
        downloadsDir.mkdirs()
    }

    val targetFile = File(downloadsDir, fileName)
    // Rejects names that resolve outside the directory: "../x.jpg" resolves to the parent folder
    // and fails the prefix check. The added separator stops a sibling folder such as Downloads2
    // from matching.
    if (!targetFile.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator)) {
        throw IOException("Invalid file name: $fileName")
    }

    FileOutputStream(targetFile).use { outStream ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
        outStream.flush()
    }
} catch (e: IOException) {
    DraraTixLog.e("Exception when trying to store a picture", e)
}
