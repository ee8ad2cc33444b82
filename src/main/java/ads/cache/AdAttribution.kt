/*
 * Shows or hides a small circular text label naming an ad source on top of a view group. The
 * object forwards to the ViewGroup extension functions, which post the work to the main thread
 * through TaskExecutor. Private workers build or find the label and report any thrown error to
 * ErrorReporter instead of letting it escape. Removal takes the last TextView child, so it finds
 * the label only if the label is still the most recently added TextView.
 */
package ads.cache

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import tech.jalvalor.core_sdk.core.TaskExecutor

/** The attribution helpers below for callers that name them through this object. */
internal object AdAttribution {
    fun addAdAttribution(context: Context, view: ViewGroup, sspName: String) = view.addAdAttribution(context, sspName)

    fun removeAdAttribution(view: ViewGroup) = view.removeAdAttribution()
}

fun ViewGroup.addAdAttribution(context: Context, sspName: String) {
    // The label is built and attached later, inside the posted task, so a failure is seen only
    // through ErrorReporter and never by this caller.
    TaskExecutor.runOnMainThread { addAdAttributionView(context, this, sspName) }
}

private fun addAdAttributionView(context: Context,thisAddAdAttribution: ViewGroup,sspName: String){
    try {
        val attributionTextView = TextView(context).apply {
            text = sspName
            textSize = 5F
            setTextColor(Color.WHITE)
            elevation = 1.5f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(51, 0, 0, 0))
            }
        }
        // Converts 7dp to pixels, which serve as both width and height, so the oval background
        // draws as a circle; at density 2.0 this gives 14 px.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            7F,
            context.resources.displayMetrics
        ).toInt()
        // Places the label at the bottom, centred horizontally, when the parent lays out children
        // by FrameLayout params.
        val params = FrameLayout.LayoutParams(padding, padding, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        thisAddAdAttribution.addView(attributionTextView, params)
    }catch (e:Throwable){
        // Any failure, such as a view already having a parent, is reported under this tag and
        // swallowed.
        ErrorReporter.reportError(e.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION")
    }
}

fun ViewGroup.removeAdAttribution() {
    // Posted like the add, so a remove queued after an add runs after it on the main thread.
    TaskExecutor.runOnMainThread { removeAdAttributionView(this) }
}

private fun removeAdAttributionView(thisRemoveAdAttribution: ViewGroup) {
    try {
        // Removes the last TextView child found, whatever its text, since the label is appended last.
        // Returning right after removal avoids stepping through shifted indices.
        for (i in thisRemoveAdAttribution.childCount - 1 downTo 0) {
            val child = thisRemoveAdAttribution.getChildAt(i)
            if (child is TextView) {
                thisRemoveAdAttribution.removeView(child)
                return
            }
        }
    }catch (e:Throwable){
        ErrorReporter.reportError(e.stackTraceToString(), "REMOVE_AD_ATTR_EXCEPTION")
    }
}
