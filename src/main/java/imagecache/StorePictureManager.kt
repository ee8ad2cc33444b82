package imagecache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.network.HttpClient
import app.network.SuccessResponse

/** Saves a creative's picture to the device's Downloads (MRAID storePicture). */
class StorePictureManager(
    private val context: Context,
    private val networkController: HttpClient,
    private val imageSaver: ImageSaver = MediaStoreImageSaver(context),
) {
    /** Returns whether the picture was downloaded and handed to the saver. */
    suspend fun storePicture(url: String): Boolean {
        val response = networkController.fetch(url) { BitmapFactory.decodeStream(it) }
        val bitmap = (response as? SuccessResponse<*>)?.data as? Bitmap ?: return false
        val fileName = Uri.parse(url).lastPathSegment?.takeIf { '.' in it } ?: "image_${url.hashCode()}.jpg"
        imageSaver.save(fileName, bitmap)
        return true
    }
}
