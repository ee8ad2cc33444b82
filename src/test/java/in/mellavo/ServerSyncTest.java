/*
 * Exercises the game's server sync paths under Robolectric against a GameServerStandIn that serves
 * canned answers and records each request it gets. Each test seeds localStorage through the
 * JavaScript bridge's runLine and calls the game's sync entry point the same way. It then waits
 * with GameServerStandIn.await until the asynchronous result lands, and checks both what the
 * server received and what the game stored. start builds a fresh server and starts the game before
 * each test, and stop closes the server and clears the Facebook token so one test's login does not
 * carry into the next.
 */
package in.mellavo;

import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;

import in.mellavo.common.Friends;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * Replaced before every test by start and closed by stop, so recorded requests never span
     * tests.
     */
    private GameServerStandIn server;

    @Before
    public void start() throws Exception {
        // Built before startGame runs, so the game starts with this test's server already in
        // place.
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
    }

    @After
    public void stop() {
        server.close();
        AccessToken.setCurrentAccessToken(null);
    }

    /** The event leaderboard is refreshed from the server and the day's ML data is saved there. */
    @Test
    public void leaderboardAndMlDataSync() throws Exception {
        // The canned board has 90 and 30; the stored score of 50 falls between them, which is why
        // the rank moves from the stored 4 to 2.
        server.answer("events", new JSONObject().put("lb", "[{\"Member\":\"a\",\"Score\":90},{\"Member\":\"b\",\"Score\":30}]"));
        // Three escape levels: one for the Java literal, one for the JavaScript string, one for
        // the JSON held as the dataForSync string value, which carries eventId 5.
        runLine("localStorage.setItem(\"events_leaderboard.json\", \"{\\\"dataForSync\\\":\\\"{\\\\\\\"eventId\\\\\\\":5}\\\",\\\"score\\\":50,\\\"userRank\\\":4}\")");
        runLine("in/mellavo/Event.refreshLeaderboard()");
        // The refresh is asynchronous, so the rank is polled rather than read right after the
        // call.
        GameServerStandIn.await(() -> Event.getUserNewRank() == 2);
        assertEquals(2, runLine("in/mellavo/Event.getUserNewRank()"));
        assertEquals(5, server.requests("events", "refreshLeaderBoard").get(0).getJSONObject("d").getInt("eventId"));

        runLine("localStorage.setItem(\"wr_ml_data.json\", \"{\\\"refId\\\":\\\"r-1\\\",\\\"daysSinceInstall\\\":4,\\\"totalMem\\\":2048,\\\"lastUpdatedIndex\\\":0,\\\"sessions\\\":[3,0,0,0,0,0,0]}\")");
        runLine("in/mellavo/MachineLearningData.syncMLData()");
        GameServerStandIn.await(() -> !server.requests("mlData", "save").isEmpty());
        JSONObject saved = server.requests("mlData", "save").get(0).getJSONObject("d");
        assertEquals("31", saved.getString("gameId"));
        // The expected prefix joins the refId r-1, v3, the game id 31, the 4 days since install
        // and the 2048 total memory, then the seven sessions with the stored 3 last.
        assertTrue(saved.getString("data"), saved.getString("data").startsWith("r-1^v3^31^4^2048^0:0:0:0:0:0:3^"));
    }

    /** After the player's Facebook login, the friends who play are synced with the server and saved. */
    @Test
    public void friendsSync() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "fb-100"));
        runLine("localStorage.setItem(\"wr_user_data.json\", \"{\\\"refId\\\":\\\"r-1\\\"}\")");
        // A sync done earlier in this process (the start's run) would hold the daily check closed.
        Friends friends = Friends.get();
        Friends.reset();
        friends.save();
        runLine("in/mellavo/common/Friends.attemptPsFriendsUpdate()");
        // lastPsUpdate only turns positive once the synced friends data has been written back to
        // wr_friends.json.
        GameServerStandIn.await(() -> lastPsUpdate() > 0);
        JSONObject sent = server.requests("friends", "sync").get(0).getJSONObject("d");
        // Joining the three fields puts all of them into one failure message.
        assertEquals("fb-token-1 fb-100 r-1", sent.getString("fbAccessToken") + " " + sent.getString("fbid") + " " + sent.getString("refId"));
        assertTrue(lastPsUpdate() > 0);
    }

    /**
     * Any failure, whether the file is missing, is not JSON or lacks the key, gives 0, which the
     * wait above reads as not yet synced.
     */
    private static long lastPsUpdate() {
        try {
            return new JSONObject(GameSpecific.loadFromLocalStorage("wr_friends.json")).getLong("lastPsUpdate");
        } catch (Exception e) {
            return 0;
        }
    }
}
