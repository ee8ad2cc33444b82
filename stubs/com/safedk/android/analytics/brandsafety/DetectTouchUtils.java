// Stand-in for SafeDK's build-time instrumentation (com.safedk.android.analytics.brandsafety.DetectTouchUtils):
// touches on an SDK's views are noted in the log.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {}

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_UP) Log.v("SafeDK", sdkPackage + " touch on " + view);
    }
}
