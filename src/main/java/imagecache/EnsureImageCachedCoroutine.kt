package imagecache

import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine to ensure an image is cached
suspend fun ImageCacheManager.ensureImageCached(url: String) {
    // A download already in progress for this url counts as handled; nothing waits for it.
    if (pendingDownloads.contains(url)) {
        DraraTixLog.d("ImageCacheManager", "Image $url download already in progress")
        return
    }
    // Check if the image is already cached
    if (withContext(Dispatchers.IO) { checkCacheFileExists(url) }) {
        DraraTixLog.d("ImageCacheManager", "Image $url already cached")
        return
    }
    // If the image isn't cached, download it and store in cache
    withContext(Dispatchers.IO) { downloadImage(url) }
}
