/*
 * A MediaView that re-measures and re-lays itself out after each layout request. It posts a pass
 * at its current size and bounds, so changes to its content get sized without waiting for a parent
 * layout pass. Touches are reported to DetectTouchUtils before normal dispatch.
 */
package tech.jalvalor.ads2

import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.nativead.MediaView
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

class AutoLayoutMediaView(context: Context) : MediaView(context) {
    // Runs a measure and layout pass with the view's current size and position.
    private fun remeasureAndLayout() {
        measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        DetectTouchUtils.viewOnTouch("com.google.ads", this, motionEvent)
        return super.dispatchTouchEvent(motionEvent)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Triggers the posted re-layout once the view is attached and has real bounds.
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
        // Posting defers the pass until after the current call returns, so it uses the width,
        // height and position in effect at that later point.
        post {
            remeasureAndLayout()
        }
    }
}
