package imagecache

import android.graphics.Bitmap
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference

internal suspend fun ImageCacheManager.storeBitmapToCache(url: String, bitmap: Bitmap) {
    // Store the bitmap in the cache as a soft reference so it can be garbage collected if we
    // run out of memory.
    memoryCache[url] = SoftReference(bitmap)
    // The memory entry stays even if the disk write fails.
    try {
        // The file name must match the one used by loadCachedBitmap and checkCacheFileExists.
        File(context.cacheDir, url.hashCode().toString()).run {
            // This is a 64 KiB buffer. An IOException before close leaves the stream open.
            val stream = BufferedOutputStream(FileOutputStream(this), 65535)
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream)
            stream.flush()
            stream.close()
        }
    } catch (e: IOException) {
        DraraTixLog.e("Exception storing the image $url to disk", e)
    }
}
