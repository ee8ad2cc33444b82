package imagecache

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stores the picture at [url] and tells the user whether it was saved. */
class ImageCacheJob(
    private val context: Context,
    private val storePictureManager: StorePictureManager,
    private val url: String,
) {
    suspend fun run() {
        val saved = storePictureManager.storePicture(url)
        withContext(Dispatchers.Main) {
            Toast.makeText(context, if (saved) "Picture saved" else "Picture could not be saved", Toast.LENGTH_SHORT).show()
        }
    }
}
