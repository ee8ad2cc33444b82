/*
 * Returns the bitmap from the cache when its cache file exists, and otherwise downloads and caches
 * it. Both the cache work and the download run on the IO dispatcher.
 */
package imagecache

import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine to fetch an image from cache or download it
suspend fun ImageCacheManager.fetchImage(url: String): Result {
    DraraTixLog.d("ImageCacheManager", "fetching [" + url + "]")
    if (withContext(Dispatchers.IO) { checkCacheFileExists(url) }) {
        val bitmap = withContext(Dispatchers.IO) { loadCachedBitmap(url) }
        if (bitmap != null) {
            return Success(bitmap)
        }
        // If the cache file exists but cannot be loaded, this returns a Failure and does not try a
        // fresh download.
        return Failure("Failed to retrieve image from cache")
    }
    return withContext(Dispatchers.IO) { downloadImage(url) }
}
