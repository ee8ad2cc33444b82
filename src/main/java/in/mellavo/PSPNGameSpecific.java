/*
 * A static facade through which game code reaches shared helpers. Every method except
 * sendXpromoNotifTracking passes its arguments unchanged to Track, PSUtil, XPromoUtil, Util,
 * GameSpecific, Quests, Analytics or FlutterBridge and returns that result.
 * sendXpromoNotifTracking first turns a numeric outcome into a tracking label. The constants
 * supply the game id, the log tag and storage key names.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.Quests;
import in.mellavo.pspn.XPromoUtil;

public class PSPNGameSpecific {
    public static final String QUESTS_DATA =  Constants.QUESTS_DATA;
    /**
     * Same value MachineLearningData sends as its gameId.
     */
    public static final int GAME_ID = 31;
    /**
     * Log tag that MachineLearningData also uses.
     */
    public static final String TAG = "TripCross";
    /**
     * Both derived keys put a prefix before Constants.QUESTS_DATA, so they differ from the base
     * key and from each other.
     */
    public static final String QUESTS_NOTIF_DATA =  "notif_" +  Constants.QUESTS_DATA;
    public static final String QUESTS_COME_BACK_NOTIF =  "come_back_notif_" +  Constants.QUESTS_DATA;
    
    public static void trackCounter(String category, String feature, String id, String itemType, String sType, String name, String priceCurrency, String price, String count) {
        Track.trackCounter(category, feature, id, itemType,sType, name, priceCurrency, price, count);
    }
    public static long getCurrentServerTime() {
        return PSUtil.getCurrentServerTime();
    }
    /**
     * All package names travel as one string to areAnyOfTheAppsInstalled.
     */
    public static boolean areAnyOfTheAppsAvailable (String packageNames) {
        return XPromoUtil.areAnyOfTheAppsInstalled(packageNames);
    }
    public static void sendJSCallBack (String qjsName, String data) {
        Util.sendJSCallBack(qjsName, data);
    }
    public static String loadFromLocalStorage (String key) {
        return GameSpecific.loadFromLocalStorage(key);
    }
    public static boolean saveToLocalStorage (String key, String value) {
        return GameSpecific.saveToLocalStorage(key, value);
    }

    public static void saveNotifData(int notifId, boolean isScheduled, boolean isSticky) {
        Quests.saveNotifData(notifId, isScheduled, isSticky);
    }

    public static void  setContext(Context context) {
        Track.setContext(context);
    }

    public static void shareDataBetweenGames(String key, String value) {
        XPromoUtil.shareDataBetweenGames(key, value);
    }

    public static void gettingSharedData(String key, String value) {
        XPromoUtil.gettingSharedData(key, value);
    }
    
    /**
     * Maps id to an outcome label: 0 gives not_sent with errorId as the detail, and 1 and 2 give
     * sent and click with an empty detail; any other id sends an empty label. id must be non-null
     * because the switch unboxes it, and errorId must be non-null when id is 0.
     */
    public static void sendXpromoNotifTracking(String category, String feature, Integer id, Integer errorId) {
        String errCode = "";
        String errorIdText = "";
        switch (id) {
            case 0:
                errCode = "not_sent";
                errorIdText = errorId.toString();
                break;
            case 1:
                errCode = "sent";
                errorIdText = "";
                break;
            case 2:
                errCode = "click";
                errorIdText = "";
                break;
            default:
                break;
        }
        Track.trackCounterNative(
                "XPROMO",
                category, 
                feature,
                "xpromo_notif",
                errCode,
                errorIdText,
                "",
                "1",
                ""
        );
    }
   
    public static void showMessage(String msg) {
        Util.showMessage(msg);
    }

    public static void logException(Exception e) {
        Analytics.logException(e);
    }

    public static void saveFileAs(String saveFileName, byte[] data) {
        Util.saveFileAs(saveFileName, data);
    }

    /**
     * The two overloads differ only in whether isClosed is passed on.
     */
    public static void sendDataToFlutterModule(String data, boolean isBoltario) {
        FlutterBridge.sendDataToFlutterModule(data, isBoltario);
    }

    public static void sendDataToFlutterModule(String data, boolean isBoltario, boolean isClosed) {
        FlutterBridge.sendDataToFlutterModule(data, isBoltario, isClosed);
    }
}
