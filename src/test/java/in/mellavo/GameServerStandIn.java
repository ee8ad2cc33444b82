package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import in.mellavo.admon.adSources.prebid.PrebidPlatform;
import in.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInit;
import in.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayers;
import in.mellavo.admon.mediation.config.ConfigDownloadManager;
import in.mellavo.admon.multiMediation.abInfra.AbJsonDownloader;
import in.mellavo.admon.util.MediationUtil;
import in.mellavo.admon.util.tracking.TrackingSyncManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Local stand-in for the game server (POST data={c, a, d}) on loopback; Constants point the game at
 * it while it runs. It keeps (and prints) each request and answers {s, c, a, d}: d is what a test set
 * for the controller, for "time" the current time, for a leaderboard an empty one, for a friends sync
 * the other players who synced here (the friends who play, as far as it knows), else empty. The ad
 * mediation's servers are pointed here too and find nothing (404). Also starts the game for the tests.
 */
public class GameServerStandIn implements AutoCloseable {
    public final List<JSONObject> requests = new ArrayList<>();
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GameServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String url = base + "/login/rest";
        Constants.GAME_SERVER = url;
        Constants.GAME_SERVER_STAGING = url;
        Constants.LOGIN_SERVER = url;
        Constants.LOGIN_SERVER_STAGING = url;
        // The ad mediation's servers (config, tracking, backend, Prebid) point here too; they find nothing.
        ConfigDownloadManager.Companion.setCONFIG_HOST(base);
        TrackingSyncManager.Companion.setBASE_URL(base);
        LimitedAdTypesInit.Companion.setPROD_URL(base + "/admon/rest");
        RVCoolDownPayers.Companion.setPROD_URL(base + "/admon/rest");
        PrebidPlatform.INSTANCE.setSERVER_URL(base + "/openrtb2/auction");
        PrebidPlatform.INSTANCE.setSTATUS_URL(base + "/status");
        AbJsonDownloader.Companion.setRUNTIME_PATH(base + "/ps_core_web/runtime/<gid>/<buildType>/runtime.json");
        MediationUtil.INSTANCE.setIP_LOOKUP_URL(base + "/ip");
    }

    public void answer(String controller, JSONObject d) {
        answers.put(controller, d);
    }

    /** The requests made so far to this controller and action. */
    public List<JSONObject> requests(String controller, String action) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (requests) {
            for (JSONObject r : requests) {
                if (controller.equals(r.optString("c")) && action.equals(r.optString("a"))) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    /** The counters (k p c o) the game sent with {c: "track"}, each as one string. */
    public List<String> trackedCounters() {
        List<String> counters = new ArrayList<>();
        for (JSONObject request : requests("track", "counter")) {
            JSONArray events = request.optJSONObject("d").optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                counters.add(e.optString("k") + " " + e.optString("p") + " " + e.optString("c") + " " + e.optString("o"));
            }
        }
        return counters;
    }

    /**
     * Starts the game as the host does (AppActivity under Robolectric) with the JS side not ready
     * yet, and lets its delayed start (1.5 s) run.
     */
    public static ActivityController<AppActivity> startGame() {
        androidStartup();
        Util.initJSComplete = false;
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return game;
    }

    /** What the manifest's startup provider does on a device (Robolectric runs none): WorkManager's start. */
    public static void androidStartup() {
        try {
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException e) {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
    }

    /** The JS the game evaluated that calls this function, such as "adsObj.updateTapjoyCash(". */
    public static List<String> evaluated(String call) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        for (String js : Cocos2dxJavascriptJavaBridge.evaluated) {
            if (js.startsWith(call)) {
                found.add(js);
            }
        }
        return found;
    }

    /** Runs the main looper (where Volley answers) until the condition holds, for up to 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The players besides this one who synced their friends here, by Facebook and game id. */
    private JSONArray otherPlayers(JSONObject player) throws JSONException {
        Map<String, JSONObject> others = new LinkedHashMap<>();
        for (JSONObject request : requests("friends", "sync")) {
            JSONObject d = request.getJSONObject("d");
            if (!d.optString("fbid").equals(player.optString("fbid"))) {
                others.put(d.optString("fbid"), new JSONObject().put("fbid", d.optString("fbid")).put("psId", d.optString("psId")));
            }
        }
        return new JSONArray(others.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().startsWith("/login/rest")) {
            System.out.println("SERVER <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " (not here)");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            String data = "";
            for (String pair : body.split("&")) {
                if (pair.startsWith("data=")) {
                    data = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            JSONObject request = new JSONObject(data);
            synchronized (requests) {
                requests.add(request);
            }
            String c = request.getString("c");
            JSONObject d = answers.get(c);
            if (d == null && c.equals("time")) {
                d = new JSONObject().put("ts", System.currentTimeMillis() / 1000);
            } else if (d == null && c.equals("friends")) {
                d = new JSONObject().put("psfriends", new JSONObject().put("Friends", otherPlayers(request.getJSONObject("d"))).toString());
            } else if (d == null) {
                // A leaderboard with nobody else on it; otherwise nothing to add.
                d = c.equals("events") || c.equals("leagues") ? new JSONObject().put("lb", "[]") : new JSONObject();
            }
            System.out.println("SERVER <- " + c + "/" + request.getString("a"));
            answer = new JSONObject().put("s", true).put("c", c).put("a", request.getString("a")).put("d", d).toString();
        } catch (Exception e) {
            answer = "{\"s\":false}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
