/*
 * Drives the game's Flutter screens from both ends. JS calls through runLine make Android start
 * FlutterViewActivity or send messages over the main engine's Dart executor, and
 * DartExecutor.callFromDart plays Dart calling back over the method channel and returns the answer
 * as text. openedScreen takes the next started activity, builds it and returns the first message
 * it sent, while lastToDart returns the newest message after the main looper runs. What reaches JS
 * is read from GameServerStandIn.evaluated. The last test drives FlutterChannelCriticalQueue on
 * its own to check its order.
 */
package in.mellavo.common.flutter;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import in.mellavo.GameServerStandIn;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Flutter side screens from the game's start; JS opens them, Dart's calls come back to JS. */
@RunWith(RobolectricTestRunner.class)
public class FlutterScreensTest {
    /**
     * The channel name that every Dart call in these tests uses.
     */
    private static final String METHOD_CHANNEL = "in.mellavo.flutter.method";
    private GameServerStandIn server;
    /**
     * Executor of the engine cached under main; its sent list holds each message to Dart as JSON
     * text, in the order sent.
     */
    private DartExecutor dart;

    @Before
    public void startGame() throws Exception {
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
        runLine("in/mellavo/Util.setInitJSComplete()");
        // If startGame had cached no engine under main, get would return null and this line would
        // throw.
        dart = FlutterEngineCache.getInstance().get("main").getDartExecutor();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Android opens the Flutter screen that the game started; the screen hands its params to Dart. */
    private JSONObject openedScreen() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlutterViewActivity.class.getName(), started.getComponent().getClassName());
        // Messages are counted before the activity is built, so the message at this index is the
        // first one the new screen sends.
        int before = dart.sent.size();
        Robolectric.buildActivity(FlutterViewActivity.class, started).setup();
        // Idling the main looper delivers posted sends before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(dart.sent.get(before));
    }

    private JSONObject lastToDart() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled first so the newest message has been sent.
        return new JSONObject(dart.sent.get(dart.sent.size() - 1));
    }

    @Test
    public void miniGameOpensAndItsResultsComeBackToJs() throws Exception {
        // The first message sent after start carries the config route.
        assertEquals("config", new JSONObject(dart.sent.get(0)).getString("route"));
        runLine("in/mellavo/common/PSMiniGames.playGame(\"Trivia\", \"3:5000:ev1:animals:home\")");
        JSONObject open = openedScreen();
        // Route, action and ticket count are joined so a single assertion shows all three.
        assertEquals("Trivia open 3", open.getString("route") + " " + open.getString("action") + " " + open.getInt("currentTickets"));

        // Dart names the call in a; closeGame reaches JS with the remaining fields, here only
        // score, as the expected line shows.
        DartExecutor.callFromDart("main", METHOD_CHANNEL, "Trivia", "{\"a\":\"closeGame\",\"score\":12}");
        assertEquals("[psMiniGamesObj.closeGame(\"{\\\"score\\\":12}\");]", evaluated("psMiniGamesObj.closeGame(").toString());
    }

    @Test
    public void helpCentrePrivacyStoreAndDailyCelebrationReachDart() throws Exception {
        // The help centre opens as its own screen, while the privacy status and the store init go
        // as messages to the engine that is already running.
        runLine("in/mellavo/common/PSUtil.contactUs(\"r\", \"issue\", \"tr\", \"dark\", \"pnp\", \"7\", \"en\", \"gs\")");
        assertEquals("helpCenter", openedScreen().getString("route"));
        runLine("in/mellavo/common/PSPrivacy.triggerStatusUpdateForDataPrivacyRequestsOnDart()");
        assertEquals("updateDataRequestStatus", lastToDart().getString("action"));
        runLine("in/mellavo/common/payments/Payments.storeViewInit(\"{}\")");
        assertEquals("store", lastToDart().getString("route"));
        runLine("in/mellavo/common/DailyCelebration.openDailyCelebration(\"daily\")");
        assertEquals("dc", openedScreen().getString("route"));

        // A handled call answers success(true), and the close reaches JS as exactly one callback.
        assertEquals("success(true)", DartExecutor.callFromDart("main", METHOD_CHANNEL, "dailyCelebration",
                "{\"a\":\"closeDailyCelebration\",\"src\":\"home\",\"dmo\":1}"));
        assertEquals(1, evaluated("dailyCelebrationObj.dailyCelebrationCloseCallBack(").size());
        // data_privacy takes a JSON string that itself holds JSON, hence the double encoding.
        DartExecutor.callFromDart("main", METHOD_CHANNEL, "data_privacy", "\"{\\\"deletion\\\":1}\"");
        assertEquals(1, evaluated("psPrivacyObj.updateUserPrivacyDataFromDart(").size());
    }

    @Test
    public void dartCallsGoToTheirHandlerThenThePspnBridgeElseAreNotImplemented() throws Exception {
        // The list is comma-separated, and the answer is success(true) when one of the packages is
        // present, here the game's own.
        assertEquals("success(true)", DartExecutor.callFromDart("main", METHOD_CHANNEL, "areAnyOfTheAppsAvailable",
                "{\"listOfApps\":\"com.example.none,in.mellavo.wordtour\"}"));
        // A call name that neither a handler nor the bridge knows answers notImplemented.
        assertEquals("notImplemented", DartExecutor.callFromDart("main", METHOD_CHANNEL, "noSuchCall", "{}"));
        // A call that fails in its handler answers Dart with an error.
        assertTrue(DartExecutor.callFromDart("main", METHOD_CHANNEL, "data_privacy", null).startsWith("error(Exception, "));
    }

    @Test
    public void contactsAskForThePermissionAndRiverRaceAnswersFromTheGameData() throws Exception {
        // Without READ_CONTACTS the answer is granted false; once the shadow grants the
        // permission, granted becomes true.
        assertEquals("success({\"granted\":false})", DartExecutor.callFromDart("main", METHOD_CHANNEL, "contacts", "{\"a\":\"getContacts\"}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        assertTrue(DartExecutor.callFromDart("main", METHOD_CHANNEL, "contacts", "{\"a\":\"getContacts\"}").contains("\"granted\":true"));

        // The freshly started game reports no active race and an end timestamp of 0.
        assertEquals("success({\"active\":false,\"endTimestamp\":0})",
                DartExecutor.callFromDart("main", METHOD_CHANNEL, "riverRace", "{\"a\":\"getEventInfo\"}"));
        // raceFinished reaches JS as a single riverRaceObj call.
        DartExecutor.callFromDart("main", METHOD_CHANNEL, "riverRace", "{\"a\":\"raceFinished\",\"rank\":2}");
        assertEquals(1, evaluated("riverRaceObj.raceFinished(").size());
    }

    @Test
    public void queuedMessagesGoCriticalFirstAndOnlyOnce() {
        FlutterChannelCriticalQueue queue = new FlutterChannelCriticalQueue();
        // The second flag marks an activity message and the third a critical one, as the
        // isActivity values and the order below show.
        queue.addToQueue("{\"route\":\"a\"}", false, false);
        queue.addToQueue("{\"route\":\"b\"}", true, false);
        queue.addToQueue("{\"route\":\"config\"}", false, true);
        StringBuilder order = new StringBuilder();
        queue.processQueue(info -> order.append(info.params).append(info.isActivity).append(' '));
        // config was added last but is critical, so it comes first; a and b keep the order they
        // were added in.
        assertEquals("{\"route\":\"config\"}false {\"route\":\"a\"}false {\"route\":\"b\"}true ", order.toString());
        // A second pass finds nothing, so each queued message is handed out only once.
        queue.processQueue(info -> order.append("again"));
        assertFalse(order.toString().contains("again"));
    }
}
