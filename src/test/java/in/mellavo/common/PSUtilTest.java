/*
 * Calls the utility bridge through runLine and checks each answer against the device state
 * Robolectric provides, or against the shadows of the activity and the vibrator. The second test
 * sets screen qualifiers so that the tablet check sees a chosen size and density.
 */
package in.mellavo.common;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import in.mellavo.GameServerStandIn;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PSUtilTest {
    private GameServerStandIn server;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        activity = GameServerStandIn.startGame().get();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Device info, the update prompt with no update, opening a page or another game, haptics. */
    @Test
    public void deviceAndAppUtilities() throws Exception {
        assertEquals(Build.MODEL, runLine("in/mellavo/common/PSUtil.getDeviceModel()"));
        assertEquals(true, runLine("in/mellavo/common/PSUtil.isOnline()"));

        // Asking for version 2 when no update is available lets the game carry on, so exactly one
        // resumeMainSceneFlow call is evaluated.
        runLine("in/mellavo/common/PSUtil.forceUpdate(\"2\")");
        assertEquals(1, evaluated("psUpdateInfraObj.resumeMainSceneFlow(").size());

        runLine("in/mellavo/common/PSUtil.openUrl(\"https://help.example/wordtour\")");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined into one string, so a failure shows both together.
        assertEquals(Intent.ACTION_VIEW + " https://help.example/wordtour", opened.getAction() + " " + opened.getData());
        // No such package is installed under Robolectric, so the launch reports false.
        assertEquals(false, runLine("in/mellavo/common/PSUtil.launchAnotherGame(\"com.example.othergame\")"));

        // A CUSTOM haptic with two numeric arguments; the only check is that the vibrator shadow
        // reports vibrating afterwards.
        runLine("in/mellavo/common/PSUtil.playHaptic(\"CUSTOM\", 40, 120)");
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    /** A small tablet of 3.9 by 4.9 inches (1248 x 1568 px at 320 dpi), a 6.3-inch diagonal, is a tablet. */
    @Test
    @Config(qualifiers = "w624dp-h784dp-xhdpi")
    public void smallTabletIsATablet() throws Exception {
        // At xhdpi one dp is two px, so 624 by 784 dp is 1248 by 1568 px; 1248/320 gives 3.9 and
        // 1568/320 gives 4.9 inches, and sqrt(15.21 + 24.01) comes to about 6.26.
        assertEquals(true, runLine("in/mellavo/common/PSUtil.isTablet()"));
    }
}
