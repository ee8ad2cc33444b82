/* Stand-in for Prebid Mobile's LogUtil: Android logging above a set level (android.util.Log levels). */
package org.prebid.mobile;

import android.util.Log;

public final class LogUtil {
    private static volatile int logLevel = Log.WARN;

    private LogUtil() {}

    public static void setLogLevel(int level) { logLevel = level; }

    public static void debug(String tag, String message) { log(Log.DEBUG, tag, message); }

    public static void warning(String tag, String message) { log(Log.WARN, tag, message); }

    public static void error(String tag, String message) { log(Log.ERROR, tag, message); }

    private static void log(int level, String tag, String message) {
        if (level >= logLevel) Log.println(level, "PrebidMobile/" + tag, String.valueOf(message));
    }
}
