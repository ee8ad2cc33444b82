/*
 * Robolectric tests of the profiler bridge, driven the way the game's JS does through runLine and
 * checked through the JS lines the game evaluates. The first test counts Dart method calls, lets a
 * pause write them to Cocos2dxLocalStorage under CRUX_BCP_DATA_STORAGE_KEY, and initialises again
 * to get that data back. It then has updateDailyInfo send the data to JS and reset the stored
 * value to "{}". The second test checks that memory info reaches JS after profiling is initialised
 * with "false".
 */
package in.mellavo.crux.psProfiler;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import in.mellavo.GameServerStandIn;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bridge profiler from the game's start: counts, the data kept across a restart, the day's info. */
@RunWith(RobolectricTestRunner.class)
public class PsProfilerBridgeTest {
    private GameServerStandIn server;

    @Before
    public void startGame() throws Exception {
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
        // JS is marked ready through a bridge line, the same way the game's JS would do it, so the
        // profiler's callbacks are evaluated.
        runLine("in/mellavo/Util.setInitJSComplete()");
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void bridgeCallsAreCountedAndKeptAcrossARestart() throws Exception {
        // Both arguments are strings, just as JS passes them across the bridge.
        runLine("in/mellavo/crux/psProfiler/PsProfilerBridge.initialise(\"true\", \"3\")");
        // Two identical calls are made, so the counts build up under a single method key.
        for (int i = 0; i < 2; i++) {
            DartExecutor.callFromDart("main", "in.mellavo.flutter.method", "experiment", "{\"a\":\"x\",\"name\":\"e\"}");
        }

        // The game's pause keeps the counts in the local storage that JS shares.
        runLine("in/mellavo/common/PSUtil.onPause()");
        JSONObject kept = new JSONObject(Cocos2dxLocalStorage.getItem(PsProfilerBridge.CRUX_BCP_DATA_STORAGE_KEY));
        // The method key joins the Dart method name with its "a" argument and is followed by a
        // colon.
        assertTrue(kept.getJSONObject("d").getJSONObject("DartNative").getString("methodTopN").contains("experiment.x:"));

        // The next start hands the kept data to JS.
        runLine("in/mellavo/crux/psProfiler/PsProfilerBridge.initialise(\"true\", \"3\")");
        assertTrue(evaluated("cruxObj.bridges.psProfiler.onBridgeCallDataReceived(").get(0).contains("experiment.x"));

        // The day's info goes to JS and the kept data starts again.
        runLine("in/mellavo/crux/psProfiler/PsProfilerBridge.updateDailyInfo()");
        assertTrue(evaluated("cruxObj.bridges.psProfiler.onDailyInfoUpdated(").get(0).contains("experiment.x"));
        assertEquals("{}", Cocos2dxLocalStorage.getItem(PsProfilerBridge.CRUX_BCP_DATA_STORAGE_KEY));
    }

    @Test
    public void memoryInfoReachesJsEvenWhenProfilingIsOff() throws Exception {
        runLine("in/mellavo/crux/psProfiler/PsProfilerBridge.initialise(\"false\", \"\")");
        runLine("in/mellavo/crux/psProfiler/PsProfilerBridge.getMemoryInfo()");
        // The memory info answer arrives asynchronously, so the test polls until the callback has
        // been evaluated.
        GameServerStandIn.await(() -> !evaluated("cruxObj.bridges.psProfiler.onMemoryInfoReceived(").isEmpty());
        // The quotes are escaped because the JSON travels as a string literal inside the evaluated
        // JS line.
        assertTrue(evaluated("cruxObj.bridges.psProfiler.onMemoryInfoReceived(").get(0).contains("\\\"s\\\":"));
    }
}
