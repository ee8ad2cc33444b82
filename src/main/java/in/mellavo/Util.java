package in.mellavo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;

import in.mellavo.common.Track;
import in.mellavo.wordtour.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's bridge to its JS side (callbacks evaluated on the engine's GL thread) and its small
 * device and time helpers.
 */
public class Util {
    private static final String TAG = "Util";
    private static Context context;
    private static Activity activity;
    private static String parseId = "";
    private static long appStartTime = 0;

    /** Set by the JS side once its objects exist; until then sendJSCallBack refuses. */
    public static boolean initJSComplete = false;
    /** Result of the last reachability check of the game server's host. */
    public static boolean isPingWorking = false;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void setActivity(Activity act) {
        activity = act;
        context = act;
    }

    /** Called from JS when its callback objects are ready to receive calls. */
    public static void setInitJSComplete() {
        initJSComplete = true;
    }

    /**
     * Hands data to a JS function such as "adsObj.grantVideoReward". Returns false, sending nothing,
     * while the JS side has not reported itself ready.
     */
    public static boolean sendJSCallBack(String fnName, String data) {
        if (!initJSComplete) {
            return false;
        }
        sendJSCallbackBeforeJSInit(fnName, data);
        return true;
    }

    /** Sends without waiting for the JS side to be ready (for calls the JS queues itself). */
    public static void sendJSCallbackBeforeJSInit(String fnName, String data) {
        final String js = fnName + "(" + JSONObject.quote(data == null ? "" : data) + ");";
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }

    public static long getCurrentTimestamp() {
        return getCurrentTimestampMs() / 1000;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The game data written by JS names its environment; "staging" selects the staging servers. */
    public static boolean isStaging() {
        try {
            return "staging".equals(Game.get().getGameEnv());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isOnline() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null;
    }

    /** Starts a reachability check of the game server's host and returns the last known result. */
    public static boolean isPingWorking() {
        try {
            new CheckHostAvailability().execute(new URL(Constants.GAME_SERVER).getHost());
        } catch (Exception e) {
            isPingWorking = false;
        }
        return isPingWorking;
    }

    public static void keepScreenOn() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void showMessage(final String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Schedules AlarmReceiver once a day, first at the next full hour. */
    public static void setupDailyAlarm() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Downloads downloadUrl (or url when it is empty) into dl_path/fileName under the files folder,
     * off the main thread, then tells callBackFunction (if any) {"url", "path", "success"}.
     */
    public static void downloadFile(final String url, final String dl_path, final String fileName, final String downloadUrl, final String callBackFunction) {
        final File target = new File(new File(context.getFilesDir(), dl_path), fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl.isEmpty() ? url : downloadUrl).openConnection();
                    target.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    success = true;
                } catch (Exception e) {
                    Log.w(TAG, "download failed: " + url + " " + e);
                }
                if (callBackFunction != null && !callBackFunction.isEmpty()) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("url", url);
                        result.put("path", target.getAbsolutePath());
                        result.put("success", success);
                        sendJSCallBack(callBackFunction, result.toString());
                    } catch (Exception e) {
                        Log.w(TAG, "download callback failed", e);
                    }
                }
            }
        }).start();
    }

    public static boolean saveFileAs(String fileName, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(data);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "save failed: " + fileName, e);
            return false;
        }
    }

    /** The names of the files the game keeps in its files folder, as a JSON array. */
    public static String getFileList() {
        JSONArray names = new JSONArray();
        String[] files = context.getFilesDir().list();
        if (files != null) {
            for (String name : files) {
                names.put(name);
            }
        }
        return names.toString();
    }

    /** Remembers that a notification of this type and name was triggered or clicked. */
    public static void setNotifTriggeredOrClicked(String type, boolean value, String name, Context ctx) {
        ctx.getSharedPreferences(type, Context.MODE_PRIVATE).edit().putBoolean(name, value).apply();
    }

    /** Shared with JS through the local storage, which the game reads at start. */
    public static void setIsNotifClicked(boolean clicked) {
        Cocos2dxLocalStorage.setItem("isNotifClicked", clicked ? "1" : "0");
    }

    public static void handleRecievedXpromoNotif(Bundle notifData) {
        Track.trackCounterNative("XPROMO", notifData.getString("from"), notifData.getString("notifName"), "xpromo_notif",
                "click", "", "", "1", "");
    }

    /** Asks FCM for the push token; when it arrives it is kept and handed to the game. */
    public static String getParseId() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    parseId = task.getResult();
                    GameSpecific.saveUpdatedFirebaseToken(parseId);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "token request failed", e);
        }
        return parseId;
    }

    /** Reads the advertising id off the main thread and hands it, with the LAT flag, to JS. */
    public static void fetchAdvertiserDetails() {
        if (context == null) {
            return;
        }
        final Context ctx = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    final JSONObject details = new JSONObject();
                    details.put("advertiserId", info.getId());
                    details.put("isLat", info.isLimitAdTrackingEnabled());
                    new Handler(Looper.getMainLooper()).post(() -> sendJSCallBack("userObj.setAdvertiserDetails", details.toString()));
                } catch (Exception e) {
                    Log.w(TAG, "advertising id unavailable: " + e);
                }
            }
        }).start();
    }

    public static void setFlutterLanguage(String language) {
        LocaleHelper.setFlutterLanguage(language);
    }

    /** Logs a resource string as the current locale renders it (checks a language switch). */
    public static void printTestingString() {
        if (context != null) {
            Log.i(TAG, "locale " + Locale.getDefault() + ": " + context.getString(R.string.action_play));
        }
    }

    public static void sendJailBreakStatus(Boolean jailbroken) {
        sendJSCallBack("userObj.setJailBreakStatus", Boolean.TRUE.equals(jailbroken) ? "1" : "0");
    }

    /** Share of one core this process has used since it started, 0.25 for a quarter. */
    public static float readCpuUsage() {
        long elapsed = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return elapsed <= 0 ? 0f : (float) Process.getElapsedCpuTime() / elapsed;
    }

    /** Tracks how long after process start the named loading step was reached. */
    public static void setLoadTimeTraceTimeStamp(String step) {
        long sinceStart = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        Track.trackCounterNative("debug", "load_time", step, "" + sinceStart, "", "", "", "1", "");
    }

    /** Keeps the session's start time in the local storage shared with JS. */
    public static void setAppStartTime() {
        appStartTime = getCurrentTimestampMs();
        Cocos2dxLocalStorage.setItem("appStartTime", "" + appStartTime);
    }

    /** Parses "{key=value, key2=value2}" (the bracket form of a map) into a map. */
    public static Map<String, String> convertStringToMap(String text) {
        Map<String, String> map = new HashMap<>();
        String body = text.trim();
        if (body.startsWith("{") && body.endsWith("}")) {
            body = body.substring(1, body.length() - 1);
        }
        for (String pair : body.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }
}
