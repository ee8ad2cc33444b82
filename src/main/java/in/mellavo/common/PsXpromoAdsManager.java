package in.mellavo.common;

import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import org.json.JSONObject;

/**
 * Cross-promotion video ads, which the Flutter module loads and plays on the "PSXpromoAds" route.
 * adRequest and showAd go to Dart; Dart's events come back through handleDartCall, by their "a"
 * argument, to the requester.
 */
public class PsXpromoAdsManager {
    private static final String ROUTE = "PSXpromoAds";
    private static PsXpromoAdsInterface requester;

    public static void adRequest(PsXpromoAdsInterface ads) {
        requester = ads;
        JSONObject request = new JSONObject();
        try {
            request.put("route", ROUTE);
            request.put("action", "adRequest");
            request.put("gameId", ads.getGameId());
            request.put("clientId", ads.getClientId());
            request.put("adId", ads.getAdId());
            request.put("env", ads.getEnvironment());
            request.put("lat", ads.isLat());
            request.put("tablet", ads.isTablet());
            request.put("allowInstalledApps", ads.allowInstalledApps());
            request.put("allowToasters", ads.allowToasters());
        } catch (Exception e) {
            Analytics.logException(e);
            return;
        }
        FlutterBridge.sendDataToFlutterModule(request.toString(), false);
    }

    /** The ad plays on a Flutter screen. */
    public static void showAd() {
        JSONObject show = new JSONObject();
        try {
            show.put("route", ROUTE);
            show.put("action", "showAd");
        } catch (Exception e) {
            Analytics.logException(e);
            return;
        }
        FlutterBridge.sendDataToFlutterModule(show.toString(), true);
    }

    public static void handleDartCall(MethodCall call) {
        PsXpromoAdsInterface ads = requester;
        String action = (String) call.argument("a");
        if (ads == null || action == null) {
            return;
        }
        String placement = (String) call.argument("placement");
        switch (action) {
            case "initSuccess":
                ads.onInitSuccess();
                break;
            case "initFailed":
                ads.onInitFailed((String) call.argument("message"));
                break;
            case "adRequested":
                ads.onAdRequested(params(call));
                break;
            case "adLoaded":
                ads.onAdLoaded(params(call));
                break;
            case "adLoadFailed":
                ads.onAdLoadFailed(params(call));
                break;
            case "adDisplayed":
                ads.onAdDisplayed(placement);
                break;
            case "adDisplayFailed":
                ads.onAdDisplayFailed(placement);
                break;
            case "adClicked":
                ads.onAdClicked((String) call.argument("provider"), placement);
                break;
            case "adClose":
                ads.onAdClose(placement);
                break;
            case "rewardGranted":
                ads.onRewardGranted(placement);
                break;
            default:
                break;
        }
    }

    // Dart sends the event's params as a list of strings.
    private static String[] params(MethodCall call) {
        List<?> list = call.argument("params");
        String[] params = new String[list == null ? 0 : list.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = String.valueOf(list.get(i));
        }
        return params;
    }
}
