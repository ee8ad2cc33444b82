/*
 * Checks that native readers see the game state the JS side saved. Setup writes experiments,
 * runtime config and game data into Cocos local storage, marks the game data updated and then
 * starts the game. The tests read that state back through bridge calls and `FeatureFlags`, and
 * switch the locale. The default locale is captured when the test object is built and restored
 * after each test, because the language switch changes it for the whole process.
 */
package in.mellavo;

import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    private GameServerStandIn server;
    private final Locale before = Locale.getDefault();

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        // What the JS side saved in an earlier session.
        Cocos2dxLocalStorage.setContext(RuntimeEnvironment.getApplication());
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        Cocos2dxLocalStorage.setItem(Constants.EXPERIMENTS_FILE, "{\"arr\":[{\"expName\":\"hints_v2\",\"chosenVariant\":\"3\"}]}");
        Cocos2dxLocalStorage.setItem(Constants.RUNTIME_CONFIG_FILE, "{\"rawRuntime\":{\"storeTitle\":\"Shop\",\"maxHints\":4}}");
        Cocos2dxLocalStorage.setItem("wr_game_native_data.json", "{\"showDebugOptions\":1}");
        // Marked updated before `startGame`, so the game starts from the values written above.
        Game.setGameDataUpdated();
        GameServerStandIn.startGame();
    }

    @After
    public void stop() {
        server.close();
        // The locale is restored because `setUserSelectedLocaleLanguage` changes the JVM-wide
        // default.
        Locale.setDefault(before);
    }

    /** Experiments, runtime config, game data and feature flags are read as the JS side wrote them. */
    @Test
    public void readersOfTheGameState() throws Exception {
        assertEquals("3", runLine("in/mellavo/common/Experiment.getChosenVariant(\"hints_v2\")"));
        // An experiment that was never stored reads as "0".
        assertEquals("0", runLine("in/mellavo/common/Experiment.getChosenVariant(\"unknown\")"));
        assertEquals("Shop", runLine("in/mellavo/common/PSRuntime.getRawRuntimeString(\"storeTitle\")"));
        assertEquals(4, runLine("in/mellavo/common/PSRuntime.getRawRuntimeInt(\"maxHints\")"));
        // A key absent from the stored runtime config, here `psciMaxRv2`, reads as 1.
        assertEquals(1, runLine("in/mellavo/common/PSRuntime.getRawRuntimeInt(\"psciMaxRv2\")"));
        // With the game data stored in setup, the JS error alert check returns 1.
        assertEquals(1, runLine("in/mellavo/GameSpecific.shouldShowJSErrorAlert()"));
        assertTrue(FeatureFlags.isEnabled(FeatureFlags.Flag.MYSTERY_BOX));
        assertFalse(FeatureFlags.isEnabled(FeatureFlags.Flag.SCREEN_TRANSITION));
    }

    /** A supported language is switched to and kept; an unsupported one changes nothing. */
    @Test
    public void languageSwitch() throws Exception {
        runLine("in/mellavo/LocaleHelper.setUserSelectedLocaleLanguage(\"de\")");
        assertEquals("de", Locale.getDefault().getLanguage());
        // The chosen language is also saved under "selectedLanguage" in the app's preferences.
        assertEquals("de", RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_TRIPCROSS_PREFERENCES, Context.MODE_PRIVATE)
                .getString("selectedLanguage", ""));
        // An unsupported code such as "xx" leaves the locale German.
        runLine("in/mellavo/LocaleHelper.setUserSelectedLocaleLanguage(\"xx\")");
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
