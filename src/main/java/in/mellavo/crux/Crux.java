package in.mellavo.crux;

import android.app.Activity;
import android.content.Context;

import co.mellavo.crux_sdk_android.configProvider.GameLogger;
import co.mellavo.crux_sdk_android.interfaces.IGameLogger;

import in.mellavo.CruxGameSpecific;
import in.mellavo.common.Analytics;

/**
 * The game's hold on the Crux SDK: the activity and context its bridges use, and the game's
 * logger, through which the SDK's log lines and caught exceptions reach the crash reports.
 */
public class Crux {
    private static Activity activity;
    private static Context context;

    public static void setActivity(Activity a) {
        activity = a;
        GameLogger.setLogger(new IGameLogger() {
            @Override
            public void log(String tag, String message) {
                Analytics.sendReport(tag + ": " + message);
            }

            @Override
            public void reportException(Throwable throwable) {
                CruxGameSpecific.reportCruxException(throwable);
            }
        });
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
