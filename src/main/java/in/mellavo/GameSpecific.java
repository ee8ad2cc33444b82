/*
 * Bridges the Android host activity, the Cocos2d-x JavaScript game layer, the Flutter minigames
 * module and SDKs such as Adjust, and holds this game's product catalogue. Lifecycle hooks
 * (setActivity, onResume, onPause, onStop, onRestart) push the activity and context into shared
 * helpers, record when the app went to the background and start or stop timers. Native results
 * such as purchases, consent, permission answers, server responses and Flutter events are
 * serialised to strings and forwarded to named JS functions through Util. The static activity and
 * context fields are filled by setActivity and setContext, and methods that read them, such as
 * getPushNotifChannelName or setFlutterBannerBackgroundColor, need those setters to run first.
 * Notification clicks are tracked either immediately or through the queued tracker, depending on
 * whether JS init has completed.
 */
package in.mellavo;

import io.flutter.plugin.common.MethodCall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.admon.AdsSdkConstants;
import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Friends;
import in.mellavo.common.GameApplication;
import in.mellavo.common.PSFirebaseMessagingService;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBaseActivity;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.payments.Payments;
import in.mellavo.crux.Crux;
import in.mellavo.pspn.XPromoUtil;
import in.mellavo.wordtour.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSpecific {

    /**
     * In-app product table: each entry is a colon-separated string of six fields, the first being
     * the store product id and the last a currency symbol; products of one family share the same
     * third field.
     */
    public static final String[] pkgInfo = new String[]{


            "spins_50:0:2:50:1.99:$",
            "spins_30:1:2:30:1.99:$",

            "dotd_2:0:10:1:1.99:$",
            "dotd_5:0:10:1:4.99:$",
            "dotd_10:0:10:1:9.99:$",
            "dotd_20:0:10:1:19.99:$",
            "dotd_40:0:10:1:39.99:$",
            "dotd_50:0:10:1:49.99:$",
            "dotd_100:0:10:1:99.99:$",

            "bundle_2:0:11:1:1.99:$",
            "bundle_5:0:11:1:4.99:$",
            "bundle_10:0:11:1:9.99:$",
            "bundle_20:0:11:1:19.99:$",
            "bundle_40:0:11:1:39.99:$",
            "bundle_50:0:11:1:49.99:$",
            "bundles_100:0:11:1:99.99:$",

            "bundle_2_v1:0:11:1:1.99:$",
            "bundle_5_v1:0:11:1:4.99:$",
            "bundle_10_v1:0:11:1:9.99:$",
            "bundle_20_v1:0:11:1:19.99:$",
            "bundle_40_v1:0:11:1:39.99:$",
            "bundle_50_v1:0:11:1:49.99:$",
            "bundle_100_v1:0:11:1:99.99:$",

            "bundle_10_v2:0:11:1:9.99:$",
            "bundle_20_v2:0:11:1:19.99:$",
            "bundle_40_v2:0:11:1:39.99:$",
            "bundle_50_v2:0:11:1:49.99:$",
            "bundle_100_v2:0:11:1:99.99:$",

            "coin_1:0:12:1:0.99:$",
            "coin_2:0:12:1:1.99:$",
            "coin_5:0:12:1:4.99:$",
            "coin_10:0:12:1:9.99:$",
            "coin_20:0:12:1:19.99:$",
            "coin_40:0:12:1:39.99:$",
            "coin_50:0:12:1:49.99:$",

            "coin_1_v1:0:12:1:0.99:$",
            "coin_2_v1:0:12:1:1.99:$",
            "coin_5_v1:0:12:1:4.99:$",
            "coin_10_v1:0:12:1:9.99:$",
            "coin_20_v1:0:12:1:19.99:$",
            "coin_40_v1:0:12:1:39.99:$",
            "coin_50_v1:0:12:1:49.99:$",

            "piggy_regular:0:15:1:0.99:$",
            "piggy_bronze:0:15:1:3.99:$",
            "piggy_silver:0:15:1:7.99:$",
            "piggy_gold:0:15:1:14.99:$",
            "piggy_crystal:0:15:1:29.99:$",
            "piggy_emerald:0:15:1:49.99:$",

            "pspn_bubblepop:0:13:250:1.99:$",

            "noads_10:0:14:1:9.99:$",


            "removeads:0:17:1:5.99:$",
            "removeads_250:0:17:1:5.99:$",
            "removeads_250_deal:0:17:1:3.99:$",

            //lightning deals
            "lightningdeals_tfc_1_1:0:18:1:0.99:$",
            "lightningdeals_tfc_2_2:0:18:1:1.99:$",
            "lightningdeals_tfc_2_3:0:18:1:1.99:$",

            "lightningdeals_ssd_1_1:0:18:1:0.99:$",
            "lightningdeals_ssd_2_2:0:18:1:1.99:$",
            "lightningdeals_ssd_5_3:0:18:1:4.99:$",
            "lightningdeals_ssd_50_4:0:18:1:49.99:$",
            "lightningdeals_ssd_10_5:0:18:1:9.99:$",
            "lightningdeals_ssd_5_6:0:18:1:4.99:$",
            "lightningdeals_ssd_6_7:0:18:1:5.99:$",
            "lightningdeals_ssd_12_8:0:18:1:11.99:$",
            "lightningdeals_ssd_25_9:0:18:1:24.99:$",
            "lightningdeals_ssd_75_10:0:18:1:74.99:$",

            "lightningdeals_bo_10_1:0:18:1:9.99:$",
            "lightningdeals_bo_20_2:0:18:1:19.99:$",

            //timed no ads
            "timed_noads_pricing_1:0:19:200:1.99:$",
            "timed_noads_pricing_2:0:19:200:2.49:$",
            "timed_noads_pricing_3:0:19:200:2.99:$",
            "timed_noads_pricing_4:0:19:200:3.49:$",
            "timed_noads_pricing_5:0:19:200:4.99:$",
            "timed_noads_pricing_6:0:19:200:5.99:$",
            "timed_noads_pricing_7:0:19:200:6.99:$",
            "timed_noads_pricing_8:0:19:200:7.99:$",
            "timed_noads_pricing_9:0:19:200:9.99:$",
            "timed_noads_pricing_10:0:19:200:11.99:$",

    };
    /**
     * Subscription products as three colon-separated fields: full product id, price, currency
     * symbol.
     */
    public static final String[] subscriptionsInfo = new String[]{
            "in.mellavo.wordtour.subscription.noads_monthly:2.49:$",
    };
    /**
     * Returning false tells the caller that no activity result was consumed here.
     */
    public static boolean onActivityResult(int requestcode, int resultcode, Intent intent) {
        return false;
    }

    /**
     * The same granted or denied string goes to two JS objects, the in-game prompt and the
     * on-launch prompt, before JS init may have finished; any failure is logged rather than
     * thrown.
     */
    public static void callBackOnRequestPermissionResult(Boolean result,String notificationGranted,String notificationDenied) {
        try{
            Util.sendJSCallbackBeforeJSInit("notifPermAndroidGameObj.callBackOnRequestPermissionResult", result ? notificationGranted : notificationDenied);
            Util.sendJSCallbackBeforeJSInit("notifPermOnLaunchObj.callBackOnRequestPermissionResult", result ? notificationGranted : notificationDenied);
        } catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Relaunches the app by scheduling its own launch intent and then killing the process; pending
     * notification clicks are tracked first because the in-memory bundles are lost on exit.
     */
    public static void restartGame(Context context) {
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Bundle notifData;
        // A local alarm bundle and a Firebase bundle are checked independently, so both can be
        // tracked in one restart.
        if (AlarmReceiver.lastNotifBundle != null) {
            notifData = AlarmReceiver.lastNotifBundle;
            trackNotificationClick(notifData, context);
        }
        if (PSFirebaseMessagingService.lastNotifBundle != null) {
            notifData = PSFirebaseMessagingService.lastNotifBundle;
            trackFirebaseNotificationClick(notifData, context);
        }
        int mPendingIntentId = 0;
        // Request code 0 with FLAG_IMMUTABLE; the intent is only fired, never changed after
        // creation.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms after now on wall-clock time, which leaves time for System.exit
        // to run before the new launch.
        mgr.set(AlarmManager.RTC, Util.getCurrentTimestampMs() + 100, mPendingIntent);
        System.exit(2);
    }
    /**
     * getPushNotifChannelName reads the stored context, so this must be called before channel
     * names are needed.
     */
    public static void setContext(Context ctx) {
        Game.setContext(ctx);
        Util.setContext(ctx);
        LocaleHelper.setContext(ctx);
        context = ctx;
    }
    public static void storeInitDone() {

    }

    public static void showVideo() {

    }


    public static void onCreate() {
        Util.keepScreenOn();
    }

    public static void setFlutterBannerBackgroundColor(MaxAdView adView) {
        // Reads the activity field set in setActivity; calling this earlier would dereference
        // null.
        adView.setBackgroundColor(activity.getResources().getColor(R.color.transparent)); //set background to transparent

    }

    /**
     * Opens the Cocos2d-x key-value store in the database file jsb.sqlite, table data; the result
     * reports whether init succeeded.
     */
    public static boolean initLocalStorage(Context context) {
        Cocos2dxLocalStorage.setContext(context);
        boolean result = Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        return result;
    }

    /**
     * Always reports success; the store call itself returns nothing to check.
     */
    public static boolean saveToLocalStorage(String key, String value) {
        Cocos2dxLocalStorage.setItem(key, value);
        return true;
    }

    public static String loadFromLocalStorage(String key) {
        return Cocos2dxLocalStorage.getItem(key);
    }

    public static void setActivityBackgroundTime(long val) {
        AppActivity.setBackGroundTime(val);
    }


    /**
     * True when the app has stayed in the background for more than 300 units of
     * Util.getCurrentTimestamp, the same clock onStop uses to save the background time. Example:
     * paused at 1000 and resumed at 1301 gives 301 > 300, so true; resuming at 1300 gives false. A
     * stored value of 0 means no background time was recorded, so the answer is false.
     */
    public static boolean shouldGameRestart() {
        long currentTs = Util.getCurrentTimestamp();
        long lastPausedTs = getActivityBackgroundTime();
        if (lastPausedTs != 0 && (currentTs - lastPausedTs) > 300) {
            return true;
        }
        return false;
    }

    public static long getActivityBackgroundTime() {
        return AppActivity.getBackGroundTime();
    }

    /**
     * Returns the game's debug-option flag, or 0 if the Game singleton cannot be obtained.
     */
    public static int shouldShowJSErrorAlert() {
        try {
            Game game = Game.get();
            return game.getShowDebugOptions();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static Timer appPauseTimer = null;
    public static void onRestart(final Context ctx) {
        endAppPauseTimer();
    }
    /**
     * Cancels and clears the timer; calling it repeatedly or with no timer running does nothing.
     */
    public static void endAppPauseTimer() {
        if (appPauseTimer != null) {
            appPauseTimer.cancel();
            appPauseTimer = null;
        }
    }

    /**
     * Reports a local notification click and then sets game flags for the notification kind.
     * Counters go out immediately while JS is not yet initialised, since the queued tracker
     * depends on it, and through the normal queue afterwards.
     */
    public static void trackNotificationClick(Bundle notifData, Context context) {
        String from = notifData.getString("from");
        String day = notifData.getString("day");
        String notifName = notifData.getString("notifName");
        String alarmNo = notifData.getString("alarmNo");
        String currPuzzle = notifData.getString("currPuzzle");
        String communicationId = notifData.getString("communication_id");
        String notifNameSuffix="";
        // Trivia notifications carry a suffix taken from a per-notification preference counter
        // minus one, e.g. a stored count of 3 gives "_2"; a missing count gives "_-1".
        if("trivia_notif".equals(notifName)){
            SharedPreferences sharedPref = context.getSharedPreferences(notifName, Context.MODE_PRIVATE);
            int notif_count = sharedPref.getInt("trivia_notif_count",0);
            notifNameSuffix="_"+(notif_count-1);
        }
        // String concatenation turns a missing textOrImage into the text "null" plus the suffix.
        String textOrImage = notifData.getString("textOrImage")+notifNameSuffix;

        String dayType = notifData.getString("dayType");
        String trackedNotifName = notifName;
        // bonus_db clicks are tracked under a name that also carries the day type, e.g.
        // "bonus_db_" followed by dayType.
        if("bonus_db".equals(notifName)){
            trackedNotifName = notifName+"_"+dayType;
        }

        // A real communication id (not null, not empty, not "na") is tracked as a generic
        // push_notif click keyed only by that id; otherwise the detailed per-notification fields
        // are sent.
        if(communicationId != null && !communicationId.isEmpty() && !communicationId.equals("na")){
            if(!platformInitCompleted()){
                Track.trackCounterImmediate("push_notif", "click", "", communicationId, "", "", "", "", "");
            } else {
                Track.trackCounter("push_notif", "click", "", communicationId, "", "", "", "", "");
            }
        } else {
            if(!platformInitCompleted()){
                Track.trackCounterImmediate(from, "click", day, trackedNotifName, currPuzzle,textOrImage, "na", "", "1");
            } else {
                Track.trackCounter(from, "click", day, trackedNotifName, currPuzzle,textOrImage, "na", "", "1");
            }
        }

        // Only the first substring match applies, so a name containing both daily_challenge and
        // trivia_notif is treated as a daily challenge.
        if(!notifName.isEmpty()) {
            if(notifName.contains("daily_challenge")) {
                Util.setNotifTriggeredOrClicked("notification", true, "daily_puzzle_notification",context);
            } else if(notifName.contains("xpromo_notif")) {
                Util.handleRecievedXpromoNotif(notifData);
            } else if(notifName.contains("trivia_notif")) {
                Util.setNotifTriggeredOrClicked("notification", true, "trivia_notification",context);
            } else if(notifName.contains("mystery_box")) {
                Util.setNotifTriggeredOrClicked("notification", true, "mystery_box_notification",context);
            }
        }
    }

    /**
     * Firebase counterpart of trackNotificationClick, with no trivia or bonus_db renaming and an
     * empty final counter field instead of "1".
     */
    private static void trackFirebaseNotificationClick(Bundle notifData, Context context) {
        String from = notifData.getString("from");
        String day = notifData.getString("day");
        String notifName = notifData.getString("notifName");
        String currPuzzle = notifData.getString("currPuzzle");
        String communicationId = notifData.getString("communication_id");
        String textOrImage = notifData.getString("textOrImage") + "";

        // Unlike the local variant, an empty id still takes the push_notif branch here; only null
        // and "na" fall through to the detailed counter.
        if(communicationId != null && !communicationId.equals("na")){
            if(!platformInitCompleted()){
                Track.trackCounterImmediate("push_notif", "click", "", communicationId, "", "", "", "", "");
            } else {
                Track.trackCounter("push_notif", "click", "", communicationId, "", "", "", "", "");
            }
        } else {
            if(!platformInitCompleted()){
                Track.trackCounterImmediate(from, "click", day, notifName, currPuzzle,textOrImage, "na", "", "");
            } else {
                Track.trackCounter(from, "click", day, notifName, currPuzzle,textOrImage, "na", "", "");
            }
        }
    }
    public static void setCurrentActivity(Activity ctx) {
        endAppPauseTimer();
    }
    private static AppActivity activity = null;

    /**
     * Runs on every resume: keeps the screen awake, marks the alarm receiver as live, refreshes
     * advertiser details and notifies JS.
     */
    public static void onResume() {

        Util.keepScreenOn();

        AlarmReceiver.setAppPaused(false);

        Util.fetchAdvertiserDetails();

        callJSGameSpecificOnResume();

        // One-shot 10 s timer (interval equals duration) that retries consuming pending purchases;
        // each resume starts its own timer, so quick repeated resumes schedule several attempts.
        CountDownTimer purchTimer = new CountDownTimer(10000, 10000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Payments.tryToConsume();
            }
        }.start();




    }

    public static void callJSGameSpecificOnResume() {
        Util.sendJSCallBack("gameSpecificObj.onResume", "");
    }

    /**
     * Background time and game pause are recorded only when no other activity of this app is
     * showing, so switching to an in-app screen does not count as backgrounding.
     */
    public static void onStop() {
        boolean isOnAnyAppActivity = PSUtil.isOnAnyAppActivity();
        if(!isOnAnyAppActivity) {
            setActivityBackgroundTime(Util.getCurrentTimestamp());
            Game.onPause();
            AlarmReceiver.setAppPaused(true);
        } else if(FlutterBaseActivity.getIsMovingToFlutter()) {
            Cocos2dxHelper.resumeBackgroundMusic();
        }
    }

    public static void onPause() {
        if(FlutterBaseActivity.getIsMovingToFlutter()) {
            Cocos2dxHelper.pauseBackgroundMusic();
        }
    }

    public static void onDestroy() {

    }

    public static void onStart() {

    }

    public static void onBackPressed() {

    }

    public static void handlePurchaseFailCallback(String jsonStr) {
        Util.sendJSCallBack(PURCHASE_FAIL_CALLBACK_FUNCTION, jsonStr);
    }

    /**
     * Expects a JSON object with boolean s (status), strings c (controller) and a (action), and
     * object d (payload); a missing key or malformed text throws and is logged, and nothing is
     * dispatched.
     */
    public static void processResponse(String response) {
        try {
            JSONObject resp;
            JSONObject respObj = new JSONObject(response);
            boolean status = respObj.getBoolean("s");
            String controller = respObj.getString("c");
            String action = respObj.getString("a");
            resp = respObj.getJSONObject("d");
            // Responses for "track" and for any unknown controller are ignored.
            if (controller.equals("track")) {
                /*Nothing to do here*/
            } else if (controller.equals("events")) {
                Event.respHandler(action, resp, status);
            } else if (controller.equals("mlData")) {
                MachineLearningData.respHandler(action, resp, status);
            } else if (controller.equals("leagues")) {
                Event.respHandlerLeagues(action, resp, status);
            } else if (controller.equals("friends")) {
                Friends.respHandler(action, resp, status);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }


    /**
     * Sends {"val": true|false} to the payments JS object; put on a boolean key does not fail in
     * practice, so the empty catch only guards the checked exception.
     */
    public static void setInitilizationOfSku(final boolean value) {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("val", value);
        } catch (Exception e) {

        }
        Util.sendJSCallbackBeforeJSInit(SKU_INITIALIZATION_CALLBACK, retObj.toString());
    }

    public static void sendSubscriptionMissingCallback(String jsonStr) {
        Util.sendJSCallBack(SUBSCRIPTIONS_MISSING_CALLBACK, jsonStr);
    }

    public static void downloadFile(String url, String dl_path, String fileName, String downloadUrl, String callBackFunction) {
        Util.downloadFile(url, dl_path, fileName, downloadUrl, callBackFunction);
    }

    /**
     * Payload is "1" or "0" for consent, a colon, then the request count, e.g. true with "3" gives
     * "1:3".
     */
    public static void updateUserChosenConsentStatusToGame(boolean userPrivacyConsentGiven, String consentRequestCount) {

        Util.sendJSCallBack("psPrivacyObj.updateUserChosenConsentStatusToGame",""+(userPrivacyConsentGiven?1:0)+":"+consentRequestCount);

    }

    public static void updateCurrentConsentStatusToGame(boolean userPrivacyConsentGiven) {
        Util.sendJSCallBack("psPrivacyObj.setCurrentConsentStatus",""+(userPrivacyConsentGiven?1:0));
    }

    public static void updateUserPrivacyDataFromDart(String jsonStr) {
        Util.sendJSCallBack("psPrivacyObj.updateUserPrivacyDataFromDart", jsonStr);
    }

    public static void sendPurchaseSubscriptionCallback(String jsonStr) {
        Util.sendJSCallBack(SUBSCRIPTIONS_CALLBACK_FUNCTION, jsonStr);
    }

    public static void setupDailyAlarm() {
        Util.setupDailyAlarm();
    }
    public static void setAdjustThirdPartySharingFlag(boolean status){
        Adjust.trackThirdPartySharing(new AdjustThirdPartySharing(status));
    }
    /**
     * Wires the new activity into every helper before any singleton is fetched, so Game, Payments
     * and the others see a valid context when they initialise.
     */
    public static void setActivity(AppActivity ctx) {
        activity = ctx;
        XPromoUtil.setActivity(ctx);
        Flags.setContext(ctx);
        Game.setContext(ctx);
        Payments.setActivity(ctx);
        User.setContext(ctx);
        Util.setActivity(ctx);
        LocaleHelper.setActivity(activity);

        boolean pingWorking = Util.isPingWorking();

        AlarmReceiver.setAppLive(true);

        Controller.setContext(ctx);
        Track.setContext(ctx);

        Crux.setActivity(ctx);
        Crux.setContext(ctx);
        // Exceptions while fetching the singletons are printed and setup continues, so Game.init
        // still runs and the game and payments fields may stay null.
        try {
            User user = User.get();
            game = Game.get();
            payments = Payments.get();
            Flags flags = Flags.get();
            Util.getFileList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Game.init(ctx);

        Util.setLoadTimeTraceTimeStamp("game_init");

        // Load-time trace and app start time are stamped last, after game init.
        Util.setAppStartTime();
    }

    private static Payments payments;
    private static Game game;

    private static Context context = null;

    public static AppActivity getActivity() {
        return activity;
    }

    public static int getBuildNum() {
        return PSUtil.getVersionCode();

    }

    public static boolean sendCallBack(String fnName, String jsonStr) {
        return Util.sendJSCallBack(fnName, jsonStr);
    }

    public static String getPushNotifChannelName() {
        // Uses the context stored by setContext; it is null until then.
        return context.getResources().getString(R.string.default_channel_name);
    }

    public static int getPushNotifIcon() {
        return R.mipmap.icon_notif;
    }


    /**
     * Only status "2" resumes the main scene flow through JS; other values do nothing.
     */
    public static void checkAndResumeGameFlow(String status) {
        if(status.equals("2")){
            Util.sendJSCallbackBeforeJSInit("psUpdateInfraObj.resumeMainSceneFlow", "");
        }
    }
    /**
     * Notification layout resource for the small or the expanded view; getPushNotifImage returns
     * the matching image view id.
     */
    public static int getPushNotifLayout(boolean small) {
        if (small) {
            return R.layout.push_notif_small;
        } else {
            return R.layout.push_notif_format;
        }
    }

    public static int getPushNotifImage(boolean small) {
        if (small) {
            return R.id.push_img_small;
        } else {
            return R.id.push_img;
        }
    }
    public static String getGoogleSignInClient(){
        return GOOGLE_OAUTH_CLIENT_ID;
    }
    public static void handleFirebasePropertyNotif(RemoteMessage notifData) {
        FirebaseRuntime.handleFirebasePropertyNotif(notifData);
    }
    /**
     * Tracks a notification click once JS is ready, retrying over 30 s because the click can
     * arrive before the JS layer has initialised.
     */
    public static void handleNotifClick(Bundle notifData) {
        if(notifData == null){
            return;
        }
        String from = notifData.getString("from");
        String day = notifData.getString("day");
        String notifName = notifData.getString("notifName");
        String alarmNo = notifData.getString("alarmNo");
        String textOrImage = notifData.getString("textOrImage");
        // Clicks without a from field are neither tracked nor flagged.
        if (from != null) {
            // retry until the JS side is ready to receive tracking
            new CountDownTimer(30000, 10000) {
                // Guards against double tracking, since both onTick and onFinish call tryToTrack.
                boolean trackingDone = false;

                @Override
                public void onTick(long millisUntilFinished) {
                    tryToTrack();
                }

                private void tryToTrack() {
                    // If JS does not finish initialising within the 30 s window, the click is
                    // never tracked.
                    if (!trackingDone && Util.initJSComplete) {
                        Track.trackCounterImmediate(from, "click", day, notifName, alarmNo,textOrImage,"","1","");
                        trackingDone = true;
                        Util.setIsNotifClicked(true);
                    }
                }

                @Override
                public void onFinish() {
                    tryToTrack();
                }
            }.start();
            // The clicked flag is set at once, before tracking succeeds, so the game can react to
            // the click without waiting for the timer.
            Util.setIsNotifClicked(true);
        }
    }
    public static JSONObject getForceUpdateString() {
        return new JSONObject();
    }
    private static final String SKU_INITIALIZATION_CALLBACK = "paymentsObj.setSkuDetails";
    private static final String CALLBACK_FUNCTION = "paymentsObj.grantItem";
    private static final String SUBSCRIPTIONS_CALLBACK_FUNCTION = "subscriptionsObj.checkAndGrantItems";
    private static final String SUBSCRIPTIONS_MISSING_CALLBACK = "subscriptionsObj.clientSubscriptionInactive";
    public static final String PURCHASE_FAIL_CALLBACK_FUNCTION = "paymentsObj.purchaseFailed";
    private static final String PURCHASE_VERIFICATION_CALLBACK = "paymentsObj.sendPurchaseVerificationTracking";
    private static final String GOOGLE_OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com";

    public static final String SUPPORT_BOT_VERSION = "New";

    /**
     * Always false here, which keeps ads-removal packages out of sanitizeForCashPackages.
     */
    public static boolean isAdsFreeExperienceActive(Game game) {
        return false;
    }

    public static final boolean SEND_PURCHASE_EVENT_FROM_VERIFICATION_SDK = true;

    /**
     * Whole multiples of 24 above 24 hours are shown in days, all others in hours: 48 gives "For 2
     * Days", 24 gives "For 24 HRS" (the test is strictly greater), 30 gives "For 30 HRS".
     */
    public static String sanitizePriceTag(int hrs) {
        if( (hrs > 24) && (hrs % 24 ==0 ) ) {
            int days = hrs / 24;
            return "For " + days + " Days";
        } else  {
            return "For " + hrs + " HRS";
        }

    }

    public static boolean isAdjustPurchaseVerificationEnabled() {
        return true;
    }

    /**
     * Turns a ";"-separated package list into a JSON object keyed by full product name, with
     * display fields for the store UI. Packages are keyed by quantity (field 2) and walked in
     * ascending quantity order, so two packages with the same quantity collapse into the later
     * one.
     */
    public static JSONObject sanitizeForCashPackages(String allPackages) {
        Game game = null;
        try {
            game = Game.get();
        } catch (Exception e) {}
        String[] allPackagesArr = allPackages.split(";");
        JSONObject retObj = new JSONObject();
        JSONObject matchingHash = new JSONObject();
        int[] sortedPackages =  new int[allPackagesArr.length];
        // The three label arrays are indexed by position in the sorted order, so the 4th smallest
        // package gets "24% more"; more than seven packages overruns them, the catch ends the
        // loop, and only the packages already built are returned.
        String[] packDescriptionArray = {"", "", "", "24% more", "59% more", "108% more", "172% more"};
        String[] qtyFontSize = {"40", "40", "60", "60", "60", "60", "60"};
        String[] packFontSize = {"32", "32", "35", "35", "35", "35", "35"};

        //used to mark board if purchase has been done
        int currentPackage = Math.max(250, game.getLastPackagePurchase());

        int boardMarked = 0;

        try {
            for(int i=0; i<allPackagesArr.length; i++) {
                String[] packageParts = allPackagesArr[i].split(":");
                matchingHash.put(packageParts[2],allPackagesArr[i]);
                sortedPackages[i] = Integer.parseInt(packageParts[2]);
            }
            Arrays.sort(sortedPackages);

            //go through the packages in ascending order of quantity
            for(int i=0; i<sortedPackages.length; i++) {
                String singlePackage = matchingHash.get(""+sortedPackages[i]).toString();
                //parts: package name, package type, quantity, price with currency symbol, numeric price
                String[] singlePackageParts = singlePackage.split(":");

                String prefixName = Constants.GAME_PACKAGE_ID + ".";
                prefixName = prefixName + singlePackageParts[0];
                //1 is for cash type IAP, 3 is for ADS Removal IAP
                if(singlePackageParts[1].compareTo("1") == 0 || ((singlePackageParts[1].compareTo("3") == 0) && isAdsFreeExperienceActive(game))) {

                    String purchaseTagValue = "0";
                    // Only one package is tagged: the first one with a quantity above
                    // currentPackage, or else the one at the last sorted position if nothing
                    // earlier was tagged.
                    if ((boardMarked == 0) && ( Integer.parseInt(singlePackageParts[2]) > currentPackage || i == allPackagesArr.length-1 ) ){
                        purchaseTagValue = "1";
                        boardMarked = 1;

                    }
                    JSONObject singlePackageObj = new JSONObject();
                    String isAdsFreeActive = "0";
                    String isOfferPackage = "0";
                    // For ads-removal packages the quantity label becomes text and the trailing
                    // "_N" of the product name picks the description: 1 uses the package-2 hours
                    // and marks an offer, 2 uses the package-1 hours, and other values keep the
                    // default label.
                    if (singlePackageParts[1].compareTo("3") == 0) {
                        singlePackageParts[2] = "Remove ADS"; //remove ADS
                        String[] trackNameParts = singlePackageParts[0].split("_");
                        int packageHrs = Integer.parseInt(trackNameParts[trackNameParts.length - 1]);
                        switch (packageHrs) {
                            case 1:
                                packDescriptionArray[i] = sanitizePriceTag(game.getAdsFreeExperiencePackage2Hours());
                                isOfferPackage = "1";
                                break;
                            case 2:
                                packDescriptionArray[i] = sanitizePriceTag(game.getAdsFreeExperiencePackage1Hours());
                        }
                        isAdsFreeActive = ""+game.getPurchaseByPackage();
                    }

                    singlePackageObj.put("name", prefixName);
                    singlePackageObj.put("type", singlePackageParts[1]);
                    singlePackageObj.put("typeStr", "cash");
                    singlePackageObj.put("qty", singlePackageParts[2]);
                    singlePackageObj.put("price", singlePackageParts[3]);
                    singlePackageObj.put("priceNumeric", singlePackageParts[4]);
                    singlePackageObj.put("trackName", singlePackageParts[0]);
                    //add the string according to the number of coins to be boarded
                    singlePackageObj.put("packDescription", packDescriptionArray[i]);
                    //add the string if the package is lastpackageboarded or upcoming purchase one
                    singlePackageObj.put("purchaseTag", purchaseTagValue);
                    singlePackageObj.put("qtyLabelSize", qtyFontSize[i]);
                    singlePackageObj.put("packLabelSize", packFontSize[i]);
                    // The image URL is built from the product name, so each package needs a
                    // matching image file on the CDN.
                    String imageUrl = "https://cdn.example/core_web/store/31/images/coins/" + singlePackageParts[0] + ".png";
                    singlePackageObj.put("imageUrl", imageUrl);

                    singlePackageObj.put("isAdsFreeActive", ""+isAdsFreeActive);  //1 : ADS Free active
                    singlePackageObj.put("isOfferPackage", isOfferPackage);
                    retObj.put(prefixName, singlePackageObj);
                }
            }
        } catch (Exception e) {
        }

        return retObj;
    }


    /**
     * Copies whichever known optional arguments the Flutter call carries into one JSON payload,
     * then forwards it to the minigames arcade JS function chosen by argument "a". Unknown event
     * names are dropped, yet the method still returns true.
     */
    public static boolean handleDartCall(MethodCall call) {
        String eventType = call.argument("a");
        JSONObject eventData = new JSONObject();
        try {
            if (call.hasArgument("puzzles")) {
                eventData.put("puzzles", call.argument("puzzles"));
            }

            if (call.hasArgument("spellBinderStatus")) {
                eventData.put("spellBinderStatus", call.argument("spellBinderStatus"));
            }

            if (call.hasArgument("triviaStatus")) {
                eventData.put("triviaStatus", call.argument("triviaStatus"));
            }

            if (call.hasArgument("reward")) {
                eventData.put("reward", call.argument("reward"));
            }

            if (call.hasArgument("updateRuntimes")) {
                eventData.put("updateRuntimes", call.argument("updateRuntimes"));
            }

            if (call.hasArgument("isActive")) {
                eventData.put("isActive", call.argument("isActive"));
            }


            if (call.hasArgument("miniGameType")) {
                eventData.put("miniGameType", call.argument("miniGameType"));
            }

        } catch (Exception e) {

        }
        switch (eventType) {
            case "initComplete": {
                sendCallBack("minigamesArcadeObj.minigamesArcadeInitCompleted", eventData.toString());
                break;
            }
            case "assetsDownloaded": {
                sendCallBack("minigamesArcadeObj.minigamesArcadeAssetsDownloaded", eventData.toString());
                break;
            }
            case "minigame_data_update": {
                sendCallBack("minigamesArcadeObj.minigamesArcadeDataFromFlutter", eventData.toString());
                break;
            }
            case "minigame_active": {
                sendCallBack("minigamesArcadeObj.markMinigameActive", eventData.toString());
                break;
            }

            case "arcade_play_video": {
                sendCallBack("minigamesArcadeObj.startRewardedVideo", eventData.toString());
                break;
            }

        }
        return true;
    }

    public static void passMinigamesDataToFlutter(String eventType, boolean isGame, boolean isPlay) {
       FlutterBridge.sendDataToFlutterModule(eventType,isGame,isPlay, false);
    }

    public static boolean platformInitCompleted() {
        return Util.initJSComplete;
    }


    //pubnative integration
    public static void initializePubnativeSDK(GameApplication gameApplication) {
    }

    /**
     * Purchase results, verification tracking and failures each go to their own payments JS
     * function, named by the constants above.
     */
    public static void sendPurchaseCallback(String jsonStr) {
        Util.sendJSCallBack(CALLBACK_FUNCTION, jsonStr);
    }

    public static void sendPurchaseVerificationTracking(String jsonStr) {
        Util.sendJSCallBack(PURCHASE_VERIFICATION_CALLBACK, jsonStr);
    }

    /**
     * Wraps the token as {"token": ...}; if that fails, an empty string is sent instead.
     */
    public static void saveUpdatedFirebaseToken(String token) {
        JSONObject tokenObj = new JSONObject();
        String tokenStr;
        try {
            tokenObj.put("token", token);
            tokenStr = tokenObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            tokenStr = "";
        }
        Util.sendJSCallBack("gameObj.setParseId", tokenStr);
    }

    public static Map<String,Object> getRemoteConfigsMapDefaults(){
        return new HashMap<String, Object>();
    }
    public static int getRemoteConfigsXMLDefaults(){
          return -1;
    }

    public static void remoteConfigFetchOnSuccess(){
    }
    public static void remoteConfigFetchOnFailure(){
    }

    /**
     * Reports one ad impression's revenue to Adjust in USD; revenue must be numeric text, or
     * parseDouble throws to the caller.
     */
    public static void sendRealtimeAdRevenueData(String placement, String adUnit, String network, String revenue, String adType) {
        String source = "admob_sdk"; //default adType admob

        // Any ad type other than the AdMob mediation constant is reported as AppLovin MAX.
        if(adType.equals(String.valueOf(AdsSdkConstants.MEDIATION_SOURCE_ADMOB))){
            source = "admob_sdk";
        } else {
            source = "applovin_max_sdk";
        }

        AdjustAdRevenue adRevenue = new AdjustAdRevenue(source);
        adRevenue.setRevenue(Double.parseDouble(revenue), "USD");
        adRevenue.setAdRevenueNetwork(network); //this contains network name as mediated network

        // Ad unit and placement are attached only for AdMob; MAX revenue carries just the network
        // name.
        if(adType.equals(String.valueOf(AdsSdkConstants.MEDIATION_SOURCE_ADMOB))){
            adRevenue.setAdRevenueUnit(adUnit);
            adRevenue.setAdRevenuePlacement(placement);
        }


        Adjust.trackAdRevenue(adRevenue);
    }

}
