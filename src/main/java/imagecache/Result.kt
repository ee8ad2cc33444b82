package imagecache

import android.graphics.Bitmap

/** The outcome of fetching an image. */
sealed class Result

class Success(val bitmap: Bitmap) : Result()
