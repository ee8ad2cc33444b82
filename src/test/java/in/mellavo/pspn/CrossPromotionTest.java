/*
 * Robolectric tests of the cross-promotion handlers that Dart reaches over the
 * in.mellavo.flutter.method channel of the cached "main" engine. Calls go through dartCall.
 * Results come back on the DartExecutor in two lists: answers holds method results, and lastAnswer
 * reads the latest of them; sent holds messages pushed to Dart. One test stores shared game data
 * and reads it back for a list of bundle ids. The other test connects to the Ignite service app,
 * lists the installed applications, installs packages and schedules an auto-update.
 */
package in.mellavo.pspn;

import static com.welsavel.ignite.cl.aidl.IgniteTestHost.await;
import static com.welsavel.ignite.cl.aidl.IgniteTestHost.installServiceApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.os.Looper;

import in.mellavo.GameServerStandIn;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cross-promotion from Dart: the games' shared data, and installs through the Ignite service. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServerStandIn server;
    private DartExecutor dart;

    @Before
    public void startGame() throws Exception {
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
        // The engine cached as "main" by startGame is kept so the tests can read its answers and
        // sent lists.
        dart = FlutterEngineCache.getInstance().get("main").getDartExecutor();
    }

    @After
    public void stop() {
        server.close();
    }

    private String dartCall(String method, String arguments) throws Exception {
        return DartExecutor.callFromDart("main", "in.mellavo.flutter.method", method, arguments);
    }

    private String lastAnswer() {
        // An empty string is returned before any answer arrives, so the await conditions can call
        // equals or contains on the result safely.
        return dart.answers.isEmpty() ? "" : dart.answers.get(dart.answers.size() - 1);
    }

    @Test
    public void gamesShareTheirProgress() throws Exception {
        dartCall("shareDataBetweenGames", "{\"allGamesData\":\"{\\\"31\\\":5}\",\"crossGameProgress\":\"lvl9\"}");
        // A package that is not installed is listed next to this app's own package, paired in
        // order with game ids 12 and 31.
        dartCall("gettingSharedData", "{\"androidBundleIds\":\"com.example.absent," + app.getPackageName()
                + "\",\"androidGameIds\":\"12,31\"}");
        // The looper is drained so the posted reply to Dart has been sent before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject shared = new JSONObject(dart.sent.get(dart.sent.size() - 1));
        assertEquals("pspn", shared.getString("route"));
        assertEquals("lvl9", shared.getJSONObject("data").getJSONObject("31").getString("crossGameProgress"));
        // Game 12 must get no entry, because only game 31 is expected in the shared data.
        assertFalse(shared.getJSONObject("data").has("12"));
    }

    @Test
    public void xPromoInstallsThroughTheIgniteService() throws Exception {
        // The service app must be present before connect is called, or the connection has nothing
        // to bind to.
        installServiceApp();
        dartCall("xPromoDTIS", "{\"a\":\"connect\",\"clientId\":\"game-31\",\"clientSecret\":\"secret\"}");
        // Connecting answers asynchronously, so the test waits for the exact success result.
        await(() -> lastAnswer().equals("xPromoDTIS: success(true)"));

        dartCall("xPromoDTIS", "{\"a\":\"getApplications\"}");
        await(() -> lastAnswer().contains(app.getPackageName()));

        dartCall("xPromoDTIS", "{\"a\":\"install\",\"packageName\":\"com.example.othergame\"}");
        await(() -> lastAnswer().equals("xPromoDTIS: success(com.example.othergame)"));
        // While installing, progress messages are pushed to Dart, and one of them must carry 100.
        assertTrue(dart.sent.stream().anyMatch(m -> m.contains("\"action\":\"progress\"") && m.contains("100")));
        dartCall("xPromoDTIS", "{\"a\":\"install\",\"packageName\":\"no package\"}");
        // A package name containing a space ends in an error answer with code 4.
        await(() -> lastAnswer().startsWith("xPromoDTIS: error(4, "));

        dartCall("xPromoDTIS", "{\"a\":\"autoUpdate\",\"optIn\":true,\"metadata\":\"{}\"}");
        // Opting in must leave a job pending under this id with JobScheduler.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(987656789));
    }
}
