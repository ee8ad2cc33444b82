package imagecache

import android.graphics.Bitmap

/** Writes a picture where the user can find it. */
interface ImageSaver {
    suspend fun save(fileName: String, bitmap: Bitmap)
}
