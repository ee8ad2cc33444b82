package in.mellavo.pspn;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;

import org.json.JSONObject;

/**
 * Cross-promotion between the games: which of them are installed, and the progress data they share.
 * Each game keeps its share in its own PSShareData.db (see DBHelper); reading another game's share
 * goes through that game's package context.
 */
public class XPromoUtil {
    private static Activity activity;

    public static void setActivity(Activity a) {
        activity = a;
    }

    static Activity getActivity() {
        return activity;
    }

    /**
     * packageNames is comma separated; true as soon as one of them is installed.
     */
    public static boolean areAnyOfTheAppsInstalled(String packageNames) {
        for (String packageName : packageNames.split(",")) {
            if (!packageName.trim().isEmpty() && PSUtil.isAppInstalled(packageName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores this game's share for the other games to read.
     */
    public static void shareDataBetweenGames(String allGamesData, String crossGameProgress) {
        DBHelper db = new DBHelper(activity);
        try {
            db.insertContact(allGamesData, PSPNGameSpecific.getCurrentServerTime(), crossGameProgress);
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Reads the share of each installed game of the list (bundleIds[i] is the game gameIds[i], both
     * comma separated) and sends it to Dart as
     * {"route":"pspn","action":"gettingSharedData","data":{gameId:{allGamesData, crossGameProgress, lastUpdate}}}.
     */
    public static void gettingSharedData(String bundleIds, String gameIds) {
        String[] bids = bundleIds.split(",", -1);
        String[] gids = gameIds.split(",", -1);
        JSONObject data = new JSONObject();
        for (int i = 0; i < bids.length && i < gids.length; i++) {
            try {
                JSONObject share = readShare(bids[i]);
                if (share != null) {
                    data.put(gids[i], share);
                }
            } catch (Exception e) {
                PSPNGameSpecific.logException(e);
            }
        }
        try {
            JSONObject message = new JSONObject();
            message.put("route", "pspn");
            message.put("action", "gettingSharedData");
            message.put("data", data);
            PSPNGameSpecific.sendDataToFlutterModule(message.toString(), false);
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
        }
    }

    private static JSONObject readShare(String bundleId) throws Exception {
        if (!PSUtil.isAppInstalled(bundleId)) {
            return null;
        }
        Context gameContext = activity.getPackageName().equals(bundleId)
                ? activity : activity.createPackageContext(bundleId, Context.CONTEXT_IGNORE_SECURITY);
        DBHelper db = new DBHelper(gameContext);
        try (Cursor cursor = db.getData(31)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONObject share = new JSONObject();
            share.put("allGamesData", cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA)));
            share.put("crossGameProgress", cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.CONTACTS_CROSS_GAME_PROGRESS)));
            share.put("lastUpdate", cursor.getLong(cursor.getColumnIndexOrThrow(DBHelper.CONTACTS_COLUMN_LAST_UPDATE)));
            return share;
        } finally {
            db.close();
        }
    }
}
