package in.mellavo.common;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

/**
 * Cross-promotion video ads, which the Flutter module loads and plays on the "PSXpromoAds" route.
 * Dart's events come back through handleDartCall, by their "a" argument, to the requester. The
 * requester (AdsPspnManager, with its ad request) is out of the build, so none is set here and
 * the events are dropped.
 */
public class PsXpromoAdsManager {
    private static PsXpromoAdsInterface requester;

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
