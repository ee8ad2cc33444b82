/*
 * Runs the login bridge's sign-in calls from JS, then plays the sign-in screen through the
 * activity's shadow. The helper takes the next activity started for a result, checks its request
 * code and answers RESULT_OK with an account bundle. What reaches the game is read from the
 * evaluated JS lines, so each check must follow its sign-in, and the indexes count logins in
 * order.
 */
package in.mellavo.common;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import in.mellavo.GameServerStandIn;
import in.mellavo.Util;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PSLoginTest {
    private GameServerStandIn server;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        // startGame's future yields the activity, which is kept because sign-in screens are
        // started from it and their results are delivered back to it.
        activity = GameServerStandIn.startGame().get();
        Util.setInitJSComplete();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Google and Play Games sign-in results come back to the game as a logged-in user. */
    @Test
    public void googleAndPlayGamesSignInReachTheGame() throws Exception {
        runLine("in/mellavo/common/PSLogin.signInWithGoogle()");
        // The Google sign-in is expected to open its screen with request code 10001.
        signInScreenAnswers(10001, "g-1", "ana@example.com", "Ana");
        // For Google sign-in the email becomes googleId, and a missing photo is sent as the text
        // null.
        assertEquals("userObj.loginSuccessActions(\"{\\\"googleId\\\":\\\"ana@example.com\\\",\\\"name\\\":\\\"Ana\\\",\\\"photoUrl\\\":\\\"null\\\",\\\"type\\\":\\\"google\\\"}\");",
                evaluated("userObj.loginSuccessActions(").get(0));
        assertEquals(true, runLine("in/mellavo/common/PSLogin.isGoogleLoggedIn()"));

        runLine("in/mellavo/common/PSLogin.signInWithPlayGames()");
        // The Play Games account has no email, so the game receives the account id g-2 as
        // googleId.
        signInScreenAnswers(10002, "g-2", null, "Ben");
        assertTrue(evaluated("userObj.loginSuccessActions(").get(1).contains("\\\"googleId\\\":\\\"g-2\\\",\\\"name\\\":\\\"Ben\\\""));
        // Each sign-in also fires one status change tracking call, which makes two in all.
        assertEquals(2, evaluated("psLoginObj.fireStatusChangeTracking(").size());
    }

    /** Plays the sign-in screen: it was opened with this request code and answers with this account. */
    private void signInScreenAnswers(int requestCode, String id, String email, String name) {
        // If no activity was started for a result, opened is null and the next line throws.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, opened.requestCode);
        Bundle account = new Bundle();
        account.putString("id", id);
        account.putString("email", email);
        account.putString("displayName", name);
        // The auth code is built from the id, for example code-g-1.
        account.putString("serverAuthCode", "code-" + id);
        // The bundle is delivered under googleSignInAccount, as if the screen that was opened had
        // answered.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }
}
