/*
 * Downloads an image and decodes it into a Bitmap, fetching again until a 2xx response carries a
 * non-null bitmap or retryLimit attempts are spent.
 */
package imagecache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.network.SuccessResponse
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.InputStream
import kotlin.io.use

internal suspend fun ImageCacheManager.fetchBitmapWithRetry(url: String): Bitmap? {
    DraraTixLog.d("ImageCacheManager", "---fetchBitmap($url)")
    var bitmap: Bitmap? = null
    var retriesLeft = retryLimit
    // Holds the latest response, which is rechecked on each pass because fetch may return
    // something other than a SuccessResponse.
    var httpResult: Any?
    httpResult = networkController.fetch(url) { inputStream: InputStream? ->
        inputStream.use {
            BitmapFactory.decodeStream(it)
        }
    }
    do {
        // Only a successful response with a 2xx status carries a decoded bitmap.
        if (httpResult is SuccessResponse<*> && httpResult.statusCode in 200..299) {
            // The data can still be null if decodeStream failed, and that leads to another
            // attempt.
            bitmap = (httpResult as SuccessResponse<Bitmap>).data
        } else {
            DraraTixLog.e("ImageCacheManager", "error fetching bitmap $url")
        }
        // The pre-decrement counts the fetch just made. With retryLimit 3 the counter goes 2, 1,
        // 0, so at most three fetches run; a limit of 0 or 1 allows only the first.
        if (--retriesLeft <= 0 || bitmap != null) break

        httpResult = networkController.fetch(url) { inputStream: InputStream? ->
            inputStream.use {
                BitmapFactory.decodeStream(it)
            }
        }
    } while (true)
    return bitmap
}
