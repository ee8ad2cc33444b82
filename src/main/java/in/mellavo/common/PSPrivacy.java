package in.mellavo.common;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

/**
 * Every message goes to the Flutter "data_privacy" route. A JSON error is swallowed, and the
 * message is still sent with whatever fields were set.
 */
public class PSPrivacy {

    private static final String FLUTTER_ROUTE_NAME = "data_privacy";

    /**
     * Sends a request to dart to cancel the data deletion request.
     */
    public static void triggerCancelDeleteRequestOnDart() {
        JSONObject object = new JSONObject();
        try {
            object.put("route", FLUTTER_ROUTE_NAME);
            object.put("action", "sendCancelDeletionRequest");
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(object.toString(), false);
    }

    /**
     * Asks dart to update the status of the data privacy requests.
     */
    public static void triggerStatusUpdateForDataPrivacyRequestsOnDart() {
        JSONObject object = new JSONObject();
        try {
            object.put("route", FLUTTER_ROUTE_NAME);
            object.put("action", "updateDataRequestStatus");
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(object.toString(), false);
    }

    /**
     * Sends the logged in account's ids to dart so it can check for and
     * cancel a pending data deletion request.
     *
     * @param refId current logged account refId
     * @param gId current logged account gId
     */
    public static void checkAndCancelDeleteRequestOnLogin(String refId, String gId) {
        JSONObject object = new JSONObject();
        try {
            object.put("route", FLUTTER_ROUTE_NAME);
            object.put("action", "checkAndSendCancelDeletionRequestOnLogin");
            // The key is lowercase "gid" even though the parameter is gId. Keep the key unchanged
            // if the parameter is renamed.
            object.put("refId", refId);
            object.put("gid", gId);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(object.toString(), false);
    }

    /**
     * Passes the data received from dart on to the game.
     */
    public static void sendDataPrivacyStatesToGame(String data) {
        // The string is handed on as received, without parsing.
        GameSpecific.updateUserPrivacyDataFromDart(data);
    }

}
