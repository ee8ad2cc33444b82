/*
 * Connects the game's script layer to the AdmonMediation ad singleton. Static entry points take
 * game calls for consent, session info, screen and action events and show or hide requests, and
 * forward them to AdmonMediation.Companion.getInstance(). Static fields cache session values that
 * the admonConfig instance hands back whenever the mediation queries it. The instance methods are
 * listener callbacks invoked by the mediation: the active ones turn events into JSON payloads for
 * named script functions via Util.sendJSCallBack, and many are empty. Initialization is gated:
 * init does nothing until updateSessionInfo has run and, for CMP-variant users, until grantConsent
 * or revokeConsent has set consentChecked.
 */
package in.mellavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import androidx.annotation.NonNull;

import in.mellavo.admon.AdmonConfig;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.AdsSdkConstants;
import in.mellavo.admon.audio.audioMobAds.AudioMobGamePosition;
import in.mellavo.admon.audioMediation.audio.model.AudioMobUiConfig;
import in.mellavo.admon.callbacks.AudioMediationListeners;
import in.mellavo.admon.callbacks.FeatureListeners;
import in.mellavo.admon.callbacks.MediationListeners;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all three listener interfaces, so init can register a single instance for every
 * callback role. Its admonConfig field serves the mediation's configuration queries from the
 * shared static state.
 */
public class AdsManager implements MediationListeners, FeatureListeners, AudioMediationListeners {

    /**
     * Session values below are written by updateSessionInfo (videoLimit also by updateVideoLimit)
     * and returned by admonConfig. They are static, so the static entry points and the config
     * instance share one copy.
     */
    static double totalIAPAmount;
    static int videoLimit;
    static int walletBalance;
    /**
     * -1 marks a timestamp that has not been received yet. updateSessionInfo replaces a received
     * install timestamp of zero or less with the current time.
     */
    static long installTimestamp = -1;
    static long purchaseTimestamp = -1;
    /**
     * Last currScreen value seen by onScreenChange. onAdRevenuePaid appends it to the ad group
     * name, so it stays "" until the first screen change that carries that key.
     */
    static String screen = "";
    static String syncId = "";
    static String trackingId = "";
    static String userHashParams = "";
    /**
     * Set only at the end of a successful init. Until then, grantConsent and revokeConsent also
     * store hasConsent and retry initialization, and onUserInteraction sends nothing.
     */
    static boolean isInitialized;
    static boolean isInorganicItRuntimesActive;
    static boolean isNoAdsBuyer;
    /**
     * Written and read only through its static accessors. No callback in this class changes it.
     */
    static boolean isRewardedVideoAdRunning;
    static boolean isSubscriber;
    /**
     * hasConsent is what admonConfig.hasConsent() reports. consentChecked becomes true on the
     * first grant or revoke and unblocks init for CMP-variant users.
     */
    static boolean hasConsent;
    static boolean consentChecked;
    /**
     * Becomes true after the first updateSessionInfo call, even one that failed to parse. init
     * returns early until then.
     */
    static boolean sessionInfoUpdated;

    /**
     * @return boolean true if interstitial ad should be shown, false otherwise
     */
    public static boolean canShowInterstitialAd() {
        return AdmonMediation.Companion.getInstance().getFeatureController().getItAdsPersonalisation().canShowInterstitialAd();
    }

    public static void disableAppMinimizeTracking() {
    }

    /**
     * Check whether the consent is already given to the mediation or not
     *
     * @return boolean true if user has already given the consent, false otherwise
     */
    public static boolean getCurrentMediationConsentStatus() {
        return AdmonMediation.Companion.getInstance().getMediation().getConsentStatus();
    }

    public static boolean getIsRewardedVideoAdRunning() {
        return isRewardedVideoAdRunning;
    }

    /**
     * Grant consent to the mediation
     */
    public static void grantConsent() {
        // The mediation is told first. consentChecked is then set so init's CMP gate passes.
        // Before initialization the choice is also stored in hasConsent for the config and
        // initialization is retried. After initialization only the mediation is updated.
        AdmonMediation.Companion.getInstance().getMediation().grantConsent();
        consentChecked = true;
        if (!isInitialized) {
            hasConsent = true;
            initAds();
        }
    }

    /**
     * Hides banner ad
     *
     * @return boolean result reported by the mediation
     */
    public static boolean hideBanner() {
        return AdmonMediation.Companion.getInstance().getMediation().hideBanner();
    }

    /**
     * Invokes initialization flow
     */
    public static void initAds() {
        // Called after every consent change and session info update, so initialization is retried
        // each time one of init's preconditions may have become true.
        PSUtil.initAds();
    }

