/*
 * Holds static push-notification state. init stores the activity and reads the parse id from Util.
 * checkIfTriggerFromPushNotif reports the trigger flag and clears it on each read.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;

import in.mellavo.Util;

public class PSNotifs {
    private static String notifType = "";
    private static boolean hasTriggerFromPushNotif = false;

    private static Activity activity;

    private static void getFirebaseInstanceId(){
        String parseId = Util.getParseId();
    }

    public static void init(Activity activityRef) {
        PSNotifs.setActivity(activityRef);
        getFirebaseInstanceId();
    }

    public static void setActivity(Activity activity) {
        PSNotifs.activity = activity;
    }

    public static String getPushNotifType() {
        return notifType;
    }

    /**
     * Both branches reset the flag, so a true value is returned at most once per setting.
     */
    public static boolean checkIfTriggerFromPushNotif() {
        boolean isTriggerFromPushNotif = hasTriggerFromPushNotif;
        if (isTriggerFromPushNotif) {
            hasTriggerFromPushNotif = false;
        } else {
            hasTriggerFromPushNotif = false;
        }
        return isTriggerFromPushNotif;
    }

    public static void onNewIntent(Intent intent) {
    }
}
