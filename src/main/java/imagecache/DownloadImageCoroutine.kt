package imagecache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine to download an image and store it in the cache
suspend fun ImageCacheManager.downloadImage(url: String): Result {
    pendingDownloads.add(url)
    val bitmap = try {
        val fetched = withContext(Dispatchers.IO) { fetchBitmapWithRetry(url) }
        if (fetched != null) {
            withContext(Dispatchers.IO) { storeBitmapToCache(url, fetched) }
        }
        fetched
    } finally {
        // Removed only once the store step ends or fails, so the url stays pending until written.
        pendingDownloads.remove(url)
    }
    return if (bitmap != null) {
        Success(bitmap)
    } else {
        Failure("Failed to download and cache image")
    }
}
