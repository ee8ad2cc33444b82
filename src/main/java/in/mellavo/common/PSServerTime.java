package in.mellavo.common;

import android.content.Context;

import com.android.volley.VolleyError;

import in.mellavo.Constants;
import in.mellavo.Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The game server's clock: fetchServerTime asks the server ({c: "time", a: "get"}, answered with
 * d.ts in seconds) and keeps its offset from the device clock; getCurrentTime is the device time
 * corrected by that offset, in seconds.
 */
public class PSServerTime {
    private static Context context;
    private static long offsetSeconds = 0;

    public static void init(Context c) {
        context = c;
    }

    public static void fetchServerTime() {
        if (context == null) {
            return;
        }
        Controller controller = new Controller(Util.isStaging() ? Constants.GAME_SERVER_STAGING : Constants.GAME_SERVER);
        controller.setServerRespHandlerObject(new Controller.ServerResponseHandler() {
            @Override
            void onSuccess(String response) {
                try {
                    long serverTs = new JSONObject(response).getJSONObject("d").getLong("ts");
                    offsetSeconds = serverTs - Util.getCurrentTimestamp();
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }

            @Override
            void onFailure(VolleyError error) {
                // The last known offset stays in use.
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("data", "{\"c\":\"time\",\"a\":\"get\",\"d\":{}}");
        controller.sendHttpRequest("time", "get", params);
    }

    public static long getCurrentTime() {
        return Util.getCurrentTimestamp() + offsetSeconds;
    }
}
