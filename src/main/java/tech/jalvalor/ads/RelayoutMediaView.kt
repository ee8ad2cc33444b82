/*
 * A MediaView that, after each layout request, posts a pass that measures itself with its current
 * width and height as exact specs and lays out at its current bounds. Attaching to a window
 * triggers such a request. Touches are handed to DetectTouchUtils before normal dispatch.
 */
package tech.jalvalor.ads

import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.nativead.MediaView
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

/**
 * MediaView that re-measures and re-lays itself out after every layout request.
 */
class RelayoutMediaView(context: Context) : MediaView(context) {

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Runs before super so the touch is seen even if dispatch consumes it.
        DetectTouchUtils.viewOnTouch("com.google.ads", this, event)
        return super.dispatchTouchEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (false) {
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun requestLayout() {
        super.requestLayout()
        // The pass is posted rather than run inline, so it uses the size from the pending layout.
        // Each requestLayout queues another pass.
        post {
            remeasureLayout(this)
        }
    }

    private fun remeasureLayout(view: RelayoutMediaView) {
        // EXACTLY specs from the current size keep the dimensions unchanged, for example a 320 by
        // 180 view is measured as 320 by 180.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY),
        )
        view.layout(view.left, view.top, view.right, view.bottom)
    }
}
