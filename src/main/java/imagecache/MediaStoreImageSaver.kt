/*
 * Writes a bitmap as a JPEG into the public Downloads folder. On Android 10 (API 29) and later it
 * inserts a MediaStore entry; below that it writes the file directly through saveToDownloads. Both
 * paths run on the IO dispatcher from the suspend save method. The MediaStore path creates a row
 * with display name, MIME type and relative path, streams the compressed bitmap into the returned
 * uri, and then asks the media scanner to index the file.
 */
package imagecache

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.net.toUri
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves images using MediaStore API for Android 10 and above
class MediaStoreImageSaver(private val context: Context) : ImageSaver {
    override suspend fun save(fileName: String, bitmap: Bitmap) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            withContext(Dispatchers.IO) {
                saveToMediaStore(fileName, bitmap)
            }
        } else {
            withContext(Dispatchers.IO) {
                saveToDownloads(fileName, bitmap)
            }
        }
    }

    private fun saveToMediaStore(fileName: String, bitmap: Bitmap) {
        val file = File(fileName)

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            // The extension comes from the file name, so "photo.jpg" gives "jpg" and the MIME type
            // image/jpeg. A name with no extension gets no MIME type.
            val extension = MimeTypeMap.getFileExtensionFromUrl(file.toUri().toString())
            put(
                MediaStore.MediaColumns.MIME_TYPE,
                extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            )
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS
            )
        }

        val uri: Uri? = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)

        // When insert returns null, nothing is written and no scan is requested.
        uri?.let {
            context.contentResolver.openOutputStream(it).use { outStream ->
                outStream?.let {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    it.flush()
                }
            }
            // The scan is handed the file name as a path, not the inserted uri, and its completion
            // callback only logs.
            MediaScannerConnection.scanFile(
                context, arrayOf(file.toString()), null
            ) { path, u ->
                onMediaScanned(path, u)
            }
        }
    }

    companion object {
        private fun onMediaScanned(path: String?, uri: Uri?) {
            DraraTixLog.d("SaveImageManager", "Scanned media file: -> $path")
        }
    }

}
