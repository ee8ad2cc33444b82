/*
 * Robolectric tests of AppActivity and the Util and GameSpecific helpers it uses, run against a
 * game started by GameServerStandIn.startGame. The tests keep the game's ActivityController so
 * they can drive its lifecycle. They cover the local storage shared with JS, the background
 * timestamp and the restart rule, the gate that holds JS callbacks until JS reports ready, and the
 * notification permission result path back to JS.
 */
package org.cocos2dx.javascript;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import in.mellavo.GameServerStandIn;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private GameServerStandIn server;
    private ActivityController<AppActivity> game;

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        // The game's ActivityController is kept so the tests can pause, stop, restart and resume
        // the activity.
        game = GameServerStandIn.startGame();
    }

    @After
    public void stop() {
        server.close();
    }

    /** The game reads what JS keeps in the shared local storage; leaving and coming back reaches it. */
    @Test
    public void startsOnSharedStorageAndForwardsLifecycle() throws Exception {
        Cocos2dxJavascriptJavaBridge.runLine("localStorage.setItem(\"level\", \"12\")");
        // callStaticMethod takes a class path, a method name and an argument, and returns the
        // value JS stored under "level".
        assertEquals("12", Cocos2dxJavascriptJavaBridge.callStaticMethod("in/mellavo/GameSpecific", "loadFromLocalStorage", "level"));

        game.pause().stop();
        // The background time is counted in the same seconds as getCurrentTimestamp, and one
        // second of slack covers the clock ticking between the stop and this check.
        assertTrue(AppActivity.getBackGroundTime() >= Util.getCurrentTimestamp() - 1);
        // JS is marked ready before resuming, so the onResume callback is evaluated instead of
        // being held back.
        Util.setInitJSComplete();
        game.restart().start().resume();
        // Coming back to the foreground resets the background time to 0.
        assertEquals(0, AppActivity.getBackGroundTime());
        assertEquals(1, evaluated("gameSpecificObj.onResume(").size());
    }

    /** The game restarts only after more than 300 s in the background. */
    @Test
    public void restartsAfterMoreThan300SecondsInBackground() {
        long now = Util.getCurrentTimestamp();
        // Backgrounded 301 seconds ago is more than 300, so the game should restart; at 299
        // seconds it should not.
        AppActivity.setBackGroundTime(now - 301);
        assertTrue(GameSpecific.shouldGameRestart());
        AppActivity.setBackGroundTime(now - 299);
        assertFalse(GameSpecific.shouldGameRestart());
        // Zero means the game was never backgrounded, and it must not be read as a huge gap.
        AppActivity.setBackGroundTime(0);
        assertFalse(GameSpecific.shouldGameRestart());
    }

    /** Callbacks wait for the JS side to report itself ready; the before-init path does not. */
    @Test
    public void callbacksAreGatedOnJsReady() throws Exception {
        // Before JS is ready, sendJSCallBack returns false and evaluates nothing.
        assertFalse(Util.sendJSCallBack("adsObj.updateTapjoyCash", "5"));
        Util.sendJSCallbackBeforeJSInit("psUpdateInfraObj.resumeMainSceneFlow", "");
        assertTrue(evaluated("adsObj.updateTapjoyCash(").isEmpty());
        // The before-init path builds the line as the name, then the argument quoted in
        // parentheses, then a semicolon.
        assertEquals("psUpdateInfraObj.resumeMainSceneFlow(\"\");", evaluated("psUpdateInfraObj").get(0));

        Cocos2dxJavascriptJavaBridge.runLine("in/mellavo/Util.setInitJSComplete()");
        assertTrue(Util.sendJSCallBack("adsObj.updateTapjoyCash", "{\"cash\":5}"));
        // The argument becomes a JS string literal, so its quotes are escaped with backslashes.
        assertEquals("adsObj.updateTapjoyCash(\"{\\\"cash\\\":5}\");", evaluated("adsObj.updateTapjoyCash(").get(0));
    }

    /** The permission prompt's answer (request 3225) goes back to the game as "1" or "0". */
    @Test
    public void notificationPermissionResultReachesTheGame() throws Exception {
        // runLine returns the Java method's result, which here reports that the prompt was
        // requested.
        assertEquals(true, Cocos2dxJavascriptJavaBridge.runLine("in/mellavo/common/PSNotifPermAndroid.requestNotifPermissionPopup()"));
        ShadowActivity.PermissionsRequest request = shadowOf(game.get()).getLastRequestedPermission();
        assertEquals(3225, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // This simulates the player granting the permission for the same request code.
        game.get().onRequestPermissionsResult(3225, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("notifPermAndroidGameObj.callBackOnRequestPermissionResult(\"1\");", evaluated("notifPermAndroidGameObj").get(0));
        // The same "1" result must also reach the on-launch handler, exactly once.
        assertEquals(1, evaluated("notifPermOnLaunchObj.callBackOnRequestPermissionResult(\"1\")").size());
    }
}
