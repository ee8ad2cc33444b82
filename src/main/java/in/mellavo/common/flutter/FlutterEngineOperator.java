/*
 * Connects one Flutter engine to native code through a method channel, which answers calls from
 * Dart, and a string message channel, which pushes JSON to Dart. The constructor builds both
 * channels on the engine's Dart executor. It installs a handler that routes each Dart method name
 * to a native module and replies through the result. It then adds a boot JSON to the shared queue
 * and hands itself to the queue as the processor. Each item from the queue, and each sendData
 * call, is either posted to Dart on the UI thread or, when flagged as an activity start, used to
 * launch the activity class given at construction by reflection, passing it this operator and the
 * string.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.content.Context;

import in.mellavo.AdsManager;
import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.Ads;
import in.mellavo.common.Analytics;
import in.mellavo.common.DailyCelebration;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSContacts;
import in.mellavo.common.PSMiniGames;
import in.mellavo.common.PSPrivacy;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PsXpromoAdsManager;
import in.mellavo.common.RiverRace;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.payments.Payments;
import in.mellavo.crux.compliance.ComplianceBridge;
import in.mellavo.crux.psProfiler.PsProfilerBridge;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class FlutterEngineOperator implements FlutterChannelCriticalQueue.QueueProcessor {


    /**
     * Dart code must open channels with these exact names; calls or messages on any other name
     * never reach this operator.
     */
    private static final String FLUTTER_METHOD_CHANNEL = "in.mellavo.flutter.method";
    private static final String FLUTTER_MESSAGE_CHANNEL = "in.mellavo.flutter.message";


    /**
     * Both channels are created in initializeChannels rather than at declaration, so they stay
     * null until the constructor reaches that call.
     */
    private BasicMessageChannel<String> messageChannel;
    private MethodChannel methodChannel;
    private final Activity activity;

    private final FlutterEngineInfo engineInfo;
    /**
     * This queue belongs to whoever created the operator, so items can be added to it before this
     * operator exists.
     */
    private final FlutterChannelCriticalQueue channelQueue;

    /**
     * The class must declare a public static startActivity(Context, FlutterEngineOperator,
     * String), as FlutterViewActivity and FlutterPopupActivity do; it is looked up by reflection
     * on every launch.
     */
    private final Class<?> viewClass;


    /**
     * Sets the shared start-pending flag before the lookup, then calls the static method with a
     * null receiver. Any reflection or launch exception is swallowed, so the caller of sendData
     * gets no sign that the activity did not start.
     */
    private void invokeActivityStart(String param) {
        try {
            FlutterBaseActivity.setIsFlutterActivityStartPending(true);
            Method startActivityMethod =
            viewClass.getMethod("startActivity", Context.class, FlutterEngineOperator.class, String.class);
            startActivityMethod.invoke(null, activity, this, param);
        } catch (Exception ignored) {
        }
    }


    /**
     * All four fields must be set before initializeChannels runs, because it reads engineInfo and
     * channelQueue and may call back into sendData through the queue before the constructor
     * returns.
     */
    public FlutterEngineOperator(Activity activity, FlutterEngineInfo engineInfo,
                                 FlutterChannelCriticalQueue queue, Class<?> viewClass) {
        this.activity = activity;
        this.engineInfo = engineInfo;
        this.channelQueue = queue;
        this.viewClass = viewClass;

        initializeChannels();
    }

    public FlutterEngine getEngine() { return engineInfo.getEngine(); }

    /**
     * Calling this again replaces both channels, installs a new handler and queues another boot
     * message.
     */
    public void initializeChannels() {
        DartExecutor executor = engineInfo.getEngine().getDartExecutor();
        this.methodChannel = new MethodChannel(executor, FLUTTER_METHOD_CHANNEL);
        this.messageChannel = new BasicMessageChannel<>(
                executor,
                FLUTTER_MESSAGE_CHANNEL,
                StringCodec.INSTANCE
        );

        // Setup method channel
        this.methodChannel.setMethodCallHandler(
                (methodCall, result) -> {
                    String method = methodCall.method;
                    StringBuilder callMessage = new StringBuilder();
                    callMessage.append("On method call triggered:");
                    callMessage.append(method);

                    try {
                        // MethodCall.argument throws when the arguments are neither a map nor a
                        // JSON object, so profiling has its own try and cannot stop the dispatch
                        // below. Only string arguments of at most 30 characters are recorded; a
                        // 31-character string or a number is recorded as an empty string.
                        Object arg = methodCall.argument("a");
                        String bridgeArg = "";
                        if (arg instanceof String) {
                            String argStr = String.valueOf(arg);
                            if (argStr.length() <= 30) bridgeArg = argStr;
                        }
                        PsProfilerBridge.recordBridgeCall("DartNative", method, bridgeArg);
                    } catch (Exception ignored) {}

                    // storeInitDone, showVideo, audioAds, mediation, showOfferwall, startPurchase,
                    // jailbreak and PSXpromoAds send no reply to Dart, so a Dart caller awaiting
                    // invokeMethod gets no value from them; every other case replies.
                    switch (method) {
                        case "getBatteryLevel": {
                            int batteryLevel = PSUtil.getBatteryLevel();
                            // A reading of -1 is treated as no reading and reaches Dart as an
                            // error with code UNAVAILABLE.
                            if (batteryLevel != -1) {
                                result.success(batteryLevel);
                            } else {
                                result.error("UNAVAILABLE", "Battery level not available.", null);
                            }
                            break;
                        }

                        case "storeInitDone":
                            GameSpecific.storeInitDone();
                            break;

                        case "initializeCustomView":
                            // Hide banner for custom views
                            FlutterBridge.setShouldShowBanner(false);
                            // The empty param string launches the view activity by reflection, and
                            // FlutterViewActivity skips empty params, so no message reaches Dart.
                            // The banner flag cleared just above is the one its onCreate checks.
                            sendData("", true); // Start Flutter
                            result.success(null);

                            break;

                        case "showVideo":
                            GameSpecific.showVideo();
                            break;

                        case "safeMode":
                            Util.sendJSCallBack("safeModeHandlerObj.safeModeTicketCreationResponse", "");
                            result.success(true);
                            break;

                        // Each of these names hands the whole MethodCall to PSMiniGames, which
                        // reads its own arguments; its return value goes back to Dart unchanged.
                        case "Trivia":
                        case "WordHunt":
                        case "WordSearch":
                        case "LetterHunt":
                        case "SpellBinder":
                        case "Boggle":
                        case "LetterRush":
                        case "PSContent":
                            result.success(PSMiniGames.handleDartCall(methodCall));
                            break;

                        case "MinigamesArcade":
                            result.success(GameSpecific.handleDartCall(methodCall));
                            break;

                        // Listing these names here keeps them out of the default branch, so they
                        // are neither passed to PSPNFlutterBridge nor answered with
                        // notImplemented.
                        case "audioAds":
                        case "mediation":
                            break;

                        case "getCurrentMediationConsentStatus":
                            result.success(AdsManager.getCurrentMediationConsentStatus());
                            break;

                        case "updateConsentFromDart":
                            // Boolean.TRUE.equals turns a missing or non-boolean optedOut into
                            // false instead of failing on unboxing.
                            result.success(AdsManager.updateConsentFromDart(
                                    Boolean.TRUE.equals(methodCall.argument("optedOut")),
                                    (String) methodCall.argument("optReason")));
                            break;

                        case "riverRace":
                            result.success(RiverRace.handleDartCall(methodCall));
                            break;

                        case "psutil": {
                            String returnJSON = PSUtil.handleDartCall(methodCall);
                            StringBuilder psUtilMessage = new StringBuilder();
                            psUtilMessage.append("Handling dart call for psutil:");
                            psUtilMessage.append(returnJSON);
                            result.success(returnJSON);
                            break;
                        }

                        case "experiment": {
                            String variant = Experiment.getChosenVariant(((String) methodCall.argument("name")));
                            StringBuilder experimentMessage = new StringBuilder();
                            experimentMessage.append("Handling dart call for experiment variant:");
                            experimentMessage.append(variant);
                            result.success(variant);
                            break;
                        }

                        case "showNativeToast":
                            PSUtil.showMessage((String) methodCall.argument("msg"));
                            result.success(null);
                            break;

                        case "showOfferwall": {
                            String src = (String) methodCall.argument("src");
                            String trackSpecies = (String) methodCall.argument("trackSpecies");

                            // The counter action is view when the offerwall opens and not_ready
                            // otherwise, with src and trackSpecies from Dart and a count of 1.
                            if (Ads.hasTapjoyOfferWall()) {
                                Ads.showTapjoyOfferWall();
                                Track.trackCounterNative("ad_tracking", "offerwall", "view", src, "", "", trackSpecies, "1", "");
                            } else {
                                PSUtil.showMessage("Offerwall not ready");
                                Track.trackCounterNative("ad_tracking", "offerwall", "not_ready", src, "", "", trackSpecies, "1", "");
                            }
                            break;
                        }


                        case "updateNameEmail": {
                            String name = (String) methodCall.argument("name");
                            String email = (String) methodCall.argument("email");
                            // Each profile update replies 1 on success, or an error with code
                            // Exception and the thrown message; the age range, country and privacy
                            // cases below repeat this pattern.
                            try {
                                User.get().updateNameEmail(name, email);
                                result.success(1);
                            } catch (Exception ex) {
                                result.error("Exception", ex.getMessage(), null);
                            }
                            break;
                        }

                        case "updateAgeRange": {
                            String ageMin = (String) methodCall.argument("cmin");
                            String ageMax = (String) methodCall.argument("cmax");
                            try {
                                User.get().updateAgeRange(ageMin, ageMax);
                                result.success(1);

                            } catch (Exception ex) {
                                result.error("Exception", ex.getMessage(), null);
                            }
                            break;
                        }

                        case "updateChosenCountry": {
                            String chosenCountryCode = (String) methodCall.argument("cc");
                            try {
                                User.get().updateChosenCountry(chosenCountryCode);
                                result.success(1);
                            } catch (Exception ex) {
                                result.error("Exception", ex.getMessage(), null);
                            }
                            break;
                        }


                        case "acceptPrivacyPolicy":
                            try {
                                User.get().acceptPrivacyPolicy();
                                result.success(1);
                            } catch (Exception ex) {
                                result.error("Exception", ex.getMessage(), null);
                            }
                            break;

                        case "data_privacy":
                            try {
                                // A call with no arguments makes toString throw, and that is
                                // caught and returned as an error.
                                PSPrivacy.sendDataPrivacyStatesToGame(methodCall.arguments.toString());
                                result.success(1);
                            } catch (Exception ex) {
                                result.error("Exception", ex.getMessage(), null);
                            }
                            break;

                        case "contacts":
                            result.success(PSContacts.handleDartCall(methodCall));
                            break;

                        case "dailyCelebration":
                            result.success(DailyCelebration.handleDartCall(methodCall));
                            break;


                        // The raw Dart stack goes to sendReport as it is. Then a Java exception
                        // carrying the Dart error text is logged with a single frame parsed from
                        // the top stack line.
                        case "logFlutterException": {
                            String err = (String) methodCall.argument("e");
                            String stackStr = (String) methodCall.argument("s");
                            Analytics.sendReport(stackStr);
                            Exception fe = new Exception(err);
                            try {
                                if (stackStr.length() > 0) {
                                    String frame = stackStr.split("\n")[0];
                                    frame = frame.replace("#0", "");
                                    frame = frame.replace(" ", "");
                                    String[] groups = frame.split("[\\(\\)\\:]+");
                                    if (groups.length >= 4) {
                                        String[] fileNameClassGroups = groups[0].split("\\.");
                                        if (fileNameClassGroups.length >= 2) {
                                            StackTraceElement trace = new StackTraceElement(fileNameClassGroups[0], fileNameClassGroups[1], groups[2], Integer.parseInt(groups[3]));
                                            StackTraceElement[] tarr = {trace};
                                            fe.setStackTrace(tarr);
                                        }
                                    }
                                }
                            } catch (Exception rex) {
                            }
                            Analytics.logException(fe);
                            result.success(1);
                            break;
                        }

                        // Replies true even when the consent screen call throws; in that case the
                        // exception is only logged.
                        case "showSecondLayer":
                            try {
                                ComplianceBridge.showCMPSecondLayer();
                            } catch (Exception ex) {
                                Analytics.logException(ex);
                            }
                            result.success(true);
                            break;


                        case "sendTrackingFlutter": {
                            String k = (String) methodCall.argument("k");
                            String p = (String) methodCall.argument("p");
                            String c = (String) methodCall.argument("c");
                            String o = (String) methodCall.argument("o");
                            String f = (String) methodCall.argument("f");
                            String g = (String) methodCall.argument("g");
                            String s = (String) methodCall.argument("s");
                            String co = (String) methodCall.argument("co");
                            String app = (String) methodCall.argument("app");

                            // s and app become empty strings when null, and co becomes "1" when
                            // null or empty; k, p, c, o, f and g are passed through unchanged,
                            // even when null.
                            if (s == null) {
                                s = "";
                            }
                            if (app == null) {
                                app = "";
                            }
                            if (co == null || co.equals("")) {
                                co = "1";
                            }

                            try {
                                Track.trackCounter(k, p, c, o, f, g, s, co, app);
                                result.success(1);
                            } catch (Exception ex) {
                                result.error("Exception", ex.getMessage(), null);
                            }
                            break;
                        }

                        case "startPurchase": {
                            // The Dart argument name carries the portal and type carries the shop
                            // id.
                            String portal = (String) methodCall.argument("name");
                            String shopId = (String) methodCall.argument("type");
                            String puzzle = (String) methodCall.argument("puzzle");
                            Payments.startPurchase(portal, shopId, puzzle);
                            break;
                        }

                        case "jailbreak":
                            // A null jailbroken argument passes the cast as null, while a
                            // non-boolean value throws ClassCastException.
                            Util.sendJailBreakStatus((Boolean) methodCall.argument("jailbroken"));
                            break;

                        case "PSXpromoAds":
                            PsXpromoAdsManager.handleDartCall(methodCall);
                            break;

                        default:
                            // Fall back to the PSPN bridge
                            if (!PSPNFlutterBridge.handleDartCall(methodCall, result)) {
                                // Dart gets notImplemented only when the PSPN bridge reports that
                                // it did not handle the call.
                                result.notImplemented();
                            }
                    }
                }
        );

        // Add initial booted parameters
        JSONObject bootedParams = new JSONObject();
        // User values are turned into strings by concatenation, so a null becomes the text "null"
        // instead of a missing key; ge is put as returned. If User.get, Game.get or a getter
        // throws, the keys added so far are still queued.
        try {
            User user = User.get();
            Game game = Game.get();

            bootedParams.put("route", "config");
            bootedParams.put("g", "31");
            bootedParams.put("c", "0");

            bootedParams.put("pi", "" + user.getPsId());
            bootedParams.put("email", "" + user.getEmail());
            bootedParams.put("createdAt", "" + user.getCreated());
            bootedParams.put("tr", "" + user.getTrackingRefId());
            bootedParams.put("gi", "" + user.getGameUserInfoHash());

            bootedParams.put("ge", game.getGameEnv());
            bootedParams.put("bv", "" + PSUtil.getVersionCode());
            bootedParams.put("di", "" + PSUtil.getDeviceId());
        } catch (Exception e) {
        }

        // The second argument, false, marks this item as a message to post, not an activity
        // launch.
        channelQueue.addToQueue(bootedParams.toString(), false, true);

        // Also start the message queue
        channelQueue.processQueue(this);
    }


    /**
     * isActivity decides whether a queued item launches the activity or is posted as a message.
     */
    @Override
    public void process(FlutterChannelCriticalQueue.CriticalInfo criticalInfo) {
        sendData(criticalInfo.params, criticalInfo.isActivity);
    }

    /**
     * When startFlutter is true, the string is not posted here but handed to the activity launch,
     * and the activity posts it in configureFlutterEngine if it is non-empty. Otherwise the send
     * is moved to the UI thread, because Flutter channels must be used from the platform thread.
     */
    public void sendData(String jsonParams, boolean startFlutter) {
        if (startFlutter == true) {
            invokeActivityStart(jsonParams);
        } else {
            activity.runOnUiThread(() -> {
                messageChannel.send(jsonParams);
            });
        }
    }


}
