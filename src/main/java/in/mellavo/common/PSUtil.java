/*
 * Holds the app's shared state in static fields and exposes it to game code, a Flutter module and
 * JavaScript callbacks. init must run first: it stores the activity and context that most other
 * methods read, sets up the sibling services and schedules a delayed start of the Flutter bridge
 * and ad SDKs. Lifecycle methods update the game and Flutter movement flags, forward each state to
 * Flutter through FlutterBridge and then call GameSpecific. Other groups handle Play in-app
 * updates, Adjust ID and attribution caching, device queries, dialogs and file cleanup.
 * handleDartCall routes Flutter method calls to the device queries.
 */
package in.mellavo.common;

import io.flutter.plugin.common.MethodCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.contentcapture.ContentCaptureManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.safedk.android.utils.Logger;
import com.tapjoy.Tapjoy;

import in.mellavo.AdsManager;
import in.mellavo.CruxGameSpecific;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.experimental.AdIntelligence;
import in.mellavo.common.experimental.Speak;
import in.mellavo.common.flutter.FlutterBaseActivity;
import in.mellavo.common.flutter.FlutterBridge;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateListener;

import static com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE;
import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;
import static com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE;

public class PSUtil {
  public static final String FLUTTER_ROUTE_NAME = "psUtil";
  /**
   * Set by init and setContext. Most readers return a fallback ("", 0 or false) when it is null,
   * but getBaseDirPath, getCacheDirPath, getFilesDirPath and launchAnotherGame dereference it
   * without a check.
   */
  private static Context context;
  /**
   * Activity passed to init and returned by getInitActivity; dialogs, display metrics and update
   * flows use it. It is distinct from currentActivity, which setCurrentActivity changes and
   * getActivity returns.
   */
  private static Activity activity;
  private static RequestQueue mRequestQueue;
  private static AppUpdateManager appUpdateManager;
  private static Activity currentActivity;
  private static AdsManager adsManager;
  /**
   * Starts true and is cleared only by onResume; isOnFlutter needs it true to report the Flutter
   * screen as current.
   */
  private static boolean gameAppPaused = true;
  /**
   * Set by onResume and cleared by onStop, so it is true from this activity's resume until its
   * stop. onResume reads the old value to detect a return from outside the app.
   */
  private static boolean isMovingToGame = false;
  /**
   * Delay in milliseconds before init starts FlutterBridge, Tapjoy and Facebook.
   * setDelayedInitTime affects only init calls made after it.
   */
  private static int delayedInitTime = 1500;

  static Activity getInitActivity() {
    return activity;
  }

  public static void setContext(Context context) {
    PSUtil.context = context;
  }

  public static boolean getIsMovingToGame() {
    return PSUtil.isMovingToGame;
  }

  public static boolean isOnAnyAppActivity() {
    // True when this class's moving flag or the Flutter activity's moving flag is set.
    return PSUtil.isMovingToGame || FlutterBaseActivity.getIsMovingToFlutter();
  }

  public static int getDtReferenceBuildVersion() {
    return 0;
  }

  public static void setDelayedInitTime(int delayedInitTime) {
    PSUtil.delayedInitTime = delayedInitTime;
  }

  public static RequestQueue getmRequestQueue() {
    // Created lazily on first use from the init activity's application context, so a call before
    // init throws NullPointerException. Later calls reuse the same queue.
    if (mRequestQueue == null) {
      mRequestQueue =
          Volley.newRequestQueue(activity.getApplicationContext(), new HurlStack());
    }

    return mRequestQueue;
  }

  public static void sendConfigDataToFlutterModule() {
    // Each value is concatenated with "", so a null from User becomes the string "null" rather
    // than dropping the key. Any exception while gathering or sending skips the send and records a
    // "failed" counter instead of "success".
    JSONObject jsonObject = new JSONObject();
    try {
      User user = User.get();
      Game game = Game.get();
      jsonObject.put("route", "config");
      jsonObject.put("g", "31");
      jsonObject.put("c", "0");
      jsonObject.put("pi", "" + user.getPsId());
      jsonObject.put("email", "" + user.getEmail());
      jsonObject.put("createdAt", "" + user.getCreated());
      jsonObject.put("tr", "" + user.getTrackingRefId());
      jsonObject.put("gi", "" + user.getGameUserInfoHash());
      jsonObject.put("ge", game.getGameEnv());
      jsonObject.put("bv", "" + getVersionCode());
      jsonObject.put("di", "" + getDeviceId());
      FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
      Track.trackCounterNative("debug", "flutter_retry", "sending_config_data", "success", "", "", "", "", "");
    }
    catch (Exception ex) {
      Track.trackCounterNative("debug", "flutter_retry", "sending_config_data", "failed", "", "", "", "", "");
    }

  }

  /**
   * Cache for hasNetworkConnectivity. lastNetworkCheck is in seconds and starts at 0, so the first
   * call always performs a real lookup.
   */
  private static boolean userIsNetworkConnected = true;
  private static long lastNetworkCheck = 0;

