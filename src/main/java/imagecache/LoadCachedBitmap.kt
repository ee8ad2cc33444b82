/*
 * Returns a cached bitmap, preferring a live in-memory soft reference and otherwise decoding the
 * hash-named cache file off the main thread.
 */
package imagecache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImageCacheManager.loadCachedBitmap(url: String): Bitmap? {
    memoryCache[url]?.let {
        // If the soft reference was cleared, this falls through to the disk copy.
        it.get()?.let {
            return it
        }
    }
    return withContext(Dispatchers.IO) {
        val file = withContext(Dispatchers.IO) {
            File(context.cacheDir, url.hashCode().toString())
        }
        BitmapFactory.decodeFile(file.absolutePath)
    }
}
