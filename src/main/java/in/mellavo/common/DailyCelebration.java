/*
 * Handles Dart method calls for the daily celebration screen and opens that screen through
 * Flutter. handleDartCall reads the action from argument "a", copies that action's arguments into
 * a JSON object and passes its text to a named GameSpecific callback. It returns false only for
 * unknown actions. openDailyCelebration sends a route "dc" payload with the category to the
 * Flutter module.
 */
package in.mellavo.common;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class DailyCelebration {
    private static final String CLOSE_DAILY_CELEBRATION = "closeDailyCelebration";
    private static final String DAILY_MISSION_TAB_FTUE_SEEN = "dmTabFTUESeen";
    private static final String GRANT_MILESTONE_REWARDS = "grantRewards";
    private static final String UPDATE_TOKEN = "updateToken";

    public static boolean handleDartCall(MethodCall call) {
        final String action = (String) call.argument("a");
        final JSONObject data = new JSONObject();
        boolean callHandled = true;
        // The call must carry an "a" argument: switching on a null string throws
        // NullPointerException, which nothing here catches.
        switch (action) {
            case CLOSE_DAILY_CELEBRATION:
                try {
                    // An absent argument comes back null, and putting null removes the key, so the
                    // JSON simply omits it.
                    data.put("src", call.argument("src"));
                    data.put("dmo", call.argument("dmo"));
                    GameSpecific.sendCallBack("dailyCelebrationObj.dailyCelebrationCloseCallBack", data.toString());
                    break;
                } catch (Exception e) {
                    // After a logged failure the method still returns true, since callHandled is
                    // left unchanged.
                    Analytics.logException(e);
                    break;
                }
            case UPDATE_TOKEN:
                try {
                    data.put("ti", call.argument("ti"));
                    GameSpecific.sendCallBack("dailyCelebrationObj.updateTokenCallBack", data.toString());
                    break;
                } catch (Exception e) {
                    Analytics.logException(e);
                    break;
                }
            case DAILY_MISSION_TAB_FTUE_SEEN:
                try {
                    // No arguments are copied, so the callback receives "{}".
                    GameSpecific.sendCallBack("dailyCelebrationObj.dailyMissionTabFTUESeenCallback", data.toString());
                    break;
                } catch (Exception e) {
                    Analytics.logException(e);
                    break;
                }
            case GRANT_MILESTONE_REWARDS:
                try {
                    data.put("r", call.argument("r"));
                    GameSpecific.sendCallBack("dailyCelebrationObj.grantRewardsCallback", data.toString());
                    break;
                } catch (Exception e) {
                    Analytics.logException(e);
                    break;
                }
            default:
                callHandled = false;
                break;
        }
        return callHandled;
    }

    public static void openDailyCelebration(String category) {
        JSONObject data = new JSONObject();
        try {
            data.put("route", "dc");
            data.put("c", category);
        } catch (Exception e) {
            Analytics.logException(e);
            // Returning here skips the Flutter call, so nothing opens if the payload cannot be
            // built.
            return;
        }
        FlutterBridge.sendDataToFlutterModule(data.toString(), true, false, false);
    }
}
