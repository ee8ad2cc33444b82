package in.mellavo;

import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import in.mellavo.common.Track;
import in.mellavo.wordtour.R;

import java.time.Duration;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private GameServerStandIn server;
    private ActivityController<AppActivity> game;
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        // The controller is kept so tests can pause, stop, restart and resume the same activity.
        game = GameServerStandIn.startGame();
        Util.setInitJSComplete();
        // The reminder settings and puzzle data are written before `setGameDataUpdated` so that
        // the native side reads the new values.
        runLine("localStorage.setItem(\"wr_game_native_data.json\", \"{\\\"showDailyPuzzleNotifs\\\":1,\\\"ansWord\\\":\\\"CAT\\\",\\\"currPuzzle\\\":12}\")");
        runLine("localStorage.setItem(\"wr_native_flags.json\", \"{}\")");
        runLine("in/mellavo/Game.setGameDataUpdated()");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        server.close();
    }

    /** The daily alarm shows the reminder once a day while the game is away, and its click is tracked. */
    @Test
    public void dailyReminderIsShownOnceAndItsClickTracked() throws Exception {
        runLine("in/mellavo/GameSpecific.setupDailyAlarm()");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm that `setupDailyAlarm` schedules must repeat once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);

        // The game has to leave the foreground first; while it is in front the receiver shows
        // nothing, as `noReminderWhileTheGameIsInFront` shows.
        game.pause().stop();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        // The second delivery is not shown; the tracking below records it as not sent with the
        // reason "already_sent".
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(shown.bigContentView);
        assertTrue(Track.getLastNJsTracking().contains("\"p\":\"not_sent\",\"c\":\"C0\",\"o\":\"daily_challenge\",\"f\":\"already_sent\""));

        // The intent saved in the content `PendingIntent` stands in for the player's tap and is
        // delivered to the restarted activity through `newIntent`.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        game.restart().start();
        game.newIntent(click).resume();
        // Ten seconds of looper time let delayed work run before the click counter is polled for
        // on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        GameServerStandIn.await(() -> server.trackedCounters().contains("local_notif click C0 daily_challenge"));
        assertTrue(server.trackedCounters().contains("local_notif click C0 daily_challenge"));
    }

    /** A small heading without a colour of its own is drawn white, not transparent. */
    @Test
    public void smallHeadingIsVisibleWithoutAColourSet() {
        GenericImageNotificationParams views = new GenericImageNotificationParams(app);
        views.setSmallViewResource(R.layout.notif_small);
        views.setSmallHeadingText("Daily puzzle");
        // The `RemoteViews` are applied so that a real `TextView` exists whose resolved text
        // colour can be compared with white.
        TextView heading = views.generateSmallView("text").apply(app, null).findViewById(R.id.text_heading);
        assertEquals(app.getResources().getColor(R.color.white), heading.getCurrentTextColor());
    }

    /** Nothing is shown while the game is in front. */
    @Test
    public void noReminderWhileTheGameIsInFront() {
        // The activity is still resumed from setup, so the game counts as in front and the reason
        // tracked is "app_in_foreground".
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(Track.getLastNJsTracking().contains("\"f\":\"app_in_foreground\""));
    }
}
