/*
 * Reports whether a URL's image is cached: the in-memory map is checked first, then a
 * cache-directory file named by the URL's hash code.
 */
package imagecache

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImageCacheManager.checkCacheFileExists(url: String): Boolean {
    if (memoryCache.containsKey(url)) {
        return true
    }
    withContext(Dispatchers.IO) {
        File(context.cacheDir, url.hashCode().toString())
    }.run {
        return exists()
    }
}
