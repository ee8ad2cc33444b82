/*
 * Wraps Android's POST_NOTIFICATIONS runtime permission for the game. init must run first to cache
 * the activity from GameSpecific, because the checks and the request report false while that
 * reference is null. The request shows the system dialog with AppActivity.NOTIF_PERMISSION_REQUEST
 * as its request code. Results go back to GameSpecific together with the "1" and "0" marker
 * strings.
 */
package in.mellavo.common;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.mellavo.GameSpecific;

import org.cocos2dx.javascript.AppActivity;

public class PSNotifPermAndroid extends AppCompatActivity {
    private static final String PERMISSION_GRANTED = "1";
    private static final String PERMISSION_DENIED = "0";

    private static AppActivity activity;

    public static void init() {
        try {
            activity = GameSpecific.getActivity();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Returns shouldShowRequestPermissionRationale, which is true after the user has denied the
     * permission without choosing not to be asked again. It returns false when activity is unset
     * or the call throws.
     */
    public static boolean hasUserTappedOnDontAllowOnNotifPermPopupOnce() {
        boolean can_ask_for_more = false;
        try {
            if (activity != null) {
                can_ask_for_more = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return can_ask_for_more;
    }

    /**
     * Both branches pass the same marker strings; only the boolean differs.
     */
    public static void callBackOnRequestPermissionResult(boolean isGranted) {
        if (isGranted) {
            GameSpecific.callBackOnRequestPermissionResult(true, PERMISSION_GRANTED, PERMISSION_DENIED);
        } else GameSpecific.callBackOnRequestPermissionResult(false, PERMISSION_GRANTED, PERMISSION_DENIED);
    }

    public static boolean isNotifPermGrantedAndroid() {
        boolean result = false;
        try {
            if (activity != null) {
                result = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return result;
    }

    /**
     * True only when the permission is not granted and Android would show a rationale. Unlike the
     * other checks, an exception here is not caught.
     */
    public static boolean isEligibleToShowNNP() {
        boolean canShowPermissionRq = false;

        if (!isNotifPermGrantedAndroid()) {
            canShowPermissionRq = activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
        }

        return canShowPermissionRq;
    }

    /**
     * Returns true when the request was issued, not when the permission was granted; the user's
     * answer is not known yet. If the permission is already granted or no activity is cached, it
     * returns false and no dialog is shown.
     */
    public static boolean requestNotifPermissionPopup() {
        boolean showNativePopup = false;
        try {
            if (!isNotifPermGrantedAndroid()) {
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, AppActivity.NOTIF_PERMISSION_REQUEST);
                    showNativePopup = true;
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return showNativePopup;
    }
}
