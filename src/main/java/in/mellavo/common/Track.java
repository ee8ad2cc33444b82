package in.mellavo.common;

import android.content.Context;

import in.mellavo.Constants;
import in.mellavo.Util;

import java.util.ArrayDeque;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counters of the game's tracking taxonomy (k, p, c, o, f, g, s, co, app), sent to the game server
 * as {c: "track", a: "counter", d: {refId, events}}. trackCounter batches, trackCounterImmediate
 * sends at once, trackCounterNative marks counters raised by the native side. The last counters
 * are kept for the help centre.
 */
public class Track {
    private static final int BATCH_SIZE = 10;
    private static final int LAST_N = 20;
    private static Context context;
    private static Track track;
    private static JSONArray pending = new JSONArray();
    private static final ArrayDeque<JSONObject> lastEvents = new ArrayDeque<>();

    private Track() {
    }

    public static Track get() throws Exception {
        if (context == null) {
            throw new Exception("Track context must be initialized before asking for Track object.");
        }
        if (track == null) {
            track = new Track();
        }
        return track;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static void trackCounter(String k, String p, String c, String o, String f, String g, String s, String co, String app) {
        add(event(k, p, c, o, f, g, s, co, app, "js"), false);
    }

    public static void trackCounterImmediate(String k, String p, String c, String o, String f, String g, String s, String co, String app) {
        add(event(k, p, c, o, f, g, s, co, app, "js"), true);
    }

    public static void trackCounterNative(String k, String p, String c, String o, String f, String g, String s, String co, String app) {
        add(event(k, p, c, o, f, g, s, co, app, "native"), false);
    }

    /** The last counters raised by the game (not by the native side), newest last, as a JSON array. */
    public static synchronized String getLastNJsTracking() {
        return new JSONArray(lastEvents).toString();
    }

    private static JSONObject event(String k, String p, String c, String o, String f, String g, String s, String co, String app, String src) {
        JSONObject e = new JSONObject();
        try {
            e.put("k", k).put("p", p).put("c", c).put("o", o).put("f", f).put("g", g).put("s", s)
                    .put("co", co).put("app", app).put("src", src).put("ts", Util.getCurrentTimestamp());
        } catch (Exception ignored) {
        }
        return e;
    }

    private static synchronized void add(JSONObject event, boolean flush) {
        pending.put(event);
        if ("js".equals(event.optString("src"))) {
            lastEvents.addLast(event);
            if (lastEvents.size() > LAST_N) {
                lastEvents.removeFirst();
            }
        }
        if (flush || pending.length() >= BATCH_SIZE) {
            flush();
        }
    }

    /** Sends the pending counters; without a context they wait for the next send. */
    private static void flush() {
        if (context == null || pending.length() == 0) {
            return;
        }
        try {
            JSONObject d = new JSONObject();
            String refId = "";
            try {
                refId = User.get().getTrackingRefId();
            } catch (Exception ignored) {
            }
            d.put("refId", refId);
            d.put("events", pending);
            JSONObject body = new JSONObject();
            body.put("c", "track");
            body.put("a", "counter");
            body.put("d", d);
            HashMap<String, String> params = new HashMap<>();
            params.put("data", body.toString());
            pending = new JSONArray();
            new Controller(Util.isStaging() ? Constants.GAME_SERVER_STAGING : Constants.GAME_SERVER)
                    .sendHttpRequest("track", "counter", params);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
