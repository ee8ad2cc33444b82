/*
 * A MediaView that reports each touch to DetectTouchUtils before normal dispatch, and re-runs
 * layout on itself. Attaching to a window calls requestLayout. Each requestLayout also posts a
 * runnable that measures the view at exactly its current size and lays it out at its current
 * bounds.
 */
package tech.jalvalor.ads2

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.nativead.MediaView
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

class NativeMediaView(context: Context) : MediaView(context) {
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The touch is passed on before super runs, so it is reported even if the view then
        // consumes it.
        DetectTouchUtils.viewOnTouch("com.google.ads",this,ev);
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Going through the overridden requestLayout queues the posted re-measure once the view is
        // attached.
        this.requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 != 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            setMeasuredDimension(0, 0)
        }
    }

    @SuppressLint("WrongCall")
    override fun requestLayout() {
        super.requestLayout()

        // Re-measure and re-lay out with the current bounds once the request has been queued
        this.post(object :  Runnable {
            override fun run() {
                // EXACTLY specs fix the size to the current one: a 300 by 250 view is measured as
                // 300 by 250, then laid out at its own left, top, right and bottom.
                this@NativeMediaView.measure(View.MeasureSpec.makeMeasureSpec(this@NativeMediaView.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(this@NativeMediaView.height, View.MeasureSpec.EXACTLY))

                this@NativeMediaView.layout(this@NativeMediaView.left,this@NativeMediaView.top,this@NativeMediaView.right,this@NativeMediaView.bottom)
            }
        })

    }

}
