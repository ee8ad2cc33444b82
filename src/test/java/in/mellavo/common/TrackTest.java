/*
 * Checks the tracking bridge end to end. Analytics events are checked in the FirebaseAnalytics
 * log, the Adjust id and attribution as they reach the game, remote config as fetched from a local
 * file named by a system property, and counters as GameServerStandIn receives them. Asynchronous
 * results are polled with GameServerStandIn.await before asserting. Counters sent with
 * trackCounterImmediate leave at once, while trackCounter ones wait until ten are pending and then
 * go in one request.
 */
package in.mellavo.common;

import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import in.mellavo.GameServerStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private GameServerStandIn server;

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
    }

    @After
    public void stop() {
        server.close();
        // Clearing the property keeps the temporary file's URL from reaching later tests.
        System.clearProperty("firebase.remoteconfig.url");
    }

    /** Analytics events, the Adjust id, remote config values, and counters sent to the game server. */
    @Test
    public void analyticsAttributionConfigAndCounters() throws Exception {
        runLine("in/mellavo/common/Analytics.levelStart(\"12\", \"daily\", \"r-1\")");
        // The event name is looked for in messages logged under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("level_start")));

        runLine("in/mellavo/common/PSUtil.getAdjustId()");
        // After the JS call, the id is polled from Java until it is non-empty.
        GameServerStandIn.await(() -> !PSUtil.getAdjustId().isEmpty());
        assertFalse(PSUtil.getAdjustId().isEmpty());

        // Init is marked complete only now, before the attribution callback that is expected as an
        // evaluated psUtilObj call.
        runLine("in/mellavo/Util.setInitJSComplete()");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.adgroup = "words-1";
        // Only adgroup is set on the attribution, so the game's call must carry that value.
        Adjust.attributionReceived(attribution);
        GameServerStandIn.await(() -> !GameServerStandIn.evaluated("psUtilObj.setAdjustUserAttribution(").isEmpty());
        assertTrue(GameServerStandIn.evaluated("psUtilObj.setAdjustUserAttribution(").get(0).contains("words-1"));

        File config = File.createTempFile("remote-config", ".json");
        Files.writeString(config.toPath(), "{\"hint_cost\":\"25\"}");
        // Remote config is read from the temporary JSON file whose file URI is given in this
        // property.
        System.setProperty("firebase.remoteconfig.url", config.toURI().toString());
        runLine("in/mellavo/common/Analytics.fetchAndActivateRemoteConfig()");
        // The value is polled from Java until the fetch has landed, and only then read through the
        // JS getter.
        GameServerStandIn.await(() -> "25".equals(Analytics.getRemoteConfigStringValue("hint_cost")));
        assertEquals("25", runLine("in/mellavo/common/Analytics.getRemoteConfigStringValue(\"hint_cost\")"));

        runLine("in/mellavo/common/Track.trackCounterImmediate(\"puzzle\", \"complete\", \"12\", \"\", \"\", \"\", \"\", \"1\", \"\")");
        // The immediate counter is sent without batching; the server is polled for its text of
        // this counter.
        GameServerStandIn.await(() -> server.trackedCounters().contains("puzzle complete 12 "));
        assertTrue(server.trackedCounters().contains("puzzle complete 12 "));
    }

    /** Plain counters wait until ten are pending, then go in one request. */
    @Test
    public void countersAreSentInBatchesOfTen() throws Exception {
        Track.trackCounterImmediate("session", "start", "", "", "", "", "", "1", "");
        // The immediate counter is awaited first, so it cannot raise the request count taken on
        // the next line later on.
        GameServerStandIn.await(() -> server.trackedCounters().contains("session start  "));
        int requests = server.requests("track", "counter").size();
        // Nine plain counters, values 1 to 9, stay one short of the batch of ten.
        for (int i = 1; i < 10; i++) {
            Track.trackCounter("word", "found", "" + i, "", "", "", "", "1", "");
        }
        // The short wait gives any early send time to happen, and the count must not have moved.
        Thread.sleep(200);
        assertEquals(requests, server.requests("track", "counter").size());
        // The tenth pending counter triggers the send.
        Track.trackCounter("word", "found", "10", "", "", "", "", "1", "");
        GameServerStandIn.await(() -> server.requests("track", "counter").size() > requests);
        // The new request sits at index requests, the count taken before the batch, and its
        // d.events array holds all ten counters.
        assertEquals(10, server.requests("track", "counter").get(requests).getJSONObject("d").getJSONArray("events").length());
    }
}
