package in.mellavo.common;

import in.mellavo.Game;
import in.mellavo.GameSpecific;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import org.json.JSONObject;

/**
 * Dart's calls for the river race event, by their "a" argument: "getEventInfo" answers from the
 * game data ({"active": bool, "endTimestamp": int}); every other action goes to the game's JS as
 * riverRaceObj.<action> with the call's arguments as JSON.
 */
public class RiverRace {
    public static Object handleDartCall(MethodCall call) {
        String action = (String) call.argument("a");
        try {
            if ("getEventInfo".equals(action)) {
                Game game = Game.get();
                JSONObject info = new JSONObject();
                info.put("active", game.getIsRiverRaceEventActive());
                info.put("endTimestamp", game.getRiverRaceEndTimestamp());
                return info.toString();
            }
            JSONObject data = call.arguments instanceof Map
                    ? new JSONObject((Map<?, ?>) call.arguments) : new JSONObject();
            return GameSpecific.sendCallBack("riverRaceObj." + action, data.toString());
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
    }
}
