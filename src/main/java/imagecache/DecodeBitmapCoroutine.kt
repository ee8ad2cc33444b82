package imagecache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream

// Decodes a Bitmap from an InputStream
fun decodeBitmap(input: InputStream): Bitmap? {
    // Closes the stream in all cases; returns null when the data cannot be decoded.
    return input.use { BitmapFactory.decodeStream(it) }
}
