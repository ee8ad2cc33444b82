/*
 * Sends game telemetry from the rest of the app to several SDKs: Firebase Analytics events and
 * user properties, Crashlytics logs and custom keys, Firebase Remote Config values, Adjust events,
 * Facebook app events and a Tapjoy purchase call. The static fields are filled by init, which has
 * to run before the logging calls, because most methods use the analytics and Crashlytics fields
 * without a null check. Adjust events share a fixed set of partner parameters ("gid", "cli", "b").
 * Two paths use flags in the "GamePrefs" shared preferences so that an event goes out only once
 * per key. Remote Config is created once, fetched on request and read through getters that fall
 * back to type defaults.
 */
package in.mellavo.common;

import com.google.firebase.remoteconfig.RemoteConfigSettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tapjoy.Tapjoy;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Analytics {
	/**
	 * Set only by init(Activity). It is the lifecycle owner for the Task listeners, the source of
	 * the GamePrefs preferences and the context for the Facebook loggers.
	 */
	private static Activity activity;
	private static FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Stays empty until the async lookup started by fetchFirebaseAppInstanceId completes and
	 * setFirebaseAppInstanceId stores the result.
	 */
	public static String firebaseAppInstanceId = "";
	private static FirebaseCrashlytics crashlytics;
	/**
	 * Created once by initializeRemoteConfig and stays null if that failed. The getters below map
	 * a null field to false, 0, 0 or an empty string.
	 */
	private static FirebaseRemoteConfig mFirebaseRemoteConfig;

	/**
	 * Top-level keys recognised in the JSON given to triggerAdjustEventWithParameters and
	 * triggerFbEventWithParameters. Each key chooses which Adjust or Facebook field the nested
	 * value goes to.
	 */
	private static final String ANALYTICS_PARAM_REFID = "refid";
	private static final String ANALYTICS_PARAM_VALUE = "value";
	private static final String ANALYTICS_PARAM_CURRENCY = "currency";
	private static final String ANALYTICS_PARAM_DURATION = "duration";
	private static final String ANALYTICS_PARAM_TYPE_STRING = "string";
	private static final String ANALYTICS_PARAM_TYPE_DOUBLE = "double";
	private static final String ANALYTICS_PARAM_TYPE_INT = "int";
	private static final String ANALYTICS_PARAM_TYPE_BOOL = "bool";
	private static final String ANALYTICS_PARAM_HASHED_FIRST_NAME = "hashed_first_name";
	private static final String ANALYTICS_PARAM_HASHED_LAST_NAME = "hashed_last_name";
	private static final String ANALYTICS_PARAM_HASHED_EMAIL = "hashed_email";
	private static final String ANALYTICS_PARAM_HASHED_COUNTRY = "hashed_country";
	private static final String ANALYTICS_PARAM_HASHED_GENDER = "hashed_gender";
	private static final String ANALYTICS_PARAM_FB_LOG_ID = "fb_log_id";
	/**
	 * Custom Firebase parameter names used by the two ad revenue and impression events.
	 */
	private static final String ANALYTICS_PARAM_AD_SOURCE = "ad_source";
	private static final String ANALYTICS_PARAM_AD_FORMAT = "ad_format";
	private static final String ANALYTICS_PARAM_AD_UNIT_NAME = "ad_unit_name";

	/**
	 * Gets the Firebase singletons and sets up Remote Config. Any exception is swallowed and
	 * leaves those fields as they were, but the activity is still stored, so activity-based calls
	 * keep working if Firebase setup failed.
	 */
	public static void init(Activity activity) {
		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			crashlytics = FirebaseCrashlytics.getInstance();
			initializeRemoteConfig();
		} catch (Exception e) {}
		Analytics.activity = activity;
	}

	/**
	 * Does the same Firebase setup from a plain context but leaves the stored activity as it was.
	 * Methods that use the activity still depend on an earlier init(Activity).
	 */
	public static void init(Context context) {
		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			crashlytics = FirebaseCrashlytics.getInstance();
			initializeRemoteConfig();
		} catch (Exception e) {}
	}

	/**
	 * Parses the bracket-encoded string first. An empty or unparsable string gives null, which the
	 * overload below accepts.
	 */
	public static void triggerAdjustEvent(String refId, String event_name, String duration, String event_exp_str) {
		Map<String, String> adjustParameters = adjustParamsFromBracketString(event_exp_str);
		triggerAdjustEvent(refId, event_name, duration, adjustParameters);
	}

	/**
	 * Builds an Adjust event with the shared partner parameters and the refId. Of the parsed map
	 * only the "puzzle_complete" entry is forwarded; any other key is ignored.
	 */
	public static void triggerAdjustEvent(String refId, String event_name, String duration, Map<String, String> adjustParameters) {
		AdjustEvent adjustEvent = new AdjustEvent(event_name);
		// record ref id
		adjustEvent.addPartnerParameter("refid", refId);
		// add game type to adjust event
		adjustEvent.addPartnerParameter("gid", "31");
		// add client id to adjust event
		adjustEvent.addPartnerParameter("cli", "0");
		// add build number to adjust event
		adjustEvent.addPartnerParameter("b", PSUtil.getVersionCode() + "");
		//pass duration to adjust
		adjustEvent.addCallbackParameter("ts", duration);
		// The duration goes to both callback and partner parameters under "ts", so both channels
		// receive it.
		adjustEvent.addPartnerParameter("ts", duration);

		// A null map from a failed parse, or a missing key, just skips this parameter instead of
		// throwing.
		if (adjustParameters != null && !adjustParameters.isEmpty() && adjustParameters.containsKey("puzzle_complete")) {
			adjustEvent.addPartnerParameter("puzzle_complete", adjustParameters.get("puzzle_complete"));
		}
		Adjust.trackEvent(adjustEvent);
	}

	// Converts a bracket encoded String into a Map object
	private static Map<String, String> adjustParamsFromBracketString(String adjusParamsString) {
		// Returns null, not an empty map, for null, blank or unparsable input. Input is trimmed
		// before parsing. Parse errors from Util.convertStringToMap are swallowed, so callers
		// still send their event without extra parameters.
		Map<String, String> adjustParams = null;
		if (adjusParamsString != null && !adjusParamsString.trim().isEmpty()) {
			try {
				adjustParams = Util.convertStringToMap(adjusParamsString.trim());
			} catch (Exception e) {
				// We couldn't parse
			}
		}
		return adjustParams;
	}

	/**
	 * Needs init to have set the Firebase analytics field; the alarm, banner and most other event
	 * methods below dereference it directly.
	 */
	public static void alarmErrorEvent(String type) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		mFirebaseAnalytics.logEvent("alarm_error", bundle);
	}

	public static void alarmEvent(String type) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		mFirebaseAnalytics.logEvent("alarm", bundle);
	}

	/**
	 * Logs under the same "alarm" event name as alarmEvent. Only the extra "day" parameter tells
	 * the two apart.
	 */
	public static void alarmEventFor(String notificationDay, String type) {
		Bundle bundle = new Bundle();
		bundle.putString("day", notificationDay);
		bundle.putString("type", type);
		mFirebaseAnalytics.logEvent("alarm", bundle);
	}

	public static void bannerEventFor(String status) {
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		mFirebaseAnalytics.logEvent("BannerAds", bundle);
	}

	/**
	 * Forwards to Track.trackCounter with the error code and message in the third and fourth
	 * argument slots and "1" in the eighth.
	 */
	public static void crashEvent(String refId, String errorCode, String errorMessage) {
		Track.trackCounter("crash",  refId, errorCode, errorMessage, "", "", "", "1", "");
	}

	public static void customEvent(String tag, String logtext, String refid, String level, String value, String cliId, String dmyVol, String increment,
								   int baseVal, String eventTS) {
		// Joins the ten fields with ";" in a fixed order into one Crashlytics log line. For
		// example, all fields "x" with baseVal 7 give "x;x;x;x;x;x;x;x;7;x". A null argument shows
		// as "null", and a field containing ";" shifts the apparent columns.
		String track =tag+";"+logtext+";"+refid+";"+level+";"+value+";"+cliId+";"+dmyVol+";"+increment+";"+baseVal+";"+eventTS;
		sendReport(track);
	}

	/**
	 * Does nothing if Remote Config was never created, and a failure to start the fetch is
	 * recorded in Crashlytics. The listener is bound to the stored activity, so if that activity
	 * stops before the task completes, the listener is removed and neither GameSpecific callback
	 * runs.
	 */
	public static void fetchAndActivateRemoteConfig() {
		if (mFirebaseRemoteConfig == null) {
			return;
		}
		try {
			mFirebaseRemoteConfig.fetchAndActivate()
					.addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
						@Override
						public void onComplete(@NonNull Task<Boolean> task) {
							// The task succeeds whether or not new values were activated, because
							// its Boolean result is not inspected.
							if (task.isSuccessful()) {
								GameSpecific.remoteConfigFetchOnSuccess();
							} else {
								GameSpecific.remoteConfigFetchOnFailure();
							}
						}
					});
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	public static void fetchFirebaseAppInstanceId() {
		try {
			// Asks Firebase for the app instance id asynchronously and passes the result to
			// setFirebaseAppInstanceId. If the task failed, getResult throws, the exception is
			// only printed and firebaseAppInstanceId keeps its old value.
			mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(activity, new OnCompleteListener<String>() {
				@Override
				public void onComplete(@NonNull Task<String> task) {
					try {
						String appInstanceId = task.getResult();
						Analytics.setFirebaseAppInstanceId(appInstanceId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns nothing. It only starts the async fetch, and the id arrives later in
	 * firebaseAppInstanceId and through the JS callback.
	 */
	public static void getFirebaseAppInstanceId() {
		fetchFirebaseAppInstanceId();
	}

	/**
	 * Each getter returns a type default while Remote Config is missing. Otherwise the value comes
	 * from the last activated config, or from the defaults registered in initializeRemoteConfig.
	 */
	public static boolean getRemoteConfigBooleanValue(String key) {
		return mFirebaseRemoteConfig == null ? false : mFirebaseRemoteConfig.getBoolean(key);
	}

	public static double getRemoteConfigDoubleValue(String key) {
		return mFirebaseRemoteConfig == null ? 0 : mFirebaseRemoteConfig.getDouble(key);
	}

	public static long getRemoteConfigLongValue(String key) {
		return mFirebaseRemoteConfig == null ? 0 : mFirebaseRemoteConfig.getLong(key);
	}

	public static String getRemoteConfigStringValue(String key) {
		return mFirebaseRemoteConfig == null ? "" : mFirebaseRemoteConfig.getString(key);
	}

	/**
	 * Goes through triggerAdjustCustomEvent, so it is sent at most once per refId. The empty
	 * events string means no extra parameters.
	 */
	public static void incentLevelComplete(String refId, String duration) {
		triggerAdjustCustomEvent(refId, Constants.ADJUST_INCENT_LEVEL_REACHED, duration, "");
	}

	/**
	 * Runs its setup once: later calls from either init overload skip it while the field is
	 * non-null. The 60-second minimum fetch interval makes fetches within a minute of the last one
	 * return cached values. Both setters are async and their tasks are not awaited.
	 */
	private static void initializeRemoteConfig() {
		try {
			if (mFirebaseRemoteConfig == null) {
				mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
				RemoteConfigSettings remoteConfigSettings = new RemoteConfigSettings.Builder()
						.setMinimumFetchIntervalInSeconds(60L)
						.build();
				mFirebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
				mFirebaseRemoteConfig.setDefaultsAsync(GameSpecific.getRemoteConfigsMapDefaults());
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Returns without logging when source is null or analytics is not initialised. The other null
	 * attribution fields become empty strings, so every logged event carries all five keys.
	 */
	public static void install(String event_name , String source, String medium, String term, String content, String campaign) {
		if (source == null) {
			return;
		}
		medium = medium != null ? medium : "";
		term = term != null ? term : "";
		content = content != null ? content : "";
		campaign = campaign != null ? campaign : "";
		try {
			if (mFirebaseAnalytics == null) {
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putString("source", source);
			bundle.putString("medium", medium);
			bundle.putString("term", term);
			bundle.putString("content", content);
			bundle.putString("campaign", campaign);

			mFirebaseAnalytics.logEvent(event_name, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the custom Adjust install event at most once per syncId and requires the activity from
	 * init(Activity).
	 */
	public static void installEvent(String refId, String syncId) {
		SharedPreferences preferences = activity.getSharedPreferences(
				"GamePrefs",
				activity.MODE_PRIVATE);
		String install = "install";
		// This is the per-sync flag key; for syncId "s1" it is "install_s1".
		String adjustInstall = "install_"+syncId;
		// Scans every GamePrefs key. If any key contains the custom install token, "evty" is sent
		// as "logout" instead of "install".
		for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) {
			if (e.getKey().contains(Constants.ADJUST_CUSTOM_INSTALL_TOKEN)){
				install = "logout";
				break;
			}
		}
		if (!preferences.getBoolean(adjustInstall, false)){

			AdjustEvent installEvent = new AdjustEvent(Constants.ADJUST_CUSTOM_INSTALL_TOKEN);

			// record ref id
			installEvent.addPartnerParameter("refid", refId);
			// add game type to adjust event
			installEvent.addPartnerParameter("gid", "31");
			// add client id to adjust event
			installEvent.addPartnerParameter("cli", "0");
			// add build number to adjust event
			installEvent.addPartnerParameter("b", PSUtil.getVersionCode()+"");
			installEvent.addPartnerParameter("evty", install+"");
			installEvent.addPartnerParameter("syncid", syncId);
			installEvent.addPartnerParameter("dtflag", "false");

			Adjust.trackEvent(installEvent);

			// The flag is written only after trackEvent and with apply(), so the write is
			// asynchronous. A later call with the same syncId then skips the send.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(adjustInstall, true);
			editor.apply();
		}
	}

	public static void interstitialEventFor(String status) {
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		mFirebaseAnalytics.logEvent("interstitialAds", bundle);
	}

	/**
	 * ox is logged as the "screen" parameter and length as "count".
	 */
	public static void invite(String method, String ox, int length) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.METHOD, method);
		bundle.putString("screen", ox);
		bundle.putInt("count", length);
		mFirebaseAnalytics.logEvent("invite", bundle);
	}

	public static void jsLogException(String errorMessage) {
		try {
			// Wraps the message in a new Exception, so Crashlytics records a non-fatal whose stack
			// trace is this method's.
			FirebaseCrashlytics.getInstance().recordException(new Exception(errorMessage));
		} catch (Exception e) {}
	}

	public static void levelEnd(String level, String refId, String clientId, int score, boolean retry) {
		// Stores the level as a Crashlytics key so crash reports show the last ended level. refId
		// and clientId are not sent, and the retry flag is logged under Firebase's SUCCESS
		// parameter.
		crashlytics.setCustomKey("level_end",level);

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.LEVEL, level);
		bundle.putInt(FirebaseAnalytics.Param.SCORE, score);
		bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, retry);
		mFirebaseAnalytics.logEvent("level_end", bundle);
	}

	public static void levelStart(String level, String type, String refid) {
		// Only the level is sent; type and refid are accepted but not included.
		crashlytics.setCustomKey("level_start",level);

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.LEVEL, level);
		mFirebaseAnalytics.logEvent("level_start", bundle);
	}

	public static void logException(Exception e) {
		try {
			// Uses the Crashlytics singleton directly instead of the stored field, so it does not
			// depend on init. Any failure while recording is ignored.
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (Exception ex) {}
	}

	/**
	 * ox becomes the "screen" parameter and statut becomes SUCCESS.
	 */
	public static void login(String ox, String method, boolean statut) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.METHOD, method);
		bundle.putString("screen", ox);
		bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, statut);
		mFirebaseAnalytics.logEvent("login", bundle);
	}

	public static void notifNotSentEventFor(String day, String type, String reason) {
		Bundle bundle = new Bundle();
		bundle.putString("day", day);
		bundle.putString("type", type);
		bundle.putString("reason", reason);
		// Both notification event names end with an underscore ("alarm_not_sent_" and
		// "alarm_sent_"), and reports must match those exact strings.
		mFirebaseAnalytics.logEvent("alarm_not_sent_", bundle);
	}

	/* firebase analytics - pointers */
	public static void notifSentEventFor(String day, String type, String name, String graphic) {
		Bundle bundle = new Bundle();
		bundle.putString("day", day);
		bundle.putString("type", type);
		bundle.putString("name", name);
		bundle.putString("graphic", graphic);
		mFirebaseAnalytics.logEvent("alarm_sent_", bundle);
	}

	/* firebase analytics - pointers */
	public static void offerwallEventFor(String status, String offerwallType) {
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		bundle.putString("offerwallType", offerwallType);
		mFirebaseAnalytics.logEvent("offerwallAds", bundle);
	}

	/**
	 * Does nothing unless isAmazon is true. description, country, userId and purchaseToken are not
	 * used.
	 */
	public static void purchase(boolean isAmazon, float price, String currecy, String description, String country, String amazonSku, String orderId, String userId, String purchaseToken) {
		if (isAmazon) {
			// Widening float to double keeps the float's binary error, so 0.99f is sent as about
			// 0.9900000095367432 to both Tapjoy and Firebase.
			double purchasePrice = price;
			// send purchase event to tapjoy
			Tapjoy.trackPurchase(amazonSku, currecy, purchasePrice, null);
			/* firebase analytics - ecommerce */
			Bundle bundle = new Bundle();
			// Firebase gets the same widened price, with orderId as the transaction id.
			bundle.putDouble(FirebaseAnalytics.Param.VALUE, purchasePrice);
			bundle.putString(FirebaseAnalytics.Param.CURRENCY, currecy);
			bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
			mFirebaseAnalytics.logEvent("purchase", bundle);
		}
	}

	/* firebase analytics - ecommerce */
	public static void purchaseBegin(float price, String currency, String country, String username, String amazonSku) {
		Bundle bundle = new Bundle();
		bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
		bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
		mFirebaseAnalytics.logEvent("begin_checkout", bundle);
	}

	/**
	 * cheesePIR2 is logged as the ITEM_NAME parameter next to the integer rating.
	 */
	public static void rating(int rating, String cheesePIR2) {
		Bundle bundle = new Bundle();
		bundle.putInt("rate", rating);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cheesePIR2);
		mFirebaseAnalytics.logEvent("rating", bundle);
	}

	public static void refIdMissing(int level) {
		// Reads the online state at the moment of logging.
		boolean online = PSUtil.isOnline();
		Bundle bundle = new Bundle();
		bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);
		bundle.putBoolean("online", online);
		mFirebaseAnalytics.logEvent("RefIdMissing", bundle);
	}

	public static void screenView(String screenName) {
		// Sets the Crashlytics "screen" key so crashes show the last screen. It then logs the
		// standard view_item event with the screen name as item name.
		crashlytics.setCustomKey("screen",screenName);

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
		mFirebaseAnalytics.logEvent("view_item", bundle);
	}

	/* firebase analytics - pointers */
	public static void sendARCFirebaseRevenueEvent(String adRevenueEvent, String revenue, String networkName, String adFormat,
												   String adUnitId) {
		// Logs under an event name chosen by the caller, with the currency fixed to USD.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
		bundle.putString(ANALYTICS_PARAM_AD_SOURCE, networkName);
		bundle.putString(ANALYTICS_PARAM_AD_FORMAT, adFormat);
		bundle.putString(ANALYTICS_PARAM_AD_UNIT_NAME, adUnitId);
		// Parses the revenue text with Double.parseDouble, so null or non-numeric text throws, and
		// the exception reaches the caller.
		bundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(revenue));
		bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
		// Log event
		mFirebaseAnalytics.logEvent(adRevenueEvent, bundle);
	}

	/* firebase analytics - pointers */
	public static void sendFirebaseAdImpressionData(String format, String id, String revenue, String networkName, String adFormat,
													String adUnitId) {
		// Takes the same parameters as sendARCFirebaseRevenueEvent but always logs the standard
		// ad_impression event. format and id are not included.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
		bundle.putString(ANALYTICS_PARAM_AD_SOURCE, networkName);
		bundle.putString(ANALYTICS_PARAM_AD_FORMAT, adFormat);
		bundle.putString(ANALYTICS_PARAM_AD_UNIT_NAME, adUnitId);
		bundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(revenue));
		bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

		// Log event
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, bundle);
	}

	public static void sendFirebaseClientRevenueData(String eventName, String refId, String revenue) {
		// Unlike the Adjust events, "gid", "cli" and "b" are sent as ints here. Revenue parsing
		// throws on non-numeric text as above.
		Bundle bundle = new Bundle();
		bundle.putString("refid", refId);
		bundle.putInt("gid", 31);
		bundle.putInt("cli", 0);
		bundle.putInt("b", PSUtil.getVersionCode());
		bundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(revenue));
		bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

		mFirebaseAnalytics.logEvent(eventName,bundle);
	}

	public static void sendFirebaseCustomEvent(String name, String refId) {
		// Uses the same int-typed shared parameters as sendFirebaseClientRevenueData, with no
		// value or currency.
		Bundle bundle = new Bundle();
		bundle.putString("refid", refId);
		bundle.putInt("gid", 31);
		bundle.putInt("cli", 0);
		bundle.putInt("b", PSUtil.getVersionCode());

		mFirebaseAnalytics.logEvent(name,bundle);
	}

	public static void sendFirebaseErrorEvents(String eventName, String name) {
		Bundle bundle = new Bundle();
		// name is logged under "SpriteName".
		bundle.putString("SpriteName", name);

		mFirebaseAnalytics.logEvent(eventName,bundle);
	}

	/* firebase analytics - pointers */
	public static void sendFirebasePositionEvents(String eventName, String label) {
		Bundle bundle = new Bundle();
		// label is logged under "ScreenName".
		bundle.putString("ScreenName", label);
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	public static void sendFirebaseScreenErrorEvent(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("Updating", text);

		mFirebaseAnalytics.logEvent("ScreenUpdateError",bundle);
	}

	public static void sendPurchaseVerificationEvents(String eventToken, boolean validity, double price, String currecy) {
			// Revenue is attached only when validity is true. An invalid purchase still tracks the
			// event token, with no revenue.
			AdjustEvent adjustEvent = new AdjustEvent(eventToken);
			if(validity){
				adjustEvent.setRevenue(price, currecy);
			}
			Adjust.trackEvent(adjustEvent);
	}

	public static void sendReport(String logMsg) {
		try {
			// If Crashlytics logging throws, for example because init never set the field, a debug
			// counter is sent through Track instead.
			crashlytics.log(logMsg);
		} catch (Exception e) {
			Track.trackCounterImmediate("debug", "analytics_error_sendReport", "", "", "", "", "", "", "");
		}
	}

	public static void setAppOpen() {
		try {
			// Falls back to a debug counter in the same way when the analytics field is unusable.
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
		}catch(Exception e) {
			Track.trackCounterImmediate("debug", "analytics_error", "", "", "", "", "", "", "");
		}
	}

	public static void setDeviceInfo(String cpu_arch, String width, String height, String model, String resolution, String sCountry, String nowOnline) {
		// resolution is accepted but not stored. width, height and nowOnline are concatenated with
		// "", so a null argument becomes the text "null".
		crashlytics.setCustomKey("cpu_arch",cpu_arch);
		crashlytics.setCustomKey("device_width",""+width);
		crashlytics.setCustomKey("device_height",""+height);
		crashlytics.setCustomKey("device_model",model);
		crashlytics.setCustomKey("country",sCountry);
		crashlytics.setCustomKey("online",nowOnline+"");
	}

	public static void setFirebaseAnalyticsUserId (String userId) {
		mFirebaseAnalytics.setUserId(userId);
	}

	public static void setFirebaseAppInstanceId (String appInstanceId) {
		// Stores the id and also passes it to Util.sendJSCallBack with the
		// "userObj.setFirebaseAppInstanceId" target.
		Analytics.firebaseAppInstanceId = appInstanceId;
		Util.sendJSCallBack("userObj.setFirebaseAppInstanceId", appInstanceId);
	}

	public static void setUserId(String screenName, String ox) {
		// ox becomes the Crashlytics user id and screenName the "tracking_id" key.
		crashlytics.setUserId(ox);
		crashlytics.setCustomKey("tracking_id",screenName);
	}

	/* firebase analytics */
	public static void setUserProperty(String eventName, String eventParam) {
		// Unlike most methods here, this one silently skips when analytics was never initialised.
		if (mFirebaseAnalytics == null) {
			return;
		}
		mFirebaseAnalytics.setUserProperty(eventName, eventParam);
	}
	public static void share(String method, String id, String type, String pointer) {
		// id is sent as ITEM_NAME, type as CONTENT_TYPE and pointer as ITEM_ID.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.METHOD, method);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pointer);
		mFirebaseAnalytics.logEvent("share", bundle);
	}

	public static void signUp(String method, String rid, boolean statut) {
		// rid is logged as a custom parameter next to the method and the statut SUCCESS flag.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.METHOD, method);
		bundle.putString("rid", rid);
		bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, statut);
		mFirebaseAnalytics.logEvent("sign_up", bundle);
	}

	/**
	 * Has an empty body, so calling it has no effect.
	 */
	public static void syncFabricEvent(String ox, String log) {
	}

	public static void syncFirebaseEvent(String id, String buildNum) {
		// The buildNum argument is logged under "status", while "buildNum" holds
		// PSUtil.getBuildVersion().
		Bundle bundle = new Bundle();
		bundle.putString("status", buildNum);
		bundle.putString("buildNum", PSUtil.getBuildVersion());
		mFirebaseAnalytics.logEvent(id, bundle);
	}

	/**
	 * Sends each eventToken at most once per refId and requires the activity from init(Activity).
	 */
	public static void triggerAdjustCustomEvent(String refId, String eventToken, String duration, String events) {
		//Check if token is already in shared prefrences
		SharedPreferences preferences = activity.getSharedPreferences(
				"GamePrefs",
				activity.MODE_PRIVATE);
		// The flag key is token, underscore, refId; token "abc" with refId "42" gives "abc_42".
		String key = eventToken+"_"+refId;
		if (preferences != null && !preferences.getBoolean(key, false)){
			triggerAdjustEvent(refId, eventToken, duration, adjustParamsFromBracketString(events));
			SharedPreferences.Editor editor = preferences.edit();
			// The flag is set only after the send, with an asynchronous apply().
			editor.putBoolean(key, true);
			editor.apply();
		}
	}

	/**
	 * Expects a JSON object whose entries are objects with "value" and "type". For example
	 * {"value":{"value":"1.5","type":"double"},"currency":{"value":"USD","type":"string"}} gives
	 * setRevenue(1.5, "USD"). Entries that are not objects, or lack either field, are skipped, and
	 * unknown keys are ignored.
	 */
	public static void triggerAdjustEventWithParameters(String eventName, String jsonParams) {
		try {
			JSONObject params = new JSONObject(jsonParams);
			AdjustEvent adjustEvent = new AdjustEvent(eventName);
			adjustEvent.addPartnerParameter("gid", "31");
			adjustEvent.addPartnerParameter("cli", "0");
			adjustEvent.addPartnerParameter("b", PSUtil.getVersionCode() + "");
			Double value = null;
			String currency = null;
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object paramObj = params.get(key);
				if (paramObj instanceof JSONObject) {
					JSONObject paramMap = (JSONObject) paramObj;
					// Check if the parameter has "value" and "type" fields
					if (paramMap.has("value") && paramMap.has("type")) {
						Object paramValue = paramMap.get("value");
						paramMap.getString("type");
						// Handle parameters based on their key
						if (ANALYTICS_PARAM_VALUE.equals(key)) {
							// A non-numeric value throws here and sends control to the catch, so
							// no event is tracked at all.
							value = Double.parseDouble(String.valueOf(paramValue));
						} else if (ANALYTICS_PARAM_CURRENCY.equals(key)) {
							currency = String.valueOf(paramValue);
						}else if (ANALYTICS_PARAM_REFID.equals(key)) {
							adjustEvent.addPartnerParameter("refid", String.valueOf(paramValue));
						} else if(ANALYTICS_PARAM_DURATION.equals(key)) {
							// The duration goes to both callback and partner "ts", matching
							// triggerAdjustEvent.
							String dur = String.valueOf(paramValue);
							adjustEvent.addCallbackParameter("ts", dur);
							adjustEvent.addPartnerParameter("ts", dur);
						} else if(ANALYTICS_PARAM_HASHED_FIRST_NAME.equals(key)) {
							// The hashed user fields are renamed to short partner keys: "fn",
							// "ln", "em", "country", "ge" and "fb_login_id".
							adjustEvent.addPartnerParameter("fn", String.valueOf(paramValue));
						} else if(ANALYTICS_PARAM_HASHED_LAST_NAME.equals(key)) {
							adjustEvent.addPartnerParameter("ln", String.valueOf(paramValue));
						} else if(ANALYTICS_PARAM_HASHED_EMAIL.equals(key)) {
							adjustEvent.addPartnerParameter("em", String.valueOf(paramValue));
						} else if(ANALYTICS_PARAM_HASHED_COUNTRY.equals(key)) {
							adjustEvent.addPartnerParameter("country", String.valueOf(paramValue));
						} else if(ANALYTICS_PARAM_HASHED_GENDER.equals(key)) {
							adjustEvent.addPartnerParameter("ge", String.valueOf(paramValue));
						} else if(ANALYTICS_PARAM_FB_LOG_ID.equals(key)) {
							adjustEvent.addPartnerParameter("fb_login_id", String.valueOf(paramValue));
						}
					}
				}
			}
			// Revenue is set only when both value and currency were present; either one alone is
			// dropped.
			if (value != null && currency != null) {
				adjustEvent.setRevenue(value, currency);
			}
			Adjust.trackEvent(adjustEvent);
		} catch (Exception e) {
			// Any JSON or parse error drops the whole Adjust event. The error is logged and
			// recorded in Crashlytics.
			Log.e("Analytics", "Error in triggerAdjustEventWithParameters: " + e.getMessage());
			Analytics.logException(e);
		}
	}

	public static void triggerAdsAdjustEvents(String eventName) {
		// Sends only the shared partner parameters, with no refid or duration.
		AdjustEvent adjustEvent = new AdjustEvent(eventName);
		adjustEvent.addPartnerParameter("gid", "31");
		adjustEvent.addPartnerParameter("cli", "0");
		// add build number to adjust event
		adjustEvent.addPartnerParameter("b", PSUtil.getVersionCode()+"");
		Adjust.trackEvent(adjustEvent);
	}

	public static void triggerFacebookEvent(String val) {
		// val is the purchase amount in USD, and a non-numeric string throws out of this method.
		// Needs the activity from init(Activity).
		AppEventsLogger logger = AppEventsLogger.newLogger(activity);
		Bundle parameters = new Bundle();
		parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
		logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, Double.parseDouble(val), parameters);
	}

	public static void triggerFacebookEventWithTokenName(String tokenName) {
		AppEventsLogger logger = AppEventsLogger.newLogger(activity);
		// Logs a bare Facebook event under the given name with no parameters.
		logger.logEvent(tokenName);
	}

	/**
	 * Reads the same nested format as the Adjust variant, but only "value" and "currency" are
	 * used.
	 */
	public static void triggerFbEventWithParameters(String eventName, String jsonParams) {
		try {
			JSONObject params = new JSONObject(jsonParams);
			Bundle parameters = new Bundle();
			Double value = null;
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object paramObj = params.get(key);
				if (paramObj instanceof JSONObject) {
					JSONObject paramMap = (JSONObject) paramObj;
					// Check if the parameter has "value" and "type" fields
					if (paramMap.has("value") && paramMap.has("type")) {
						Object paramValue = paramMap.get("value");
						paramMap.getString("type");
						// Handle parameters based on their key
						if (ANALYTICS_PARAM_VALUE.equals(key)) {
							value = Double.parseDouble(String.valueOf(paramValue));
						} else if (ANALYTICS_PARAM_CURRENCY.equals(key)) {
							parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, String.valueOf(paramValue));
						}
					}
				}
			}
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			// With a parsed value the event carries it as the value to sum; without one, only the
			// parameters bundle is sent.
			if (value != null) {
				logger.logEvent(eventName, value, parameters);
			} else {
				logger.logEvent(eventName, parameters);
			}
		} catch (Exception e) {
			// On any parse failure the event is still logged, by name only. For example a "value"
			// of "abc" produces a bare event with no value or currency.
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			logger.logEvent(eventName);
		}
	}

	/**
	 * Has an empty body, so calling it has no effect.
	 */
	public static void updateVirtualCurrency(String currencyName, int currencyCount, String updaterType, String adReward) {
	}

	/**
	 * The boolean refId is logged as "hasRefId", and sync_Progress under "action".
	 */
	public static void userSyncEnd(boolean refId, String sync_Progress, boolean statut) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasRefId", refId);
		bundle.putString("action", sync_Progress);
		bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, statut);
		mFirebaseAnalytics.logEvent("SyncEndUser", bundle);
	}

	public static void userSyncStart(boolean refId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasRefId", refId);
		// The boolean refId is logged as "hasRefId", as in userSyncEnd.
		mFirebaseAnalytics.logEvent("SyncStartUser", bundle);
	}

	/* firebase analytics - pointers */
	public static void videoEventFor(String status) {
		// status is the only parameter of the "videoAds" event.
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		mFirebaseAnalytics.logEvent("videoAds", bundle);
	}
}
