/*
 * Robolectric tests of additions to the Prebid SDK: rendering errors routed to
 * AdRenderingErrorHandler and to analytics, and UID2Helper's token handling in TargetingParams'
 * external user ids. The first test runs a local JDK HttpServer as the auction endpoint, records
 * each request body and answers with one bid whose markup is empty. Loading a banner wins that
 * bid, and showing it must fail with "ADM is empty" as seen by the error listener, the analytics
 * adapter and the banner listener. The second test checks that the token replaces only its own
 * source entry, ignores empty values and clears away.
 */
package org.prebid.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.analytics.AnalyticsAdapter;
import org.prebid.mobile.analytics.PrebidAnalyticsManager;
import org.prebid.mobile.analytics.events.AnalyticsEvent;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.BannerView;
import org.prebid.mobile.api.rendering.listeners.BannerViewListener;
import org.prebid.mobile.rendering.errors.AdRenderingErrorHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fork's additions: rendering errors reach the handler and analytics; the UID2 token reaches the bid request. */
@RunWith(RobolectricTestRunner.class)
public class PrebidAdditionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList is used because the server's handler thread adds to the list while
     * the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** A local Prebid Server whose one bid has no markup. */
    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/openrtb2/auction", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole request body is read before answering, so the recorded request is
                // complete.
                in.transferTo(body);
            }
            requests.add(body.toString("UTF-8"));
            // The one bid has an empty adm and a price of 1.5, which the banner's "loaded 1.5"
            // entry later shows.
            byte[] answer = ("{\"id\":\"r1\",\"seatbid\":[{\"seat\":\"bidderA\",\"bid\":[{\"id\":\"b1\",\"price\":1.5,"
                    + "\"adm\":\"\",\"crid\":\"c1\",\"w\":320,\"h\":50}]}]}").getBytes(StandardCharsets.UTF_8);
            // The exact content length is sent, because the body is written in a single piece.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/openrtb2/auction";
    }

    @After
    public void stop() {
        // The server is null if a test never started it, and clearing the token keeps static UID2
        // state from leaking into other tests.
        if (server != null) server.stop(0);
        UID2Helper.clearUID2Token();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms, about five seconds, draining the main looper
        // each round because the SDK posts its callbacks there.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked one last time, so a timeout fails with "timed out" instead of
        // passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void renderingErrorReachesHandlerAndAnalyticsAndUid2TokenReachesTheRequest() throws Exception {
        // Every listener appends to this one list, so the assertions can check which callbacks ran
        // and with what values.
        List<String> calls = new CopyOnWriteArrayList<>();
        AdRenderingErrorHandler.registerErrorListener(info -> calls.add("handler " + info.category + " " + info.message));
        PrebidAnalyticsManager.getInstance().addAdapter(new AnalyticsAdapter() {
            public void track(AnalyticsEvent event) {
                // Only ERROR events are recorded, so other analytics traffic cannot satisfy the
                // wait below.
                if (event.getEventType() == AnalyticsEvent.EventType.ERROR) calls.add("tracked " + event.toMap().get("error_message"));
            }
            public void flush() {}
            public String getName() { return "test"; }
            public boolean isEnabled() { return true; }
            public void setEnabled(boolean enabled) {}
        });
        PrebidMobile.initializeSdk(app, startServer(), status -> calls.add("init " + status));
        // The token is set before loadAd, so the first auction request must carry it.
        UID2Helper.setUID2Token("uid2-token");

        BannerView banner = new BannerView(app, "config-1", new AdSize(320, 50), "banner");
        banner.setBannerListener(new BannerViewListener() {
            public void onAdLoaded(BannerView view) { calls.add("loaded " + view.getWinningBidPrice()); }
            public void onAdDisplayed(BannerView view) { calls.add("displayed"); }
            public void onAdFailed(BannerView view, AdException e) { calls.add("failed " + e.getMessage()); }
            public void onAdClicked(BannerView view) {}
            public void onAdClosed(BannerView view) {}
        });
        banner.loadAd();
        await(() -> calls.contains("loaded 1.5"));

        // This reads the first recorded request's user.ext.eids, whose first entry must hold the
        // token.
        JSONObject eid = new JSONObject(requests.get(0)).getJSONObject("user").getJSONObject("ext").getJSONArray("eids").getJSONObject(0);
        assertEquals("uidapi.com", eid.getString("source"));
        assertEquals("uid2-token", eid.getJSONArray("uids").getJSONObject(0).getString("id"));

        // The empty markup is only rejected when the banner is shown, not when it loads.
        banner.showAd();
        await(() -> calls.contains("tracked ADM is empty"));
        assertTrue(calls.toString(), calls.contains("handler VALIDATION_ERROR ADM is empty"));
        assertTrue(calls.toString(), calls.contains("failed Invalid request: ADM is empty"));
        // A rejected ad must never report being displayed.
        assertTrue(calls.toString(), !calls.contains("displayed"));
    }

    @Test
    public void uid2TokenReplacesItsOwnSourceOnlyAndEmptyTokensAreIgnored() {
        // An id from another source is in place first, so the test can show the UID2 token
        // replaces only its own entry.
        TargetingParams.setExternalUserIds(Collections.singletonList(
                new ExternalUserId("other.com", Collections.singletonList(new ExternalUserId.UniqueId("x", 1)))));
        UID2Helper.setUID2Token("first");
        UID2Helper.setUID2Token("second");
        // An empty token is ignored, so "second" stays, and the two settings leave one UID2 entry
        // next to other.com, making two in all.
        UID2Helper.setUID2Token("");
        assertEquals("second", UID2Helper.getUID2Token());
        assertEquals(2, TargetingParams.getExternalUserIds().size());

        UID2Helper.clearUID2Token();
        assertNull(UID2Helper.getUID2Token());
        // Clearing the token leaves the other source's entry in place.
        assertEquals("other.com", TargetingParams.getExternalUserIds().get(0).getSource());
        // The static external ids are reset so later tests start without them.
        TargetingParams.setExternalUserIds(null);
    }
}
