/*
 * Connects the Tapjoy SDK, keeps one loaded offerwall placement, and forwards its events and
 * currency balance to the game and analytics. setActivity must run before initializeTapjoy or
 * loadTapjoyContent, because both read the stored activity. A successful connect loads the
 * "offerwall" content and triggers a cash check. showTapjoyOfferWall then shows that content only
 * once it reports ready. All state is static, so one activity and one offerwall are shared by
 * every caller.
 */
package in.mellavo.common;

import android.app.Activity;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;

import java.util.Hashtable;
import java.util.Set;

public class Ads {
    private static Activity activity;
    private static TapjoyContent offerwall;
    public static String screen = "";

    public static void checkAndAddUserTagsForTapjoyOfferwall(String userStatusTag) {
        try {
            Set<String> userTags = Tapjoy.getUserTags();
            // When the tag is already present nothing changes; otherwise every existing tag is
            // cleared so the given tag becomes the only one.
            if (!userTags.contains(userStatusTag)) {
                Tapjoy.clearUserTags();
                Tapjoy.addUserTag(userStatusTag);
                StringBuilder sb = new StringBuilder();
                sb.append("tapjoy user tags: clearing and setting tag: ");
                sb.append(userStatusTag);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static boolean hasTapjoyOfferWall() {
        TapjoyContent tapjoyContent = offerwall;
        // Stays false until a connect succeeds and loadTapjoyContent has stored content that
        // reports ready.
        return tapjoyContent != null && tapjoyContent.isContentReady();
    }

    public static void initializeTapjoy() {
        try {
            Hashtable connectFlags = new Hashtable();
            connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
            Tapjoy.setDebugEnabled(false);
            // If setActivity has not been called, this throws, and the catch below logs it instead
            // of connecting.
            Tapjoy.activateInstallReferrerClient(activity.getApplicationContext());
            Tapjoy.connect(activity.getApplicationContext(), Constants.TAPJOY_KEY, connectFlags, new TJConnectListener() {
                public void onConnectSuccess() {
                    Ads.loadTapjoyContent();
                    TapjoyContent.checkTapjoyCash();
                }

                public void onConnectFailure() {
                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void loadTapjoyContent() {
        TapjoyContent tapjoyContent = TapjoyContent.get(activity, "offerwall");
        offerwall = tapjoyContent;
    }

    public static void setActivity(Activity activity) {
        Ads.activity = activity;
    }

    public static void showTapjoyOfferWall() {
        if (hasTapjoyOfferWall()) {
            offerwall.showContent();
            Analytics.offerwallEventFor("view", "Tapjoy");
        }
    }

    public static void updateTapjoyCash(int amount) {
        GameSpecific.sendCallBack("adsObj.updateTapjoyCash", amount + "");
    }
}
