package imagecache

import android.content.Context
import android.graphics.Color

/** Converts dp into pixels. */
fun dpToPx(dp: Int, context: Context?): Int {
    if (context == null) return 0
    val px = if (dp <= 0) 0f else context.resources.displayMetrics.density * dp.toFloat()
    // Rounds to nearest: 10 dp at density 2.75 gives 27.5, plus 0.5 gives 28.
    return (px + 0.5f).toInt()
}

fun pxToDp(px: Int, context: Context): Float {
    if (px <= 0) return 0f
    return px.toFloat() / context.resources.displayMetrics.density
}

/**
 * ColorString is HEXA format.
 */
fun parseColor(color: String): Int {
    var finalColor = color
    // RRGGBBAA becomes AARRGGBB, e.g. FF000080 to 80FF0000; other lengths pass unchanged.
    if (color.length == 8) { // Convert HEXA format to HEX format.
        finalColor = color.substring(6) + color.substring(0, 6)
    }

    return Color.parseColor("#$finalColor")
}
