/*
 * Routes Flutter method-channel calls from Dart to native PSPN helpers by method name, reading
 * named arguments off the call and answering on the reply. Each case it handles answers the reply
 * once, with null or a value, and returns true. An unknown name returns false and leaves the reply
 * untouched, so the caller can try another handler. The xPromoDTIS case hands both the call and
 * the reply to XPromoIgniteHandler, which then owns the answer.
 */
package in.mellavo.common.flutter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import in.mellavo.GameSpecific;
import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;
import in.mellavo.pspn.XPromoIgniteHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Houses Dart→Java (Flutter bridge) method dispatch for PSPN calls.
 */
public class PSPNFlutterBridge {

    /**
     * Dispatch a Dart→Java call.
     *
     * @return true if the method was handled here; false if the caller should
     *         handle it elsewhere.
     */
    public static boolean handleDartCall(MethodCall call,
                                         MethodChannel.Result reply) {
        switch (call.method) {
            case "launchUrl":
                // The call is answered with null as soon as the helper returns, so Dart gets no
                // result from the URL launch itself.
                PSUtil.openUrl((String) call.argument("url"));
                reply.success(null);
                return true;

            case "launchAnotherApp":
                PSUtil.launchAnotherGame((String) call.argument("bundleId"));
                reply.success(null);
                return true;

            case "updateQuestNotifs":
                PSPNGameSpecific.saveNotifData((Integer) call.argument("dailyQuestUnlockTime"),
                                         (Boolean) call.argument("shouldShowDailyQuestNotif"),
                                         (Boolean) call.argument("isDailyQuestCompleted"));
                reply.success(null);
                return true;

            // No reply.success here: the reply is passed on, and XPromoIgniteHandler must answer
            // it.
            case "xPromoDTIS":
                XPromoIgniteHandler.handleDartCall(call, reply);
                return true;

           case "shareDataBetweenGames": {
                String allGames = (String) call.argument("allGamesData");
                String crossGame = (String) call.argument("crossGameProgress");
                PSPNGameSpecific.shareDataBetweenGames(allGames, crossGame);
                reply.success(null);
                return true;
            }

            case "gettingSharedData": {
                String localBundleIds = (String) call.argument("androidBundleIds");
                String localGameIds = (String) call.argument("androidGameIds");
                PSPNGameSpecific.gettingSharedData(localBundleIds, localGameIds);
                reply.success(null);
                return true;
            }

            case "areAnyOfTheAppsAvailable": {
                String listOfApps = (String) call.argument("listOfApps");
                // Whatever areAnyOfTheAppsAvailable returns goes back to Dart as the call's
                // result.
                reply.success(PSPNGameSpecific.areAnyOfTheAppsAvailable(listOfApps));
                return true;
            }

            case "onPspnModuleInteracted": {
                String method = (String) call.argument("method");
                String args = (String) call.argument("args");
                GameSpecific.sendCallBack(method, args);
                reply.success(null);
                return true;
            }

            case "getInstalledApps": {
                // The limit of -1 keeps trailing empty fields, so "a,,b" gives ["a","","b"] and
                // "a," gives ["a",""]. The two lists stay position-aligned with the Dart side.
                String[] bids = ((String) call.argument("bundleIds")).split(",", -1);
                String[] gids = ((String) call.argument("gameIds")).split(",", -1);
                List<String> ret = new ArrayList<>();
                // Index i of bundleIds pairs with index i of gameIds. For example, bundleIds "x,y"
                // and gameIds "1,2" with only y installed return ["2"].
                for (int i = 0; i < bids.length; i++) {
                    if (PSUtil.isAppInstalled(bids[i])) {
                        ret.add(gids[i]);
                    }
                }
                reply.success(ret);
                return true;
            }

            // Returning false without answering lets the caller reply, or pass the call on.
            default:
                return false;
        }
    }
}
