/*
 * Feeds raw message intents to the messaging service through handleIntent. It checks the outcome
 * in the notification manager's shadow, in the service's last bundle, in the recent JS tracking
 * and in the JS the game evaluated. The process list set through the ActivityManager shadow
 * decides whether a push is shown: with no process listed it is not shown, and with the app's
 * process marked cached it is. The push helper builds each intent the service parses, and a
 * repeated message id checks that duplicates are dropped.
 */
package in.mellavo.common;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import in.mellavo.GameServerStandIn;
import in.mellavo.Util;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSFirebaseMessagingServiceTest {
    private GameServerStandIn server;

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
        Util.setInitJSComplete();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * A push is tracked and, when the game is not in front, shown by the game's own display once
     * per message id; a new token goes to the game.
     */
    @Test
    public void pushIsShownTrackedAndTokenReachesGame() {
        PSFirebaseMessagingService service = Robolectric.setupService(PSFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service.handleIntent(push("m-1"));
        // No running process is set yet; the tracking checked below records this push as not sent
        // with the reason app_in_foreground.
        assertEquals(0, shadowOf(manager).size());

        // The app's own process at this pid, marked cached, is what makes the service treat the
        // game as not in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("in.mellavo.wordtour", Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        service.handleIntent(push("m-2"));
        // The same message id a second time still leaves one notification, so a repeated id is not
        // shown again.
        service.handleIntent(push("m-2"));
        assertEquals(1, shadowOf(manager).size());
        // The extras of the last shown push are kept in a static field, and communication_id is
        // read back from there.
        assertEquals("spring_sale", PSFirebaseMessagingService.lastNotifBundle.getString("communication_id"));
        String tracked = Track.getLastNJsTracking();
        // Both outcomes are in the recent JS tracking: m-1 as not sent because the app was in
        // front, and m-2 as sent.
        assertTrue(tracked, tracked.contains("\"k\":\"push_notif\",\"p\":\"not_sent\",\"c\":\"app_in_foreground\"")
                && tracked.contains("\"k\":\"push_notif\",\"p\":\"sent\""));

        // The token arrives in the token extra and reaches the game inside a JSON string, which is
        // why its quotes are escaped twice in the expected line.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
        assertEquals("gameObj.setParseId(\"{\\\"token\\\":\\\"tok-1\\\"}\");", evaluated("gameObj.setParseId(\"{\\\"token\\\":\\\"tok-1").get(0));
    }

    private static Intent push(String messageId) {
        // The RECEIVE action, google.message_id and the gcm.n title and body extras are the keys
        // the messaging library reads from a message intent; communication_id travels as a plain
        // data extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", messageId)
                .putExtra("communication_id", "spring_sale")
                .putExtra("gcm.n.title", "Word Tour")
                .putExtra("gcm.n.body", "New puzzles are waiting");
    }
}
