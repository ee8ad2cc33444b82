/*
 * Stand-in helper of the Prebid Mobile stand-in: posts an OpenRTB request for one banner to the Prebid
 * Server url given to initializeSdk (a local stand-in server in tests and runs) on a worker thread, and
 * hands the parsed response or the error back on the main looper (a failed request also goes to
 * AdRenderingErrorHandler as a network error). It fires the win url at load, or at
 * view when so set, and the billing url at view.
 */
package org.prebid.mobile;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.errors.AdRenderingErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInAuction {
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    public interface Callback {
        void onResponse(BidResponse response);

        void onError(AdException error);
    }

    private StandInAuction() {}

    public static void request(String configId, List<AdSize> sizes, float floor, boolean enforceFloor, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        String server = PrebidMobile.serverUrl;
        if (configId == null || configId.isEmpty() || server == null) {
            AdException error = new AdException("Invalid request",
                    server == null ? "Prebid SDK is not initialized" : "Empty config id");
            main.post(() -> callback.onError(error));
            return;
        }
        String body;
        try {
            body = requestJson(configId, sizes, floor).toString();
        } catch (JSONException e) {
            main.post(() -> callback.onError(new AdException("SDK internal error", e.getMessage())));
            return;
        }
        NETWORK.execute(() -> {
            try {
                String answer = post(server, body);
                BidResponse response = new BidResponse(new JSONObject(answer), floor, enforceFloor);
                main.post(() -> {
                    if (response.getWinningBid() == null) {
                        callback.onError(new AdException("Server error", "No bids"));
                        return;
                    }
                    if (!PrebidMobile.sendWinUrlAtView()) fire(response.getWinningBid().getNurl());
                    callback.onResponse(response);
                });
            } catch (IOException | JSONException e) {
                if (e instanceof IOException) AdRenderingErrorHandler.handleNetworkError(server, 1);
                main.post(() -> callback.onError(new AdException("Server error", String.valueOf(e.getMessage()))));
            }
        });
    }

    private static JSONObject requestJson(String configId, List<AdSize> sizes, float floor) throws JSONException {
        JSONArray formats = new JSONArray();
        for (AdSize size : sizes) formats.put(new JSONObject().put("w", size.getWidth()).put("h", size.getHeight()));
        JSONObject targeting = new JSONObject().put("includewinners", PrebidMobile.includeWinners)
                .put("includebidderkeys", PrebidMobile.includeBidderKeys);
        JSONObject imp = new JSONObject().put("id", "1").put("banner", new JSONObject().put("format", formats))
                .put("ext", new JSONObject().put("prebid", new JSONObject()
                        .put("storedrequest", new JSONObject().put("id", configId))));
        if (floor > 0) imp.put("bidfloor", floor).put("bidfloorcur", "USD");
        JSONObject request = new JSONObject().put("id", UUID.randomUUID().toString()).put("imp", new JSONArray().put(imp))
                .put("ext", new JSONObject().put("prebid", new JSONObject().put("targeting", targeting)));
        TargetingParams.fill(request, PrebidMobile.accountId);
        return request;
    }

    /** The winning bid is on screen: its billing url, and its win url when wins are sent at view. */
    public static void shown(Bid bid) {
        if (PrebidMobile.sendWinUrlAtView()) fire(bid.getNurl());
        fire(bid.getBurl());
    }

    /** GETs a notice url on a worker thread; failures are logged. */
    private static void fire(String url) {
        if (url == null || url.isEmpty()) return;
        NETWORK.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                LogUtil.warning("StandInAuction", "Notice url failed: " + url);
            }
        });
    }

    private static String post(String server, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == 204) return "{}";
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
