/*
 * Holds the context, the HTTP client and the shared state that the cache extension functions work
 * on: a memory cache of soft-referenced bitmaps, a retry limit, and the urls being downloaded.
 */
package imagecache

import android.content.Context
import android.graphics.Bitmap
import app.network.HttpClient
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

class ImageCacheManager(
    val context: Context,
    val networkController: HttpClient,
) {
    // In-memory cache (thread-safe)
    val memoryCache: MutableMap<String, SoftReference<Bitmap>> = ConcurrentHashMap()

    val retryLimit = 3

    val pendingDownloads = HashSet<String>()
}