  public static void setAdjustUserAttribution(AdjustAttribution adjustAttribution) {
    try {
      // A null attribution sends nothing to JavaScript. Otherwise the JSON from
      // getAdjustUserAttributionInJsonString, which may be "", is passed to
      // psUtilObj.setAdjustUserAttribution once Adjust delivers the ID.
      if (adjustAttribution == null) {
        return;
      }
      getAdjustUserAttributionInJsonString(adjustAttribution, attributionJson -> {
        Util.sendJSCallBack("psUtilObj.setAdjustUserAttribution", attributionJson);
      });
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  public static boolean hasNetworkConnectivity() {
    long now = getCurrentTimestamp();
    // A result is reused for under 5 seconds. A check at t=100 s serves calls up to t=104 s, and a
    // call at t=105 s queries ConnectivityManager again.
    if (now - lastNetworkCheck < 5) {
      return userIsNetworkConnected;
    }

    boolean connected = false;
    // Without a context it reports offline and leaves both cache and timestamp untouched, so the
    // next call that has a context queries afresh.
    if (context == null) {
      return false;
    }
    lastNetworkCheck = now;
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // Any active network counts as connected; whether it actually reaches the internet is not
    // checked.
    connected = activeNetwork != null;
    userIsNetworkConnected = connected;
    return userIsNetworkConnected;
  }

  public static void setCurrentActivity(Activity activity) {
    PSUtil.currentActivity = activity;

    // GameSpecific receives the same activity so both sides track the same current screen.
    GameSpecific.setCurrentActivity(activity);
  }

  public static Activity getCurrentActivity() {
    return PSUtil.currentActivity;
  }

  public static Activity getActivity() {
    return currentActivity;
  }

  public static void onCreate(Bundle savedInstanceState) {
    GameSpecific.onCreate();
  }

  public static void contactUs(String r, String issue, String tr, String theme, String pnp, String userid,
                               String sv, String gv) {
    // Opens the help-center route. This method's sv is passed on as levelName, which becomes
    // "lang", and gv becomes the game config.
    contactUsRoute(r, issue, tr, theme, pnp, userid, "helpCenter", sv, gv);
  }

  public static void contactUsSuggestion(String r, String issue, String tr, String theme, String pnp, String userid,
                                         String sv) {
    // Suggestions always send an empty game config.
    String gv = "";
    contactUsRoute(r, issue, tr, theme, pnp, userid, "helpCenterSuggestion", sv, gv);
  }

  public static void contactUsRoute(String r, String issue, String tr, String theme, String pnp, String userId,
                                    String route, String levelName, String gs) {
    // If User.get throws, user stays null and trackingRef stays "".
    User user = null;
    String trackingRef = "";
    try {
      user = User.get();
      trackingRef = user.getTrackingRefId();
    }
    catch (Exception ex) {

    }
    // Keys are put in order inside one try. When user is null, the first user call throws, so only
    // route, theme and r are in the payload. The payload is still sent, because the send lies
    // outside the try.
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("route", route);
      jsonObject.put("theme", theme);

      jsonObject.put("r", r);
      jsonObject.put("pi", user.getPsId());
      jsonObject.put("tr", trackingRef);
      jsonObject.put("g", "31");
      jsonObject.put("c", "0");
      jsonObject.put("v", "" + getVersionCode());
      jsonObject.put("o", "" + getOsVersion());
      jsonObject.put("a", "");
      jsonObject.put("cc", getCountry());
      jsonObject.put("m", getDeviceModel());
      jsonObject.put("cn", user.getChosenName());
      jsonObject.put("ce", user.getChosenEmail());
      jsonObject.put("issue", issue);
      jsonObject.put("t", Track.getLastNJsTracking());
      jsonObject.put("gi", user.getGameUserInfoHash());
      jsonObject.put("createdAt", user.getCreated());
      jsonObject.put("email", user.getEmail());

      jsonObject.put("pnp", pnp);
      // "sv" is always "New". A null levelName throws in toLowerCase, which is caught, so "lang"
      // and "gsConfig" are then missing from the payload.
      jsonObject.put("sv", "New");
      jsonObject.put("p", "PuzzlesSolved^" + userId);
      jsonObject.put("lang", levelName.toLowerCase());
      jsonObject.put("gsConfig", gs);
    }
    catch (Exception ex) {

    }
    FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), true);
  }

  /**
   * Receives attribution JSON, or "" when there is no attribution or the JSON could not be built.
   */
  public interface AttributionJsonCallback {
    void onAttributionJsonReady(String attributionJson);
  }

  static AppUpdateManager getAppUpdateManager() {
    return appUpdateManager;
  }

  /* force update related code*/
  private static boolean updateStartTrackingFired = false;
  /**
   * Set when an immediate update flow is launched and cleared once its download finishes. While it
   * is true, every onResume reruns forceUpdate("2") through checkAndTriggerPendingUpdateFlow.
   */
  private static boolean isForcedUpdatePending = false;
  /**
   * Version code offered by the last successful update check; forceUpdate is the only writer.
   */
  private static int versionNumberToUpdate;
  /**
   * Manager and listener registered by the last forceUpdate. They are kept so the next call can
   * unregister the old listener before adding its own, which leaves one install-state listener
   * active.
   */
  private static AppUpdateManager registeredUpdateManager;
  private static InstallStateListener registeredInstallListener;


  static boolean isUpdateStartTrackingFired() {
    return updateStartTrackingFired;
  }

  static void setUpdateStartTrackingFired(boolean updateStartTrackingFired) {
    PSUtil.updateStartTrackingFired = updateStartTrackingFired;
  }

  static void setForcedUpdatePending(boolean isForcedUpdatePending) {
    PSUtil.isForcedUpdatePending = isForcedUpdatePending;
  }

  public static void checkAndTriggerPendingUpdateFlow() {
    if (PSUtil.isForcedUpdatePending) {
      forceUpdate("2");
    }
  }

  /**
   * Type codes: "0" does nothing, "1" requests a flexible (soft) update and "2" an immediate
   * (hard) one. Any other value is labelled "hard" in tracking but starts no flow and falls
   * through to GameSpecific.checkAndResumeGameFlow.
   */
  public static void forceUpdate(String type) {
    if (type.equals("0")) {
      return;
    }
    String updateType = "hard";
    if (type.equals("1")) {
      updateType = "soft";
    }
    // Each call creates a fresh manager and stores it, replacing the one getAppUpdateManager
    // returns to listeners and the install dialog.
    appUpdateManager = AppUpdateManagerFactory.create(context);

    String finalUpdateType = updateType;
    InstallStateListener installStateListener = new InstallStateListener() {
      @Override
      public void onStateUpdate(InstallState installState) {
        // The static manager is read when the callback runs, so it is whichever manager the latest
        // forceUpdate or checkForPendingInstall created.
        AppUpdateManager appUpdateManager = getAppUpdateManager();
        appUpdateManager.getAppUpdateInfo();
        // A finished download is installed at once. The hard path first clears the pending flag so
        // that onResume stops relaunching the flow.
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
          if (!type.equals("0")) {
            try {
              if (type.equals("1")) {
                getAppUpdateManager().completeUpdate();
                Track.trackCounterNative("dialog", "force_update", "install_success", "soft", "", "", "",
                                         "", "");
              } else {
                PSUtil.setForcedUpdatePending(false);
                getAppUpdateManager().completeUpdate();
                Track.trackCounterNative("dialog", "force_update", "install_success", "hard", "", "", "",
                                         "", "");
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }

        } else {
          if (installState.installStatus() == InstallStatus.CANCELED) {
            Track.trackCounterNative("dialog", "force_update", "cancel", finalUpdateType, "", "", "",
                                     "", "");

          } else if (installState.installStatus() == InstallStatus.FAILED) {
            Track.trackCounterNative("dialog", "force_update", "fail", finalUpdateType, "", "", "",
                                     "", "");

          } else if (installState.installStatus() == InstallStatus.DOWNLOADING) {
            // update_click is counted at most once per process, on the first DOWNLOADING state
            // across all forceUpdate calls, because nothing here resets the flag.
            if (!PSUtil.isUpdateStartTrackingFired()) {
              Track.trackCounterNative("dialog", "force_update", "update_click", finalUpdateType, "", "", "",
                                       "", "");
              PSUtil.setUpdateStartTrackingFired(true);
            }

          } else if (installState.installStatus() == InstallStatus.INSTALLING) {
          }
        }
      }
    };
    new StringBuilder().append("updateInfra_native: this is force update v ").append(type);
    // Unregisters from the manager the old listener was added to, since appUpdateManager already
    // points at the new one.
    if (registeredUpdateManager != null && registeredInstallListener != null) {
      registeredUpdateManager.unregisterListener(registeredInstallListener);
    }
    appUpdateManager.registerListener(installStateListener);
    registeredUpdateManager = appUpdateManager;
    registeredInstallListener = installStateListener;

    // Every outcome that starts no update flow hands control back through checkAndResumeGameFlow:
    // no update available, an update type Play does not allow, an exception, or a failed info
    // request.
    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
      try {
        new StringBuilder().append("updateInfra_native: force update start ").append(appUpdateInfo.updateAvailability());
        if (appUpdateInfo.updateAvailability() == UPDATE_AVAILABLE) {
          versionNumberToUpdate = appUpdateInfo.availableVersionCode();
          if (!type.equals("0")) {
            // Soft needs Play to allow FLEXIBLE and type "1"; hard needs IMMEDIATE and type "2".
            // If only the other kind is allowed, for example type "1" with only IMMEDIATE allowed,
            // no flow starts. Both flows use request code 1.
            if (appUpdateInfo.isUpdateTypeAllowed(FLEXIBLE) && type.equals("1")) {
              // Request the update.
              appUpdateManager.startUpdateFlowForResult(appUpdateInfo, FLEXIBLE, activity, 1);
              Track.trackCounterNative("dialog", "force_update", "view", "soft", "", "", "", "",
                                       "");
            } else if (appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE) &&
                type.equals("2")) {  // if any condition that should add force update do that
              // Set before the flow is launched, so every later onResume repeats the hard update
              // until a DOWNLOADED state clears the flag.
              isForcedUpdatePending = true;
              appUpdateManager.startUpdateFlowForResult(appUpdateInfo, IMMEDIATE, activity, 1);
              Track.trackCounterNative("dialog", "force_update", "view", "hard", "", "", "", "", "");
            } else {
              GameSpecific.checkAndResumeGameFlow(type);
            }
          } else {
            new StringBuilder().append("updateInfra_native: force update not starting:").append(type);
            GameSpecific.checkAndResumeGameFlow(type);
          }
        } else {
          // no force update available
          new StringBuilder().append("updateInfra_native: force update no update available:").append(type);
          GameSpecific.checkAndResumeGameFlow(type);
        }

      }
      catch (Exception e) {
        e.printStackTrace();
        GameSpecific.checkAndResumeGameFlow(type);
      }
    }).addOnFailureListener(fail -> {
      fail.printStackTrace();
      GameSpecific.checkAndResumeGameFlow(type);
    });
  }

  public static void popupSnackbarForCompleteUpdate() {
    // Builds and shows the dialog on the UI thread with the init activity. Install completes the
    // update through the current manager and does nothing if no update manager has been created
    // yet.
    activity.runOnUiThread(() -> {

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setMessage("New update is ready!")
          .setTitle("Download Completed");
      dialogBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (getAppUpdateManager() != null) {
            getAppUpdateManager().completeUpdate();
          }
        }
      });
      AlertDialog alertDialog = dialogBuilder.create();
      alertDialog.show();
    });
  }

  public static int getOsCode() {
    return Build.VERSION.SDK_INT;
  }

  public static int getRandomIntInRange(int min, int max) {
    // The result lies in [min, max). For min=2 and max=5 it is 2 + (int)(r*3), so 2, 3 or 4 and
    // never 5. Equal bounds always return min.
    return min + (int) (Math.random() * ((max - min)));
  }

  public static String getDeviceId() {
    if (context == null) {
      return "";
    }
    // Reads ANDROID_ID through the stored context. getAndroidId reads the same setting through the
    // init activity, without a null check.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getAndroidId() {
    String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    new StringBuilder().append("Android id for user:").append(android_id);
    return android_id;
  }

  public static String getAdvertiserId() {
    String advertisingId = "";
    try {
      // Any exception from the advertising ID lookup leaves the empty string as the result.
      advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
    catch (Exception e) {

    }
    return advertisingId;
  }

  /**
   * Attribution JSON stored by getAdjustUserAttribution's listener; it stays null until the first
   * successful read.
   */
  private static String adjustAttributionCache;

  static void setAdjustAttributionCache(String cache) {
    PSUtil.adjustAttributionCache = cache;
  }


  /**
   * Adjust ID cache; it starts as "" and is filled by getAdjustId's listener.
   */
  private static String cachedAdjustId = "";

  static void setCachedAdjustId(String cachedValue) {
    PSUtil.cachedAdjustId = cachedValue;
  }

  public static void getAdjustUserAttributionInJsonString(AdjustAttribution userAttribution,
                                                          AttributionJsonCallback callback) {
    // A null attribution answers "" at once without asking Adjust.
    if (userAttribution == null) {
      callback.onAttributionJsonReady("");
      return;
    }
    // The ID is fetched first so the JSON can carry adid next to the seven attribution fields. The
    // callback runs from inside Adjust's ID listener, so its timing follows Adjust.
    Adjust.getAdid(new OnAdidReadListener() {
      @Override
      public void onAdidRead(String adjustId) {
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("trackerToken", userAttribution.trackerToken);
          jsonObject.put("trackerName", userAttribution.trackerName);
          jsonObject.put("network", userAttribution.network);
          jsonObject.put("campaign", userAttribution.campaign);
          jsonObject.put("adgroup", userAttribution.adgroup);
          jsonObject.put("creative", userAttribution.creative);
          jsonObject.put("clickLabel", userAttribution.clickLabel);
          jsonObject.put("adid", adjustId);
          String attributionJson = jsonObject.toString();
          new StringBuilder().append("adjust user attribution data: ").append(attributionJson);
          callback.onAttributionJsonReady(attributionJson);
        }
        catch (Exception e) {
          // A JSON failure still reports "", so the callback runs once for each ID Adjust
          // delivers.
          e.printStackTrace();
          callback.onAttributionJsonReady("");
        }
      }
    });
  }

  public static String getCpuArch() {
    return Build.CPU_ABI;
  }

  public static int getDeviceWidth() {
    // Returns 0 without an init activity; otherwise the width comes from the default display's
    // metrics.
    if (activity == null) {
      return 0;
    }
    DisplayMetrics displaymetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    return displaymetrics.widthPixels;
  }

  public static int getDeviceHeight() {
    if (activity == null) {
      return 0;
    }
    DisplayMetrics displaymetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    return displaymetrics.heightPixels;
  }

  public static String getDeviceModel() {
    return android.os.Build.MODEL;
  }

  public static String getOsVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  public static int getVersionCode() {
    // Returns the integer versionCode of this package, or 0 when there is no context or the lookup
    // throws.
    if (context == null) {
      return 0;
    }

    int versionCode = 0;

    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      versionCode = packageInfo.versionCode;
    }
    catch (Exception ex) {

    }

    return versionCode;
  }

  public static String getBuildVersion() { //extra function to get build version
    // Returns versionName, or "0" when there is no init activity or the package lookup fails.
    if (activity == null) {
      return "0";
    }
    String versionName = "0";
    try {
      versionName =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }
    catch (Exception ex) {

    }

    return versionName;
  }

  public static String getAdjustId() {

    // A non-empty cache is returned at once. Otherwise an Adjust lookup starts whose listener
    // fills the cache, and this call returns whatever the cache holds when the finally block runs.
    // That is "" at first, and never null.
    if (cachedAdjustId != null && cachedAdjustId != "") {
      return cachedAdjustId;
    } else {
      try {
        Adjust.getAdid(new OnAdidReadListener() {
          @Override
          public void onAdidRead(String adjustId) {
            PSUtil.setCachedAdjustId(adjustId);
            new StringBuilder().append("Adjust ID cached: ").append(adjustId);
          }
        });
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        new StringBuilder().append("Returning cached Adjust ID: ").append(cachedAdjustId);
        if (cachedAdjustId != null) {
          return cachedAdjustId;
        }
        return "";
      }
    }
  }

  public static String getAdjustUserAttribution() {
    // Follows the same cache pattern as getAdjustId. A null attribution from Adjust leaves the
    // cache unchanged, and a JSON failure stores "".
    if (adjustAttributionCache != null && adjustAttributionCache != "") {
      return adjustAttributionCache;
    } else {
      try {
        Adjust.getAttribution(new OnAttributionReadListener() {
          @Override
          public void onAttributionRead(AdjustAttribution attribution) {
            new StringBuilder().append("adjust attribution received: ").append(attribution);
            if (attribution == null) {
              return;
            }
            getAdjustUserAttributionInJsonString(attribution, new AttributionJsonCallback() {
              @Override
              public void onAttributionJsonReady(String attributionJson) {
                PSUtil.setAdjustAttributionCache(attributionJson);
                new StringBuilder().append("adjust attribution cached: ").append(attributionJson);
              }
            });
          }
        });
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        new StringBuilder().append("returning cached adjust attribution: ").append(adjustAttributionCache);
        if (adjustAttributionCache != null) {
          return adjustAttributionCache;
        }
        return "";
      }
    }
  }

  public static int getBatteryLevel() {
    // Returns the remaining battery capacity as a percentage from BatteryManager; it needs the
    // init activity.
    BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
    int batLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    return batLevel;
  }

  public static int getSystemUpTime() {
    // Seconds since boot, including deep sleep, truncated to int.
    return (int) (SystemClock.elapsedRealtime() / 1000);
  }

  public static long getCurrentTimestamp() {
    // Whole seconds, so 12,345 ms becomes 12. hasNetworkConnectivity measures its 5-unit cache
    // window in these seconds.
    return getCurrentTimestampMs() / 1000;
  }

  public static long getCurrentTimestampMs() {
    return System.currentTimeMillis();
  }

  public static long getCurrentServerTime() {
    return PSServerTime.getCurrentTime();
  }

  public static String getBaseDirPath() {
    // Needs a context; it throws if neither init nor setContext has run.
    return context.getCacheDir().getParent(); //base folder
  }

  public static String getCacheDirPath() {
    return context.getCacheDir().getAbsolutePath();
  }

  public static String getFilesDirPath() {
    return context.getFilesDir().getAbsolutePath();
  }

  public static String handleDartCall(MethodCall call) {
    // The action name arrives in argument "a". Unknown actions return null, and a null action
    // makes the String switch throw NullPointerException. Numeric and boolean results are
    // converted to strings, so isOnline yields "true" or "false".
    String action = (String) call.argument("a");
    new StringBuilder().append("flutter handle Dart Call - action:").append(action);
    String ret = null;
    switch (action) {
      case "getAdjustId":
        ret = PSUtil.getAdjustId();
        break;
      case "getDeviceId":
        ret = PSUtil.getDeviceId();
        break;
      case "getOsVersion":
        ret = PSUtil.getOsVersion();
        break;
      case "getDeviceModel":
        ret = PSUtil.getDeviceModel();
        break;
      case "getDeviceHeight":
        ret = "" + PSUtil.getDeviceHeight();
        break;
      case "getDeviceWidth":
        ret = "" + PSUtil.getDeviceWidth();
        break;
      case "isOnline":
        ret = "" + PSUtil.isOnline();
        break;
      case "getCountry":
        ret = PSUtil.getCountry();
        break;
      case "getAdvertiserId":
        ret = PSUtil.getAdvertiserId();
        break;
      case "configInitSuccess":
        // Records that the Flutter module finished config setup, which getFlutterConfigInitDone
        // then reports, and answers "true".
        setFlutterConfigInitDone();
        Track.trackCounterNative("debug", "flutter_retry", "config_init_retry", "success", "", "", "",
                                 "", "");
        ret = "true";
        break;
    }
    return ret;
  }

  public static boolean getAppPaused() {
    return PSUtil.gameAppPaused;
  }

  public static boolean isOnline() {
    return hasNetworkConnectivity();
  }

  public static void init(Activity p_activity) {
    // Both activity and context are set first, because every call below, including the getters
    // feeding setDeviceInfo, reads them.
    activity = p_activity;
    context = p_activity;
    PSUtil.hapticsUtil = new HapticsUtil(activity);
    configureWebViewSettings();
    AdIntelligence.init(activity);
    Analytics.init(activity);
    Ads.setActivity(activity);
    Controller.setContext(activity);
    FacebookWrapper.setActivity(activity);
    Experiment.setContext(activity);
    Track.setContext(activity);
    User.setContext(activity);
    Speak.setActivity(activity);
    PSNotifs.init(activity);
    PSLogin.init(activity);
    PSRuntime.init(activity);
    PSServerTime.init(activity);
    PSNotifPermAndroid.init();
    PSUtil.adsManager = new AdsManager();
    // The interval equals the duration, so the timer's work happens once, when it finishes:
    // delayedInitTime ms after init, 1500 ms by default. This runs after the synchronous setup
    // below.
    int reInitTime = PSUtil.delayedInitTime;
    CountDownTimer countDownTimer = new CountDownTimer(reInitTime, reInitTime) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        // getInitActivity is read when the timer finishes, so if init was called again before
        // then, FlutterBridge receives the newer activity.
        FlutterBridge.init(getInitActivity());
        Ads.initializeTapjoy();
        FacebookWrapper.get();
      }
    };

    countDownTimer.start();

    try {
      // A failure while loading Experiment or Track is printed and setup continues.
      Experiment.get();
      Track.get();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Device values are gathered at this point; isOnline may query ConnectivityManager here.
    Analytics.setDeviceInfo(getCpuArch(), getDeviceWidth() + "", getDeviceHeight() + "", getDeviceModel(),
                            getDeviceId(), getCountry(), isOnline() + "");
  }

  private static HapticsUtil hapticsUtil;

  private static boolean shouldForceSoftUpdate;

  /**
   * Set by onResume on a return from outside the app and cleared by onPause.
   */
  private static boolean isAppResumedFromBackGround;

  public static void initAds() {
    // Reuses the manager created by init, or creates one if init has not run. Either way it
    // receives the init activity, which is null before init.
    if (adsManager != null) {
      adsManager.init(activity);
    } else {
      adsManager = new AdsManager();
      adsManager.init(activity);
    }
  }

  public static void setIsAppResumedFromBackGround(boolean serviceMode) {
    isAppResumedFromBackGround = serviceMode;
  }

  public static boolean isAppResumedFromBackground() {
    return isAppResumedFromBackGround;
  }


  public static void setFlutterConfigInitDone() {
    initConfigDone = true;
  }

  public static boolean getFlutterConfigInitDone() {
    return initConfigDone;
  }

  /**
   * Set only through setFlutterConfigInitDone in this class and never cleared here.
   */
  public static boolean initConfigDone = false;

  public static void playHaptic(String hapticType, int duration, int amplitude) {
    // Nothing plays before init creates the helper or when the helper reports haptics unavailable.
    if (PSUtil.hapticsUtil == null || !PSUtil.hapticsUtil.isAvailable()) {
      android.util.Log.w("PSUtil", "Haptics not available or not initialized");
      return;
    }
    try {
      // valueOf is case-sensitive. An unknown name throws IllegalArgumentException and falls back
      // to CLICK. A null name throws NullPointerException, which this catch does not handle.
      HapticsUtil.HapticType type = HapticsUtil.HapticType.valueOf(hapticType);
      if (type == HapticsUtil.HapticType.CUSTOM) {
        new StringBuilder().append("Playing custom haptic: duration=").append(duration).append("ms, amplitude=")
            .append(amplitude);
      }
      PSUtil.hapticsUtil.play(type, duration, amplitude);
    }
    catch (IllegalArgumentException e) {
      android.util.Log.w("PSUtil", "Invalid haptic effect type: " + hapticType + ", defaulting to CLICK");
      PSUtil.hapticsUtil.play(HapticsUtil.HapticType.CLICK);
    }
  }

  public static boolean launchAnotherGame(String packageName) {
    // Starts the other package's launcher activity through the stored context. It returns false
    // when the package has no launch intent, for example when it is not installed.
    PackageManager manager = context.getPackageManager();
    Intent i = manager.getLaunchIntentForPackage(packageName);
    if (i != null) {
      safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, i);
      return true;
    }
    return false;
  }

  public static void checkForPendingInstall() {
    // Replaces the stored manager, so later listeners and the install dialog act on this one. A
    // downloaded update is installed at once. An update the app itself started is resumed as
    // FLEXIBLE with request code 1, the same code forceUpdate uses.
    appUpdateManager = AppUpdateManagerFactory.create(context);
    appUpdateManager.getAppUpdateInfo()
        .addOnSuccessListener(
            appUpdateInfo -> {
              // If the update is downloaded but not installed,
              // complete the update.
              if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate();
              }

              // Resume an update that is already in progress
              if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                  appUpdateManager.startUpdateFlowForResult(
                      // Pass the intent that is returned by 'getAppUpdateInfo()'.
                      appUpdateInfo,
                      // Or 'AppUpdateType.IMMEDIATE' for immediate updates.
                      FLEXIBLE,
                      // The current activity making the update request.
                      activity,
                      // Include a request code to later monitor this update request.
                      1);
                }
                catch (Exception ignored) {
                }
              }
            });
  }

  public static boolean deleteFolder(String folderPath) {
    try {
      if (context == null) {
        return false;
      }
      // The path is resolved under the app's files directory. A missing folder returns false, and
      // any exception is logged and also returns false.
      File folder = new File(context.getFilesDir(), folderPath);
      if (folder.exists()) {
        return deleteRecursively(folder);
      }
      return false;
    }
    catch (Exception e) {
      Analytics.logException(e);
      return false;
    }
  }

  /**
   * Children are deleted before their parent because File.delete fails on a non-empty directory.
   * Child results are ignored, so the returned value only says whether the top entry was removed.
   */
  private static boolean deleteRecursively(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      File[] children = fileOrDirectory.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursively(child);
        }
      }
    }
    return fileOrDirectory.delete();
  }

  public static String getCountry() {
    if (activity == null) {
      return "";
    }
    String countryCode = "";
    try {
      TelephonyManager teleMgr =
          (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

      // Returns the SIM's country ISO code, which can be empty when unavailable. Exceptions are
      // logged and leave "".
      countryCode = teleMgr.getSimCountryIso();
    }
    catch (Exception ex) {
      Analytics.logException(ex);
    }
    return countryCode;
  }

  public static void onDestroy() {
    // Flutter is notified before game code runs its own teardown.
    FlutterBridge.sendStateToFlutterModule(PSUtil.FLUTTER_ROUTE_NAME, "onDestroy");
    GameSpecific.onDestroy();
  }

  public static void onBackPressed() {
    FlutterBridge.sendStateToFlutterModule(PSUtil.FLUTTER_ROUTE_NAME, "onBackPressed");
    GameSpecific.onBackPressed();
  }

  public static void showMessage(String message) {
    // Skipped when there is no init activity or it is finishing. The toast is built on the UI
    // thread, so callers may be on any thread.
    if (activity == null || activity.isFinishing()) {
      return;
    }
    activity.runOnUiThread(() -> {
      Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    });
  }

  public static void showAlert(String title, String msg) {
    if (activity == null || activity.isFinishing()) {
      return;
    }
    new StringBuilder().append("Showing Alert ").append(title).append(msg);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The dialog uses the init activity. Back dismisses it, but a tap outside does not.
        androidx.appcompat.app.AlertDialog.Builder builder =
            new androidx.appcompat.app.AlertDialog.Builder(getInitActivity());
        builder.setMessage(msg).setTitle(title).setCancelable(true).setPositiveButton("OK", (dialog, id) -> {
          dialog.dismiss();
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
      }
    });
  }

  private static ContentCaptureManager getContentCaptureManager() {
    // ContentCaptureManager exists only from API 29 (Q). Older devices and a missing activity get
    // null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || activity == null) {
      return null;
    }
    try {
      return activity.getSystemService(ContentCaptureManager.class);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Called from init to turn off content capture for the activity. All failures are ignored so
   * init continues.
   */
  private static void configureWebViewSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        ContentCaptureManager contentCaptureManager = getContentCaptureManager();
        if (contentCaptureManager != null) {
          contentCaptureManager.setContentCaptureEnabled(false);
        }
      }
      catch (Exception e) {
      }
    }
  }

  public static boolean isActualAppResume() {
    // True unless both the game flag and the Flutter moving flag are set; with either one false it
    // reports an actual resume.
    return !PSUtil.isMovingToGame || !FlutterBaseActivity.getIsMovingToFlutter();
  }

  public static void onRestart(Context context) {
    // When game code decides to restart, the restart takes the place of resetting the background
    // time to 0.
    if (GameSpecific.shouldGameRestart()) {
      GameSpecific.restartGame(context);
    } else {
      GameSpecific.setActivityBackgroundTime(0);
    }
    FlutterBridge.sendStateToFlutterModule(PSUtil.FLUTTER_ROUTE_NAME, "onRestart");
    GameSpecific.onRestart(context);
  }

  public static void handleNewIntent(Intent intent) {
    // The intent's data URI, which may be null, is passed to Adjust as a deep link using the
    // stored context.
    Uri uri = intent.getData();
    new StringBuilder().append("Adjust log: the deeplinkg parameters: ").append(uri);
    Adjust.processDeeplink(new AdjustDeeplink(uri), context);
  }

  public static void openUrl(String url) {
    try {
      // Opens the URL with an ACTION_VIEW intent from the init activity. A parse or start failure,
      // such as no app handling the URI, is printed and ignored.
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void onResume() {
    // The flags are read before they change: if neither the game nor the Flutter activity was
    // marked as moving, the resume came from outside the app.
    if (!PSUtil.isMovingToGame && !FlutterBaseActivity.getIsMovingToFlutter()) {
      setIsAppResumedFromBackGround(true);
    }
    // Marks this activity active until onStop. Because isActualAppResume is evaluated after this,
    // its result here depends only on the Flutter flag: true exactly when Flutter is not marked as
    // moving.
    PSUtil.isMovingToGame = true;
    PSUtil.gameAppPaused = false;
    FlutterBridge.sendStateToFlutterModule(PSUtil.FLUTTER_ROUTE_NAME, "onResume");
    if (adsManager != null) {
      adsManager.onResume(isActualAppResume());
    }
    if (isActualAppResume()) {
      Analytics.setAppOpen();
      PSServerTime.fetchServerTime();
      GameSpecific.onResume();
    }
    Analytics.sendReport("App resumed");
    // Runs last, so a pending hard update relaunches on every resume until its download completes.
    checkAndTriggerPendingUpdateFlow();
  }

  public static void onStart() {
    FlutterBridge.sendStateToFlutterModule(PSUtil.FLUTTER_ROUTE_NAME, "onStart");
    // Pairs with onActivityStop in onStop so Tapjoy sees the same start/stop sequence as the
    // activity.
    Tapjoy.onActivityStart(activity);
    GameSpecific.onStart();
  }

  public static boolean isOnGame() {
    // The game screen is current when this activity is marked as moving and the Flutter activity
    // reports itself paused; isOnFlutter makes the mirror check.
    return PSUtil.isMovingToGame && FlutterBaseActivity.getFlutterAppPaused();
  }

  public static boolean isOnFlutter() {
    return FlutterBaseActivity.getIsMovingToFlutter() && PSUtil.gameAppPaused;
  }

  public static void onStop() {
    // Clearing the flag here is what lets the next onResume detect a return from background.
    PSUtil.isMovingToGame = false;
    FlutterBridge.sendStateToFlutterModule(PSUtil.FLUTTER_ROUTE_NAME, "onStop");
    Tapjoy.onActivityStop(activity);
    GameSpecific.onStop();
  }

  public static void onPause() {
    PSUtil.gameAppPaused = true;
    // A later resume from background sets this again in onResume.
    setIsAppResumedFromBackGround(false);
    FlutterBridge.sendStateToFlutterModule(PSUtil.FLUTTER_ROUTE_NAME, "onPause");
    if (adsManager != null) {
      // The ads manager is told whether no Flutter activity start is pending. CruxGameSpecific is
      // asked for its save data before the pause report is sent.
      adsManager.onPause(!FlutterBaseActivity.getIsFlutterActivityStartPending());
    }
    GameSpecific.onPause();
    CruxGameSpecific.getBridgeCallDataForSave();
    Analytics.sendReport("App paused");
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handlers are tried in order: game code, then Facebook, then the speech result, then PSLogin.
    // Each later one runs only if no earlier one claimed the result.
    boolean handled = GameSpecific.onActivityResult(requestCode, resultCode, data);
    // Facebook callback
    CallbackManager manager = FacebookWrapper.getCallbackManager();
    // Without a Facebook callback manager the speech branch is skipped entirely, though PSLogin
    // still receives the result.
    boolean isFbCallback = manager != null;

    // Speech input result, checked only when the Facebook callback did not take the result
    if (!handled && isFbCallback && !manager.onActivityResult(requestCode, resultCode, data)) {
      if (requestCode == Speak.SPEECH_REQUEST_CODE) {
        // Only a successful result that carries data counts as handled.
        if (resultCode == Activity.RESULT_OK && data != null) {
          ArrayList<String> result =
              data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          StringBuilder builder = new StringBuilder();
          builder.append("Result of speech input:").append(result.get(0));
          handled = true;
        }
      }
    }

    if (!handled) {
      PSLogin.handleSignInResult(requestCode, resultCode, data);
    }
  }

  public static void handleNotifClick(Bundle data) {
    GameSpecific.handleNotifClick(data);
  }

  public static boolean isSoundPlayable() {
    try {
      AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      // Silent and vibrate modes return false. Normal mode, any other value and a failed lookup
      // all return true.
      switch (am.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
          return false;
        case AudioManager.RINGER_MODE_VIBRATE:
          return false;
        case AudioManager.RINGER_MODE_NORMAL:
          return true;
      }
    }
    catch (Exception ex) {
      Analytics.logException(ex);
    }
    return true;
  }

  public static boolean isTablet() {

    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

    int widthPixels = metrics.widthPixels;
    int heightPixels = metrics.heightPixels;
    int densityDpi = metrics.densityDpi;

    // Dividing pixels by densityDpi gives inches. For example, 1080×1920 px at 480 dpi is 2.25 × 4
    // in, a diagonal of about 4.59 in, which is below 5.7, so the result is false.
    float widthDpi = (float) widthPixels / densityDpi;
    float heightDpi = (float) heightPixels / densityDpi;

    float wi = widthDpi;
    float hi = heightDpi;

    double screenInches = Math.sqrt(wi * wi + hi * hi);

    return (screenInches >= 5.7);
  }

  public static boolean isAppInstalled(String packageName) {
    try {
      PackageManager manager = context.getPackageManager();
      // Any lookup failure, such as the package not being installed, returns false.
      manager.getApplicationInfo(packageName, 0);
      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  public static String getExternalBaseDirPath() {
    String dir = null;
    try {
      // Returns the parent of the external cache directory. It returns null when external storage
      // or the context is unavailable, because the resulting exception is swallowed.
      dir = context.getExternalCacheDir().getParent(); // external data folder

    }
    catch (Exception e) {
    }
    return dir;
  }

  public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
    // Logs the call through Logger, then starts the activity from the given context; a null intent
    // is ignored.
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }

    context.startActivity(intent);
  }

  public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity context, Intent intent) {
    // Same as the Context variant, but starts the activity from an Activity; openUrl uses it with
    // the init activity.
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }

    context.startActivity(intent);
  }

}
