/* Stand-in for Fyber's InneractiveUnitController: the display unit of a spot, with its events listener. */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public abstract class InneractiveUnitController<L> {
    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }

    InneractiveAdSpot spot;
    L eventsListener;

    public void setEventsListener(L listener) { eventsListener = listener; }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
