/*
 * Runs each time the daily alarm fires. It points the helper singletons at the receiver's context,
 * loads the saved game and flags, and computes the streak tag used in tracking. Skip reasons are
 * checked in order, and the first that applies is tracked as not_sent. Otherwise the notification
 * is posted, the send time saved to the flags, and a sent event tracked.
 */
package in.mellavo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import in.mellavo.common.Controller;
import in.mellavo.common.Track;
import in.mellavo.wordtour.R;

import java.util.Calendar;

import org.cocos2dx.javascript.AppActivity;

/**
 * The daily local notification (Util.setupDailyAlarm schedules it): when the alarm fires and the
 * game is not in front, the daily-puzzle reminder is built from the game data that JS saved and
 * shown at most once a day. Its click opens AppActivity with the notification's data, which the
 * game tracks.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String DAILY_NOTIF_NAME = "daily_challenge";
    /**
     * The alarm number serves as both the PendingIntent request code and the notification id, so
     * each daily notification replaces the previous one.
     */
    static final int DAILY_ALARM_NO = 1;

    /** The data of the last notification shown, tracked as clicked if the game restarts from it. */
    public static Bundle lastNotifBundle;
    /**
     * The game sets both flags; it counts as in front only when live and not paused.
     */
    private static boolean appPaused = false;
    private static boolean appLive = false;
    private static String trackDay = "";

    public static void setAppPaused(boolean paused) {
        appPaused = paused;
    }

    public static void setAppLive(boolean live) {
        appLive = live;
    }

    /** "C<n>" for a player on a streak of n days, "L<n>" for one who missed n days. */
    public static String getTrackDay() {
        return trackDay;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The contexts must be set before Game.get and Flags.get read the saved data; if either
        // read throws, nothing is shown or tracked.
        GameSpecific.setContext(context);
        GameSpecific.initLocalStorage(context);
        Flags.setContext(context);
        Track.setContext(context);
        Controller.setContext(context);
        Game game;
        Flags flags;
        try {
            game = Game.get();
            flags = Flags.get();
        } catch (Exception e) {
            return;
        }
        int today = Util.getDayOfYear();
        int lastLogin = game.getLastLogin();
        // Day gap that wraps across the new year: a last login on day 364, today day 2 and a
        // 365-day last year give 2 + 365 - 364 = 3.
        int gap = lastLogin > today ? today + daysInLastYear() - lastLogin : today - lastLogin;
        // A last login of 0 counts as being on a streak.
        boolean onStreak = lastLogin == 0 || gap <= 1;
        // A gap of 1 with 4 consecutive logins gives "C5", a gap of 0 gives "C4", and a gap of 3
        // gives "L2", the days missed.
        trackDay = onStreak ? "C" + (gap == 1 ? game.getConsecutiveLogins() + 1 : game.getConsecutiveLogins())
                : "L" + (gap - 1);

        String reason = null;
        if (appLive && !appPaused) {
            reason = "app_in_foreground";
        } else if (game.getShowDailyPuzzleNotifs() != 1) {
            reason = "disabled";
        } else if (flags.getLastDailyNotif() >= startOfToday()) {
            reason = "already_sent";
        }
        if (reason != null) {
            Track.trackCounter("local_notif", "not_sent", trackDay, DAILY_NOTIF_NAME, reason, "", "", "", "1");
            return;
        }

        NotificationParams params = new NotificationParams(context);
        params.setNotifName(DAILY_NOTIF_NAME);
        params.setAlarmNo(DAILY_ALARM_NO);
        params.setSmallViewMessage(R.string.notif_daily_message);
        String word = game.getAnsWord();
        boolean hasWord = word != null && !word.isEmpty();
        // The big message is used only when the saved answer word is non-empty.
        params.setBigViewMessage(hasWord ? R.string.notif_daily_big_message : R.string.notif_daily_message);
        showNotification(context, params, game);

        // Saving the send time after showing makes a second alarm on the same day stop at
        // already_sent.
        flags.setLastDailyNotif(Util.getCurrentTimestamp());
        flags.save("alarm");
        Track.trackCounter("local_notif", "sent", trackDay, DAILY_NOTIF_NAME, "" + game.getCurrPuzzle(), "text", "na", "", "1");
    }

    private static int daysInLastYear() {
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        return lastYear.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    /**
     * Local midnight in seconds; the milliseconds are not reset, but the division by 1000 drops
     * them.
     */
    private static long startOfToday() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        return midnight.getTimeInMillis() / 1000;
    }

    private static void showNotification(Context context, NotificationParams params, Game game) {
        Bundle data = new Bundle();
        data.putString("from", "local_notif");
        data.putString("day", params.getTrackDay());
        data.putString("notifName", params.getNotifName());
        data.putString("alarmNo", "" + params.getAlarmNo());
        data.putString("currPuzzle", "" + game.getCurrPuzzle());
        data.putString("textOrImage", "text");
        data.putString("dayType", params.getDayType());
        // Each notification replaces this static data, so only the latest one is kept.
        lastNotifBundle = data;

        Intent open = new Intent(context, AppActivity.class).putExtras(data)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code,
        // so a click carries the newest data.
        PendingIntent contentIntent = PendingIntent.getActivity(context, params.getAlarmNo(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        GenericImageNotificationParams views = new GenericImageNotificationParams(context);
        views.setBackground(R.drawable.compass_word);
        views.setIconResource(R.drawable.notif_game_icon);
        views.setCTAIcon(R.drawable.notif_cta);
        views.setCTAText(params.getActionText());
        views.setSmallViewResource(params.getSmallLayoutId());
        if (game.getAnsWord() != null && !game.getAnsWord().isEmpty()) {
            views.setTextReplacementWord(game.getAnsWord());
        }
        views.setHeadingText(params.getTitle());
        views.setSubHeadingText(params.getBigViewMessage());
        views.setSmallHeadingText(params.getTitle());
        views.setSmallSubHeadingText(params.getSmallViewMessage());
        views.setDefaultSmallHeadingColor(context.getResources().getColor(R.color.white));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists keeps the user's settings for it.
        manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_CHANNEL,
                GameSpecific.getPushNotifChannelName(), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL)
                .setSmallIcon(GameSpecific.getPushNotifIcon())
                .setLargeIcon(params.getLargeIcon())
                .setContentTitle(params.getTitle())
                .setContentText(params.getSmallViewMessage())
                .setCustomContentView(views.generateSmallView("text"))
                .setCustomBigContentView(views.generateBigView("text"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Auto-cancel removes the notification once it is tapped.
        manager.notify(params.getAlarmNo(), builder.build());
    }
}
