/*
 * Converts dp values to pixels using the screen's display density.
 */
package app.util

import android.content.Context

/**
 * Truncates rather than rounds, so 3 dp at density 2.5 gives 7.
 */
fun Int.dpToPx(context: Context): Int = this.toFloat().dpToPx(context).toInt()

fun Float.dpToPx(context: Context): Float = this * context.resources.displayMetrics.density