    /**
     * Any exception from the Game lookup is logged and treated as "not a CMP variant". init then
     * does not wait for a consent decision.
     */
    private static boolean isCmpVariantUser() {
        try {
            return Game.get().getIsCmpVariantAndCmpNeeded();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Check if interstitial ad is available to show
     *
     * @return boolean true if ad is available, false otherwise
     */
    public static boolean isInterstitialAvailable(boolean isForcedCall) {
        // isForcedCall is passed through unchanged. Its meaning is decided by the mediation.
        return AdmonMediation.Companion.getInstance().getMediation().isInterstitialAvailable(isForcedCall);
    }

    /**
     * Check if RV ad is available to show
     *
     * @return boolean true if ad is available, false otherwise
     */
    public static boolean isRewardedVideoAvailable(boolean isForcedCall) {
        return AdmonMediation.Companion.getInstance().getMediation().isRewardedVideoAvailable(isForcedCall);
    }

    public static void onAction(String actionInfo) {
        Log.v("Admon", "Admon: Game: onAction " + actionInfo);
        AdmonMediation.Companion.getInstance().onAction(actionInfo);
    }

    /**
     * The raw screen JSON is forwarded through the same onAction channel used for actions, and
     * only afterwards parsed for caching.
     */
    public static void onScreenChange(String screenInfo) {
        Log.v("Admon", "Admon: Game: onScreenChange " + screenInfo);
        AdmonMediation.Companion.getInstance().onAction(screenInfo);
        try {
            // For example, {"currScreen":"puzzle"} sets screen to "puzzle". Bad JSON or a missing
            // key leaves the previous value, and the forward above has already happened.
            JSONObject screenJson = new JSONObject(screenInfo);
            if (screenJson.has("currScreen")) {
                screen = screenJson.getString("currScreen");
            }
        } catch (Exception e) {
            Log.e("TripCross", "Admon: Game: Error in setting game screen");
        }
    }

    public static void onUserInteraction() {
        // Returns before init has finished, so no interaction events are sent before initialize
        // runs.
        if (!isInitialized) return;
        try {
            // Produces the payload {"action":"onUserInteraction"} for the generic onAction entry
            // point.
            JSONObject actionJsonObj = new JSONObject();
            actionJsonObj.put("action", "onUserInteraction");
            AdmonMediation.Companion.getInstance().onAction(actionJsonObj.toString());
        } catch (Exception e) {
            Log.e("TripCross", "Admon: Game: Error in setting user interaction");
        }
    }

    /**
     * Revoke consent from the mediation
     */
    public static void revokeConsent() {
        // Mirrors grantConsent, except that before initialization the stored value is false.
        AdmonMediation.Companion.getInstance().getMediation().revokeConsent();
        consentChecked = true;
        if (!isInitialized) {
            hasConsent = false;
            initAds();
        }
    }

    /**
     * The parameter hides the static screen field. It goes straight to the mediation and does not
     * change the cached screen.
     */
    public static void setAppOpenPauseScreen(String screen) {
        AdmonMediation.Companion.getInstance().getMediation().setScreenAfterAppPause(screen);
    }

    public static void setIsAudioAdCanceledByUser() {
        AdmonMediation.Companion.getInstance().getAudioMediation().setIsAudioAdCanceledByUser();
    }

    public static void setIsRewardedVideoAdRunning(boolean isRewardedVideoAdRunning) {
        AdsManager.isRewardedVideoAdRunning = isRewardedVideoAdRunning;
    }

    public static void setNewBannerPosition(boolean normal) {
        // Only logs the request. No banner is moved here.
        Log.v("Admon", "Admon: setNewBannerPosition: " + normal);
    }

    public static void setPuzzleClearThresholdStatus(boolean status) {
        AdmonMediation.Companion.getInstance().setPuzzleClearThresholdStatus(status);
    }

    /**
     * Shows banner ad
     *
     * @return boolean result reported by the mediation
     */
    public static boolean showBanner() {
        return AdmonMediation.Companion.getInstance().getMediation().showBanner();
    }

    /**
     * Show interstitial ad
     *
     * @param isMainPuzzle - true if it is main puzzle call, false otherwise
     */
    public static boolean showInterstitial(boolean isMainPuzzle) {
        // The main-puzzle flag is stored on the application data before the show call, so it is
        // already set when the interstitial is requested.
        AdmonMediation.Companion.getInstance().getApplicationData().setItViewCallFromMainPuzzle(isMainPuzzle);
        return AdmonMediation.Companion.getInstance().getMediation().showInterstitial();
    }

    public static void showMediationDebugger() {
        AdmonMediation.Companion.getInstance().getMediation().showMediationDebugger();
    }

    public static boolean showRewardedVideo(String featureData) {
        Log.v("Admon", "Admon: Game: showRewardedVideo - data: " + featureData);
        // A null payload is replaced by "", so the mediation always receives a non-null string.
        return AdmonMediation.Companion.getInstance().getMediation().showRewardedVideo(featureData != null ? featureData : "");
    }

    /**
     * a testing popup with testing options for mediation
     */
    public static void showTestingPopup(String data) {
        // The dialog is built and shown inside runOnUiThread, because Android views may only be
        // touched on the main thread and this method can be called from any thread.
        PSUtil.getActivity().runOnUiThread(() -> {
            AlertDialog.Builder adb = new AlertDialog.Builder(PSUtil.getActivity());
            adb.setTitle("Mediation Testing");
            CharSequence[] optionList = {"Show Debugger", "Show IT", "Show RV", "Show Banners"};

            adb.setItems(optionList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {

                    // position is the index into optionList, so the case order must match the
                    // array order. Reordering either one changes which action runs. Case 2 uses
                    // the no-argument showRewardedVideo, not the feature-data overload.
                    switch (position) {
                        case 0:
                            AdmonMediation.Companion.getInstance().getMediation().showMediationDebugger();
                            break;
                        case 1:
                            AdmonMediation.Companion.getInstance().getMediation().showInterstitial();
                            break;
                        case 2:
                            AdmonMediation.Companion.getInstance().getMediation().showRewardedVideo();
                            break;
                        case 3:
                            AdmonMediation.Companion.getInstance().getMediation().showBanner();
                            break;
                        default:
                            break;
                    }
                }
            });
            AlertDialog ad = adb.create();
            ad.show();
        });
    }

    public static void updateRuntimes() {
    }

    /**
     * privacy_mode_enabled true revokes consent and false grants it. The mediation is updated
     * before the game is told the user's choice, and the method always returns true.
     */
    public static boolean updateConsentFromDart(boolean privacy_mode_enabled, String source) {
        if (privacy_mode_enabled) {
            revokeConsent();
        } else {
            grantConsent();
        }

        GameSpecific.updateUserChosenConsentStatusToGame(privacy_mode_enabled, source);
        return true;
    }

    /**
     * Every key is optional, and a missing key keeps its previous value. For example,
     * {"videoLimit":3,"isSubscriber":true} changes only those two fields. A parse or type error
     * stops at that key; keys applied before it stay applied.
     */
    public static void updateSessionInfo(String sessionInfo) {
        Log.v("Admon", "Admon: updateSessionInfo " + sessionInfo);
        try {
            JSONObject sessionInfoJson = new JSONObject(sessionInfo);
            if (sessionInfoJson.has("hasConsent"))
                hasConsent = sessionInfoJson.getBoolean("hasConsent");
            if (sessionInfoJson.has("installTimestamp")) {
                installTimestamp = sessionInfoJson.getLong("installTimestamp");
                // An install timestamp of 0 or below counts as unknown and becomes the current
                // timestamp. For example, 0 becomes PSUtil.getCurrentTimestamp().
                if (installTimestamp <= 0) {
                    installTimestamp = PSUtil.getCurrentTimestamp();
                }
            }
            if (sessionInfoJson.has("purchaseTimestamp"))
                purchaseTimestamp = sessionInfoJson.getLong("purchaseTimestamp");
            if (sessionInfoJson.has("syncId"))
                syncId = sessionInfoJson.getString("syncId");
            if (sessionInfoJson.has("trackingId"))
                trackingId = sessionInfoJson.getString("trackingId");
            if (sessionInfoJson.has("userHashParams"))
                userHashParams = sessionInfoJson.getString("userHashParams");
            if (sessionInfoJson.has("videoLimit"))
                videoLimit = sessionInfoJson.getInt("videoLimit");
            if (sessionInfoJson.has("isSubscriber"))
                isSubscriber = sessionInfoJson.getBoolean("isSubscriber");
            if (sessionInfoJson.has("walletBalance")) walletBalance = sessionInfoJson.getInt("walletBalance");
            if (sessionInfoJson.has("totalIAPAmount")) totalIAPAmount = sessionInfoJson.getDouble("totalIAPAmount");
            // The puzzle number is not cached here. It is pushed to the mediation immediately.
            if (sessionInfoJson.has("userPuzzleNum"))
                AdmonMediation.Companion.getInstance().setPuzzleNum(sessionInfoJson.getInt("userPuzzleNum"));
            if (sessionInfoJson.has("noAdsBuyer")) isNoAdsBuyer = sessionInfoJson.getBoolean("noAdsBuyer");
            if (sessionInfoJson.has("inorganicItRuntimesActive"))
                isInorganicItRuntimesActive = sessionInfoJson.getBoolean("inorganicItRuntimesActive");
        } catch (Exception e) {
            Log.v("Admon", "Admon: Game: Exception while updating session info in native " + e.getMessage());
            Analytics.logException(e);
        }
        // These two steps run even after an exception, so malformed session info still unblocks
        // init and triggers a retry.
        sessionInfoUpdated = true;
        initAds();
    }

    public static void updateUserIdentifier(String userIdentifier) {
        AdmonMediation.Companion.getInstance().getMediation().updateUserIdentifier(userIdentifier);
    }

    /**
     * Stores the new limit for admonConfig.getVideoLimit(), then tells the feature controller that
     * surfacing values have arrived.
     */
    public static void updateVideoLimit(int vl) {
        videoLimit = vl;
        Log.v("Admon", "Admon: Game: video limit updated to  " + videoLimit);
        AdmonMediation.Companion.getInstance().getFeatureController().setAdSurfacingValuesReceived();
    }

    /**
     * The configuration handed to initialize. Each getter reads the static fields at the moment it
     * is called rather than a snapshot taken at init, and the feature methods all query
     * FeatureFlags with the same gameId().
     */
    AdmonConfig admonConfig = new AdmonConfig() {
        @Override
        public boolean amazonBuild() {
            return false;
        }

        @Override
        public @NonNull
        String applicationId() {
            return "in.mellavo.wordtour";
        }

        @Override
        public @NonNull
        String countryCode() {
            // A failed country lookup is logged and mapped to "", so the @NonNull contract holds.
            try {
                return PSUtil.getCountry();
            } catch (Exception e) {
                Analytics.logException(e);
            }
            return "";
        }

        @Override
        public boolean dtBuild() {
            return false;
        }

        @Override
        public int dtBuildNumber() {
            return -1;
        }

        @Override
        public boolean featureAdSurfacingBannerEnabled() {
            // Every feature method below follows this pattern: one FeatureFlags.Flag constant
            // checked for this game's id. The result comes from FeatureFlags at call time.
            return FeatureFlags.isEnabled(FeatureFlags.Flag.AD_SURFACING_BANNER, gameId());
        }

        @Override
        public boolean featureAdSurfacingInterstitialEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.AD_SURFACING_INTERSTITIAL, gameId());
        }

