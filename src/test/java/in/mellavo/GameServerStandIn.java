package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Local stand-in for the game server (POST data={c, a, d}) on loopback; Constants point the game at
 * it while it runs. It keeps each request and answers {s, c, a, d}: d is what a test set for the
 * controller, for "time" the current time, else empty.
 */
public class GameServerStandIn implements AutoCloseable {
    public final List<JSONObject> requests = new ArrayList<>();
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GameServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login/rest";
        Constants.GAME_SERVER = url;
        Constants.GAME_SERVER_STAGING = url;
        Constants.LOGIN_SERVER = url;
        Constants.LOGIN_SERVER_STAGING = url;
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

    /** Runs the main looper (where Volley answers) until the condition holds, for up to 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(HttpExchange exchange) throws IOException {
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
            if (d == null) {
                d = c.equals("time") ? new JSONObject().put("ts", System.currentTimeMillis() / 1000) : new JSONObject();
            }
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
