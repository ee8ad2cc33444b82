package in.mellavo.common.flutter;

import android.app.Activity;

import in.mellavo.CruxGameSpecific;
import in.mellavo.crux.psProfiler.PsProfilerBridge;

import org.json.JSONObject;

/**
 * Owns the main Flutter engine and sends the game's JSON to Dart through it: as a message on the
 * message channel, or, with startFlutter, as the params of a new FlutterViewActivity. Until init
 * has built the engine, messages sent with atInit are queued (critical ones first) and the others
 * are dropped.
 */
public class FlutterBridge {
    private static Activity activity;
    private static FlutterEngineProvider engineProvider;
    private static FlutterEngineOperator mainEngineOperator;
    private static final FlutterChannelCriticalQueue channelQueue = new FlutterChannelCriticalQueue();

    private static boolean shouldShowBanner = true;
    private static boolean flutterBannerPositionTop = false;

    /**
     * Builds the main engine and its channels on the game activity, which also drains what was
     * queued, and hands the engine provider to the popup bridge. A second call for the same
     * activity does nothing.
     */
    public static void init(Activity a) {
        if (mainEngineOperator != null && activity == a) {
            return;
        }
        activity = a;
        engineProvider = new FlutterEngineProvider(a);
        mainEngineOperator = new FlutterEngineOperator(a,
                engineProvider.getEngineInfo(FlutterEngineProvider.MAIN_ENGINE),
                channelQueue, FlutterViewActivity.class);
        FlutterPopupBridge.init(a, engineProvider);
    }

    public static void sendDataToFlutterModule(String jsonParams, boolean startFlutter) {
        sendDataToFlutterModule(jsonParams, startFlutter, false, false);
    }

    public static void sendDataToFlutterModule(String jsonParams, boolean startFlutter, boolean atInit) {
        sendDataToFlutterModule(jsonParams, startFlutter, atInit, false);
    }

    public static void sendDataToFlutterModule(String jsonParams, boolean startFlutter, boolean atInit,
                                               boolean critical) {
        recordNativeDartCall(jsonParams);
        if (mainEngineOperator == null) {
            if (atInit) {
                channelQueue.addToQueue(jsonParams, startFlutter, critical);
            }
            return;
        }
        mainEngineOperator.sendData(jsonParams, startFlutter);
    }

    /**
     * Tells Dart of a lifecycle change of the game side: {"route": route, "action": state}.
     */
    public static void sendStateToFlutterModule(String route, String state) {
        JSONObject info = new JSONObject();
        try {
            info.put("route", route);
            info.put("action", state);
        } catch (Exception e) {
            return;
        }
        sendDataToFlutterModule(info.toString(), false);
    }

    public static boolean getShouldShowBanner() {
        return shouldShowBanner;
    }

    public static void setShouldShowBanner(boolean show) {
        shouldShowBanner = show;
    }

    /** Where the banner of a Flutter screen goes, kept for the screen that shows one. */
    public static void setFlutterBannerPositionTop(boolean isAtTop) {
        flutterBannerPositionTop = isAtTop;
    }

    // Native→Dart calls are profiled by route and action, as JS and Dart calls are.
    private static void recordNativeDartCall(String jsonParams) {
        JSONObject params = null;
        try {
            params = new JSONObject(jsonParams);
        } catch (Exception ignored) {
        }
        PsProfilerBridge.recordBridgeCall(CruxGameSpecific.NATIVE_DART,
                params == null ? "flutter" : params.optString("route"),
                params == null ? "" : params.optString("action"));
    }
}
