// Stand-in for SafeDK's build-time instrumentation logger (com.safedk.android.utils.Logger): writes to the log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
