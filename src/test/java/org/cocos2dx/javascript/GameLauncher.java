package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.applovin.mediation.ads.MaxAdView;
import com.facebook.AccessToken;
import com.welsavel.ignite.cl.aidl.IgniteTestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import in.mellavo.GameServerStandIn;
import in.mellavo.common.PSFirebaseMessagingService;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The game's start: launches AppActivity under Robolectric (the Android host) and feeds it the
 * bridge calls of the file named by -Dcalls (calls/sample.calls by default), one a line, as the
 * engine's JS would; the JS callbacks that the game evaluates are printed as "JS <- ...". The game
 * server it calls is a local stand-in (GameServerStandIn). Lines starting with "host" are what the
 * device and its services do: background, foreground, alarm (the due alarms fire), push {data} (FCM
 * delivers a message), click (the player taps the last notification), permission granted|denied,
 * signin {account} (the sign-in screen answers), facebook {"token", "userId"} (the player logged in with
 * Facebook earlier: the SDK holds that token), attribution {"network", "campaign", "adgroup"} (Adjust's
 * server attributes the install), saved path content (a file that an earlier session left
 * in the app's data directory), wait seconds (time passes while the player looks at the game).
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    private static final Set<Notification> seen = new HashSet<>();
    private static Notification lastShown;

    /** Android opens the game's own screens that the game started (its Flutter screens), and tells of a banner on one. */
    private static void openStartedScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("Android opens " + next.getComponent().getShortClassName());
                ViewGroup screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get().findViewById(android.R.id.content);
                shadowOf(Looper.getMainLooper()).idle();
                for (int i = 0; i < screen.getChildCount(); i++) {
                    if (screen.getChildAt(i) instanceof MaxAdView && screen.getChildAt(i).getVisibility() == View.VISIBLE) {
                        System.out.println("DEVICE: banner shown on " + next.getComponent().getShortClassName());
                    }
                }
            }
        }
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "");
        if (file.isEmpty() || file.startsWith("${")) {
            file = "calls/sample.calls";
        }
        List<String> lines = Files.readAllLines(Paths.get(file));
        // The game server is a local stand-in while the game runs.
        try (GameServerStandIn server = new GameServerStandIn()) {
            // The device has the Ignite service app, which cross-promotion installs through.
            IgniteTestHost.installServiceApp();
            GameServerStandIn.androidStartup();
            ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
            // The game's delayed start (Tapjoy, Flutter, Facebook after 1.5 s; remote config at 3 s).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (String line : lines) {
                System.out.println("JS: " + line);
                if (line.startsWith("host ")) {
                    String[] event = line.split(" ", 3);
                    host(game, event[1], event.length > 2 ? event[2] : "");
                } else {
                    Cocos2dxJavascriptJavaBridge.runLine(line);
                }
                // Lets server answers and posted work arrive before the next call.
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    Thread.sleep(20);
                }
                openStartedScreens();
            }
        }
    }

    private static void host(ActivityController<AppActivity> game, String event, String arg) throws Exception {
        AppActivity activity = game.get();
        switch (event) {
            case "background":
                game.pause().stop();
                setProcessImportance(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
                break;
            case "foreground":
                setProcessImportance(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                game.restart().start().resume();
                break;
            case "alarm":
                AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    alarm.operation.send();
                }
                shadowOf(Looper.getMainLooper()).idle();
                printNewNotifications(activity);
                break;
            case "push":
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
                JSONObject data = new JSONObject(arg);
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    push.putExtra(key, data.getString(key));
                }
                Robolectric.setupService(PSFirebaseMessagingService.class).handleIntent(push);
                printNewNotifications(activity);
                break;
            case "click":
                setProcessImportance(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                game.restart().start().newIntent(shadowOf(lastShown.contentIntent).getSavedIntent()).resume();
                // The click is tracked once the game has run a while (its 10 s retry).
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                break;
            case "permission":
                // The system's prompt, which requestPermissions started for a result, sets the permission and
                // answers through the activity's own result dispatch, which closes Android's pending request.
                Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
                String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if ("granted".equals(arg)) shadowOf(activity.getApplication()).grantPermissions(names);
                else shadowOf(activity.getApplication()).denyPermissions(names);
                int[] results = new int[names.length];
                for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
                shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "wait":
                for (int i = 0; i < Integer.parseInt(arg) * 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                break;
            case "saved":
                String[] file = arg.split(" ", 2);
                File saved = new File(activity.getFilesDir().getParent(), file[0]);
                saved.getParentFile().mkdirs();
                Files.write(saved.toPath(), file[1].getBytes(StandardCharsets.UTF_8));
                break;
            case "signin":
                ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
                JSONObject fields = new JSONObject(arg);
                Bundle account = new Bundle();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    account.putString(key, fields.getString(key));
                }
                shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
                break;
            case "facebook":
                JSONObject login = new JSONObject(arg);
                AccessToken.setCurrentAccessToken(new AccessToken(login.getString("token"), login.getString("userId")));
                break;
            case "attribution":
                JSONObject source = new JSONObject(arg);
                AdjustAttribution attribution = new AdjustAttribution();
                attribution.network = source.optString("network", null);
                attribution.campaign = source.optString("campaign", null);
                attribution.adgroup = source.optString("adgroup", null);
                Adjust.attributionReceived(attribution);
                break;
            default:
                throw new IllegalArgumentException("unknown host event: " + event);
        }
    }

    /** Prints the notifications the game has shown since the last look; the newest is the one a click taps. */
    private static void printNewNotifications(Context context) {
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (seen.add(notification)) {
                lastShown = notification;
                System.out.println("DEVICE: notification shown: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static void setProcessImportance(Context context, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }
}