        @Override
        public boolean featureAdSurfacingVideoEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.AD_SURFACING_VIDEO, gameId());
        }

        @Override
        public boolean featureAdsOnInactivityEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.ADS_ON_INACTIVITY, gameId());
        }

        @Override
        public boolean featureAppOpenEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.APP_OPEN, gameId());
        }

        @Override
        public boolean featureAudioAdsEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.AUDIO_ADS_MEDIATION, gameId());
        }

        @Override
        public boolean featureCustomAdapterEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.CUSTOM_ADAPTER, gameId());
        }

        @Override
        public boolean featureDTBuildEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.DT_BUILD, gameId());
        }

        @Override
        public boolean featureEarlyCohortEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.EARLY_COHORT, gameId());
        }

        @Override
        public boolean featureForceClose() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.FORCE_CLOSE_ADS, gameId());
        }

        @Override
        public boolean featureITCachingV3Enabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.IT_CACHING_V3, gameId());
        }

        @Override
        public boolean featureItAdsPersonalisationEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.IT_ADS_PERSONALISATION, gameId());
        }

        @Override
        public boolean featureLimitedAdTypesInit() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.LIMITED_AD_TYPES_INIT, gameId());
        }

        @Override
        public boolean featureMemoryTrackingEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.MEMORY_TRACKING, gameId());
        }

        @Override
        public boolean featureMultiMediationEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.MULTI_MEDIATION, gameId());
        }

        @Override
        public boolean featureMultipleBannerCachingEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.MULTIPLE_BANNER_CACHING, gameId());
        }

        @Override
        public boolean featureMysteryBoxEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.MYSTERY_BOX, gameId());
        }

        @Override
        public boolean featureNoAdsPricingEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.NO_ADS_PRICING, gameId());
        }

        @Override
        public boolean featurePostBidEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.POST_BID_ADS, gameId());
        }

        @Override
        public boolean featurePrebidEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.PRE_BID, gameId());
        }

        @Override
        public boolean featurePriceCeilingBannerEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.PRICE_CEILING_BANNER, gameId());
        }

        @Override
        public boolean featureRVAfterReward() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.RV_AFTER_REWARD, gameId());
        }

        @Override
        public boolean featureRVCachingEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.RV_CACHING, gameId());
        }

        @Override
        public boolean featureRVCoolDownPayersEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.RV_COOL_DOWN_PAYERS, gameId());
        }

        @Override
        public boolean featureScreenTransitionAdsEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.SCREEN_TRANSITION, gameId());
        }

        @Override
        public boolean featureSelectiveInitEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.SELECTIVE_INIT, gameId());
        }

        @Override
        public boolean featureSoundTracking() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.ADS_SOUND, gameId());
        }

        @Override
        public boolean featureUIDIntegration() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.UID_INTEGRATION, gameId());
        }

        @Override
        public boolean featureWordMasterWithAdsEnabled() {
            return FeatureFlags.isEnabled(FeatureFlags.Flag.WORD_MASTER_WITH_ADS, gameId());
        }

        @Override
        public int gameId() {
            // The same id is passed to every FeatureFlags lookup in this config.
            return 31;
        }

        @Override
        public String[] getAudioContinueScreens() {
            // Screen names given to the mediation for audio ads. "outro" is a continue screen,
            // while "puzzle" and "main_puzzle" are the trigger screens.
            return new String[]{"outro"};
        }

        @Override
        public @NonNull
        String[] getAudioDiscontinuePopups() {
            return new String[0];
        }

        // Maps a position to one layout and three view ids. AUDIO_UI_CENTER_LEFT picks the left
        // set, AUDIO_UI_BANNER_RIGHT the banner-overlap right set, and any other value the plain
        // right set. A new object is returned on each call. setAudioMobUiConfig uses the same
        // mapping, so the two must be changed together.
        @Override
        public AudioMobUiConfig getAudioMobUIConfig(int position) {
            AudioMobUiConfig audioMobUiConfig = new AudioMobUiConfig();

            if(position == AdsSdkConstants.AUDIO_UI_CENTER_LEFT) {
                audioMobUiConfig.setAudioMobBannerUi(in.mellavo.wordtour.R.layout.audiomob_banner_ui_left);
                audioMobUiConfig.setAdSkip(in.mellavo.wordtour.R.id.ad_skip_left);
                audioMobUiConfig.setAdTimerRectangle(in.mellavo.wordtour.R.id.ad_timer_rectangle_left);
                audioMobUiConfig.setAdRectangle(in.mellavo.wordtour.R.id.ad_rectangle_left);
            }
            else if(position == AdsSdkConstants.AUDIO_UI_BANNER_RIGHT) {
                audioMobUiConfig.setAudioMobBannerUi(in.mellavo.wordtour.R.layout.audiomob_banner_ui_banner_overlap_right);
                audioMobUiConfig.setAdSkip(in.mellavo.wordtour.R.id.ad_skip_banner_overlap_right);
                audioMobUiConfig.setAdTimerRectangle(in.mellavo.wordtour.R.id.ad_timer_rectangle_banner_overlap_right);
                audioMobUiConfig.setAdRectangle(in.mellavo.wordtour.R.id.ad_rectangle_banner_overlap_right);
            }
            else {
                audioMobUiConfig.setAudioMobBannerUi(in.mellavo.wordtour.R.layout.audiomob_banner_ui_right);
                audioMobUiConfig.setAdSkip(in.mellavo.wordtour.R.id.ad_skip_right);
                audioMobUiConfig.setAdTimerRectangle(in.mellavo.wordtour.R.id.ad_timer_rectangle_right);
                audioMobUiConfig.setAdRectangle(in.mellavo.wordtour.R.id.ad_rectangle_right);
            }
            return audioMobUiConfig;
        }

        @Override
        public String[] getAudioTriggerScreens() {
            return new String[]{"puzzle", "main_puzzle"};
        }

        @Override
        public int getExperimentVariant(@NonNull String key) {
            // The chosen variant must be a decimal integer string; for example "2" gives 2. A null
            // or non-numeric value makes Integer.parseInt throw NumberFormatException to the
            // caller.
            return Integer.parseInt(Experiment.getChosenVariant(key));
        }

        @Override
        public boolean getGameStatusToShowAppOpen() {
            return true;
        }

        @Override
        public boolean getIsAnyInorganicItRuntimesActive() {
            return isInorganicItRuntimesActive;
        }

        @Override
        public @NonNull
        String getRuntime(@NonNull String key) {
            // A missing runtime (null) is returned as "", so the caller always gets a string.
            String runtime = PSRuntime.getRawRuntimeString(key);
            return runtime == null ? "" : runtime;
        }

        @Override
        public int getVideoLimit() {
            return videoLimit;
        }

        @Override
        public boolean hasConsent() {
            return hasConsent;
        }

        @Override
        public String installSource() {
            // Falls back to "paid" when the attribution string is empty, has no trackerName, or is
            // not valid JSON. Otherwise the tracker name is lowercased; for example,
            // {"trackerName":"Organic"} gives "organic".
            String adjustUserAttributionStr = PSUtil.getAdjustUserAttribution();
            if (adjustUserAttributionStr.isEmpty()) return "paid"; //default to use paid
            String userInstallSource = "paid"; //defaulting to paid
            try {
                JSONObject trackerInfoJSONObj = new JSONObject(adjustUserAttributionStr);
                if (trackerInfoJSONObj.has("trackerName"))
                    userInstallSource = trackerInfoJSONObj.get("trackerName").toString().toLowerCase();
            } catch (Exception e) {
                Log.v("mediation log", "mediation log: getUserInstallSource: Exception: " + e);
            }
            return userInstallSource;
        }

        @Override
        public long installTimestamp() {
            return installTimestamp;
        }

        @Override
        public boolean isSubscriber() {
            return isSubscriber;
        }

        @Override
        public boolean isUserNoAdsBuyer() {
            return isNoAdsBuyer;
        }

        @Override
        public void logException(@NonNull Exception e) {
            Analytics.logException(e);
        }

        @Override
        public long purchaseTimestamp() {
            return purchaseTimestamp;
        }

        // Uses the same position mapping as getAudioMobUIConfig, but writes the ids into the
        // shared AudioMobGamePosition.INSTANCE instead of returning a new object.
        @Override
        public void setAudioMobUiConfig(int position) {
            if(position == AdsSdkConstants.AUDIO_UI_CENTER_LEFT) {
                AudioMobGamePosition.INSTANCE.setAudioMobBannerUi(in.mellavo.wordtour.R.layout.audiomob_banner_ui_left);
                AudioMobGamePosition.INSTANCE.setAdSkip(in.mellavo.wordtour.R.id.ad_skip_left);
                AudioMobGamePosition.INSTANCE.setAdTimerRectangle(in.mellavo.wordtour.R.id.ad_timer_rectangle_left);
                AudioMobGamePosition.INSTANCE.setAdRectangle(in.mellavo.wordtour.R.id.ad_rectangle_left);
            }
            else if(position == AdsSdkConstants.AUDIO_UI_BANNER_RIGHT) {
                AudioMobGamePosition.INSTANCE.setAudioMobBannerUi(in.mellavo.wordtour.R.layout.audiomob_banner_ui_banner_overlap_right);
                AudioMobGamePosition.INSTANCE.setAdSkip(in.mellavo.wordtour.R.id.ad_skip_banner_overlap_right);
                AudioMobGamePosition.INSTANCE.setAdTimerRectangle(in.mellavo.wordtour.R.id.ad_timer_rectangle_banner_overlap_right);
                AudioMobGamePosition.INSTANCE.setAdRectangle(in.mellavo.wordtour.R.id.ad_rectangle_banner_overlap_right);
            }
            else {
                AudioMobGamePosition.INSTANCE.setAudioMobBannerUi(in.mellavo.wordtour.R.layout.audiomob_banner_ui_right);
                AudioMobGamePosition.INSTANCE.setAdSkip(in.mellavo.wordtour.R.id.ad_skip_right);
                AudioMobGamePosition.INSTANCE.setAdTimerRectangle(in.mellavo.wordtour.R.id.ad_timer_rectangle_right);
                AudioMobGamePosition.INSTANCE.setAdRectangle(in.mellavo.wordtour.R.id.ad_rectangle_right);
            }
        }

        @Override
        public @NonNull
        String syncId() {
            return syncId;
        }

        @Override
        public boolean testMode() {
            try {
                String environment = Game.get().getGameEnv();
                // Only the "staging" and "testing" environments enable test mode. Any other value,
                // null, or an exception from the lookup gives false.
                return "staging".equals(environment) || "testing".equals(environment);
            } catch (Exception e) {
                Analytics.logException(e);
            }
            return false;
        }

        @Override
        public double totalIAPAmount() {
            return totalIAPAmount;
        }

        @Override
        public void trackCounter(@NonNull String k, @NonNull String p, @NonNull String c, @NonNull String o,
                                 @NonNull String f, @NonNull String g, @NonNull String s,
                                 @NonNull String co, @NonNull String oid) {
            // Passes all nine fields through in the same order, with no changes.
            Track.trackCounter(k, p, c, o, f, g, s, co, oid);
        }

        @Override
        public @NonNull
        String trackingId() {
            return trackingId;
        }

        @Override
        public @NonNull
        String userEmail() {
            try {
                // A failed lookup is logged and "" is returned in place of the email.
                return User.get().getEmail();
            } catch (Exception e) {
                Analytics.logException(e);
            }
            return "";
        }

        @Override
        public @NonNull
        String userHashParams() {
            return userHashParams;
        }

        @Override
        public int walletBalance() {
            return walletBalance;
        }
    };

    /**
     * Returns early until session info has arrived and, for CMP-variant users, until a consent
     * decision exists. In those cases it is simply called again later through initAds.
     * isCmpVariantUser is evaluated for the log line before the gate.
     */
    public void init(Activity activity) {
        Log.v("Admon", "Admon: init - Cmp variant - "+ isCmpVariantUser());

        if(!sessionInfoUpdated) return;
        if(isCmpVariantUser() && !consentChecked) return;

        // The activity and activity class are set before the callbacks and initialize, so they are
        // already in place when initialization starts.
        AdmonMediationSettings.Companion.setActivity(activity);
        AdmonMediationSettings.Companion.setActivityClass(AppActivity.class);
        // This instance fills all three listener roles.
        AdmonMediation.Companion.getInstance().setCallbacks(this, this, this);
        AdmonMediation.Companion.getInstance().initialize(admonConfig);

        Log.v("Admon", "Admon: init - Cmp variant - "+ isCmpVariantUser());
        // Set only after initialize returns. If initialize throws, the flag stays false and the
        // consent methods keep retrying.
        isInitialized = true;
    }

    @Override
    public boolean isGameSpecificAudioTriggerFail() {
        return false;
    }

    @Override
    public void onAdAvailabilityChanged(boolean isInterstitialAvailable, boolean isRewardedVideoAvailable) {
        // Each true flag sends its own updatePlacementLoadStatus call, so both true gives two
        // calls and a false flag sends nothing. A failed put is logged and the partly built
        // payload is still sent.
        if (isInterstitialAvailable) {
            JSONObject data = new JSONObject();
            try {
                data.put("success", true);
                data.put("adUnitName", "INTERSTITIAL");
            } catch (Exception e) {
                Analytics.logException(e);
            }
            Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", data.toString());
        }
        if (isRewardedVideoAvailable) {
            JSONObject data = new JSONObject();
            try {
                data.put("success", true);
                data.put("adUnitName", "VIDEO_1");
                // Only the rewarded-video payload carries shouldFillRVButton.
                data.put("shouldFillRVButton", true);
            } catch (Exception e) {
                Analytics.logException(e);
            }
            Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", data.toString());
        }
    }

    @Override
    public void onAdOnInactivityClicked() {
    }

    @Override
    public void onAdOnInactivityDisplayFailed(@NonNull String error) {
    }

    @Override
    public void onAdOnInactivityDisplayed() {
    }

    @Override
    public void onAdOnInactivityHidden() {
    }

    @Override
    public void onAdRevenuePaid(@NonNull String placement, @NonNull String adUnitId, @NonNull String adGroupName, @NonNull String networkPlacement, @NonNull String revenueDetails, @NonNull String adFormat,
                                int mediationSource, @NonNull String encryptedValues) {

        JSONObject data = new JSONObject();
        try {
            data.put("networkPlacement", networkPlacement);
            data.put("placement", placement);
            data.put("adUnitId", adUnitId);
            // The current screen is appended to the group name. For example, group "g1" on screen
            // "puzzle" gives "g1.puzzle", and with no screen yet it gives "g1.".
            data.put("adGroupName", adGroupName + "." + screen);
            data.put("revenueDetails", revenueDetails);
            data.put("adFormat", adFormat);
            // The mediation source is sent as a string. For example, 5 becomes "5".
            data.put("mediationSource", mediationSource + "");
        } catch (Exception e) {
        }
        Util.sendJSCallBack("adjustRevenueObj.calculateAndUpdateAdRevenueFromImpressionMax", data.toString());

        //Sending realtime ad revenue data only for mediation sources 1 and 5
        if(mediationSource == AdsSdkConstants.MEDIATION_SOURCE_MAX || mediationSource == AdsSdkConstants.MEDIATION_SOURCE_ADMOB) {
            try {
                // Failures in the realtime send are logged and not rethrown, so the revenue
                // callback always completes.
                GameSpecific.sendRealtimeAdRevenueData(networkPlacement, adUnitId, adGroupName + "." + screen, revenueDetails, String.valueOf(mediationSource));
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
    }

    @Override
    public void onAppOpenAdClicked() {
    }

    @Override
    public void onAppOpenAdDisplayFailed(@NonNull String error) {
    }

    @Override
    public void onAppOpenAdDisplayed() {
    }

    @Override
    public void onAppOpenAdHidden() {
    }

    @Override
    public void onAudioAdClosed() {
        // The audio callbacks only notify the script layer, with empty payloads.
        Util.sendJSCallBack("adsManagerObj.afterAudioAdClose", "");
    }

    @Override
    public void onAudioAdDisplayed() {
        Util.sendJSCallBack("adsManagerObj.afterAudioAdView", "");

    }

    @Override
    public void onAudioAdLoaded() {
    }

    @Override
    public void onBannerAdClicked() {
    }

    @Override
    public void onBannerAdCollapsed() {
    }

    @Override
    public void onBannerAdDisplayFailed(@NonNull String error) {
    }

    @Override
    public void onBannerAdExpanded() {
    }

    @Override
    public void onBannerAdLoaded() {
    }

    @Override
    public void onInitializationFailed() {
    }

    /**
     * Known keys are checked in a fixed order, and each object found is forwarded as a JSON string
     * to its script function. If a value is not an object, getJSONObject throws and every later
     * key is skipped. For example, {"asb":{},"asi":5} sends only the asb data.
     */
    @Override
    public void onInitialized(@NonNull String data) {
        Log.v("Admon", "Admon: Game: onInitialized - " + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.has("asb"))
                Util.sendJSCallBack("adsManagerObj.adSurfacingBannerSessionData", jsonObject.getJSONObject("asb").toString());
            if(jsonObject.has("asi"))
                Util.sendJSCallBack("adsManagerObj.adSurfacingInterstitialSessionData", jsonObject.getJSONObject("asi").toString());
            if(jsonObject.has("asv"))
                Util.sendJSCallBack("adsManagerObj.adSurfacingVideoSessionData", jsonObject.getJSONObject("asv").toString());
            if(jsonObject.has("audioSurfacing"))
                Util.sendJSCallBack("adsManagerObj.audioAdsSessionData", jsonObject.getJSONObject("audioSurfacing").toString());
            if(jsonObject.has("rvAfterReward"))
                Util.sendJSCallBack("adsManagerObj.rvAfterRewardSessionData", jsonObject.getJSONObject("rvAfterReward").toString());
            if(jsonObject.has("wordMasterWithAds"))
                Util.sendJSCallBack("adsManagerObj.updateWordMasterWithAdsData", jsonObject.getJSONObject("wordMasterWithAds").toString());
            if(jsonObject.has("noAdsPricing"))
                Util.sendJSCallBack("adsManagerObj.updateNoAdsPricingData", jsonObject.getJSONObject("noAdsPricing").toString());
            if(jsonObject.has("itAdsPersonalisation")) {
                // throws if the value is not an object, skipping the callback
                jsonObject.getJSONObject("itAdsPersonalisation");
                Util.sendJSCallBack("adsManagerObj.updateItAdPersonalisationStatus", "");
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onInterstitialAdClicked() {
    }

    @Override
    public void onInterstitialAdDisplayFailed(@NonNull String error) {
    }

    @Override
    public void onInterstitialAdDisplayed() {
    }

    @Override
    public void onInterstitialAdHidden() {
    }

    @Override
    public void onMidPuzzleAdClicked() {
    }

    @Override
    public void onMidPuzzleAdDisplayFailed(@NonNull String error) {
    }

    @Override
    public void onMidPuzzleAdDisplayed() {
    }

    @Override
    public void onMidPuzzleAdHidden() {
    }

    @Override
    public void onMysteryBoxSessionUpdated(@NonNull String data) {
        Log.v("Admon", "Admon: Game: onMysteryBoxSessionUpdated - " + data);
        // The session data is forwarded unchanged to the script layer.
        Util.sendJSCallBack("adsManagerObj.onMysteryBoxSessionUpdated", data);
    }

    @Override
    public void onP2EITAdReady() {
    }

    /**
     * Not listener overrides: these forward app pause and resume, with the large-screen flag, to
     * the mediation.
     */
    public void onPause(boolean isLargeScreen) {
        AdmonMediation.Companion.getInstance().onAppPause(isLargeScreen);
    }

    public void onResume(boolean isLargeScreen) {
        AdmonMediation.Companion.getInstance().onAppResume(isLargeScreen);
    }

    @Override
    public void onRewardedVideoAdClicked() {
    }

    @Override
    public void onRewardedVideoAdDisplayFailed(@NonNull String error) {
    }

    @Override
    public void onRewardedVideoAdDisplayed() {
    }

    @Override
    public void onRewardedVideoAdHidden(boolean isRVCompleted, String openScreen) {
        // The reward is granted only for a completed video. Feature data follows only when it is
        // non-empty, and rewardedVideoClosed is always sent last, even without a reward.
        if (isRVCompleted) {
            Util.sendJSCallBack("adsObj.grantVideoReward", "");
            if(openScreen != null && !openScreen.isEmpty()) {
                Log.v("Admon", "Admon: Game: onRewardedVideoAdHidden - featureData: " + openScreen);
                Util.sendJSCallBack("adsManagerObj.onRvCompletionFeatureData", openScreen);
            }
        }
        Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");
    }

    @Override
    public void onScreenTransitionAdClicked() {
    }

    @Override
    public void onScreenTransitionAdDisplayFailed(@NonNull String error) {
    }

    @Override
    public void onScreenTransitionAdDisplayed() {
        Util.sendJSCallBack("adsManagerObj.onStaView", "");
    }

    @Override
    public void onScreenTransitionAdHidden(int coins) {
        // For example, 10 coins sends {"rv":10,"gpn":Constants.AD_SCREEN_TRANSITION}, while 0 or
        // fewer sends nothing.
        if (coins <= 0) return; //No coins to grant

        JSONObject data = new JSONObject();
        try {
            data.put("rv", coins);
            data.put("gpn", Constants.AD_SCREEN_TRANSITION);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Util.sendJSCallBack("adsManagerObj.grantCoinOnStaAdView", data.toString());
    }

    @Override
    public void onW2eLadderSaveNotificationData(String data) {
    }

    @Override
    public void onW2eLadderSessionUpdated(String data) {
    }

    @Override
    public void rvAfterRewardData(@NonNull String rvAfterRewardData) {
        // The rvAfterReward and rvCoolDownPayers data are forwarded as received.
        Log.v("Admon", "Admon: Game: rvAfterRewardData - " + rvAfterRewardData);
        Util.sendJSCallBack("adsManagerObj.rvAfterRewardData", rvAfterRewardData);
    }

    @Override
    public void rvCoolDownPayersData(@NonNull String data) {
        Util.sendJSCallBack("adsManagerObj.rvCoolDownPayersData", data);
    }

    @Override
    public void showAdOnInactivityToaster(int remainingTime, int uiSwitch) {
        // Builds {"toasterTime":remainingTime,"uiSwitch":uiSwitch}. A failed put is logged and the
        // callback is still sent.
        JSONObject data = new JSONObject();
        try {
            data.put("toasterTime", remainingTime);
            data.put("uiSwitch", uiSwitch);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Util.sendJSCallBack("adsManagerObj.showAdOnInactivityToaster", data.toString());
    }

    @Override
    public void showAudioAdToasterOnEnd(int position) {
        // The audio toaster payloads carry the UI position as uiPos. A failed put is ignored and
        // the partial payload is sent anyway.
        JSONObject data = new JSONObject();
        try {
            data.put("uiPos", position);
        } catch (Exception e) {
        }
        Util.sendJSCallBack("adsManagerObj.showAudioAdToasterOnEnd", data.toString());

    }

    @Override
    public void showAudioAdToasterOnStart(int timeRemainingForOptOut, int position) {
        JSONObject data = new JSONObject();
        try {
            data.put("optOutCooldown", timeRemainingForOptOut);
            data.put("uiPos", position);
        } catch (Exception e) {
        }
        Util.sendJSCallBack("adsManagerObj.showAudioAdToasterOnStart", data.toString());
    }

    @Override
    public void showScreenTransitionAdBreakScreen(int stepCount, int coins, @NonNull String placementName) {
        // Unlike the other payload builders, the send sits inside the try. If any put throws, no
        // showAdBreakScreen callback is sent and the error is only logged.
        JSONObject data = new JSONObject();
        try {
            data.put("scd", stepCount);
            data.put("rv", coins);
            data.put("gpn", placementName);
            Util.sendJSCallBack("adsManagerObj.showAdBreakScreen", data.toString());
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    @Override
    public void showXPromoAd() {
    }

    @Override
    public void updateAudioAdsGameSideRuntime(String runtime) {
    }

    @Override
    public void updateAutoSurfacingEligibilityForBrightSdk(String data) {
    }

}
