/*
 * Adapts one game, whose id is 31, to an ad-mediation layer. The instance methods answer the
 * GameSpecificAdmonCallback queries: feature switches, experiment variants, runtime values and
 * player data. The static methods are called directly for the same purposes and to forward ad
 * lifecycle events to the game script, through Util.sendJSCallBack with a name of the form
 * "object.method" and a string payload. Runtime loaders read raw strings from PSRuntime and choose
 * one by experiment variant, returning "" when nothing matches. Player lookups go through
 * Game.get() or User.get(), and any exception is logged via Analytics and replaced by a default.
 * Shared static state holds the banner position, the rewarded-video running flag, a calendar-day
 * override and the mediation type.
 */
package in.mellavo;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import in.mellavo.admon.audio.audioMobAds.AudioMobGamePosition;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.audio.AudioAdController;
import in.mellavo.admon.src.audio.model.AudioMobUiConfig;
import in.mellavo.admon.src.controller.GameSpecificAdmonCallback;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSUtil;
import in.mellavo.common.User;
import in.mellavo.wordtour.R;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class AdsGameSpecific implements GameSpecificAdmonCallback {

    /**
     * Experiment names are passed to Experiment.getChosenVariant. Every caller in this class
     * parses the chosen variant with Integer.parseInt, so a variant that is not a whole number
     * throws NumberFormatException at the call site.
     */
    public static final String EXP_ADMON_RV_BUTTON_FILL_FIX = "admon_w2e_button_fill_fix";
    public static final String EXP_ADMON_W2E_USERS_DAU = "admon_w2e_users_dau";
    public static final String EXP_ADMON_RV_CACHING = "admon_w2e_caching";
    public static final String EXP_ADMON_RV_COOLDOWN_PAYERS = "admon_payer_rv_cooldown";
    public static final String EXP_ADMON_SOUND_TRACKING = "admon_sound_tracking";
    public static final String EXP_ADMON_MEMORY_TRACKING = "admon_memory_tracking";

    public static final String RUNTIME_MAX_RV2 = "psciMaxRv2";

    /**
     * Returned as-is by getIsMultiMediationEnabled, so that query answers false whatever the
     * runtime or experiments say.
     */
    private static final boolean isMultiMediationEnabled = false;
    /**
     * Returned by getIsBannerAtTop. It is separate from currentBannerPos, which
     * setNewBannerPosition changes at run time.
     */
    private static final boolean BANNER_IS_AT_TOP = false;
    public static final String POSITION_BOTTOM = "BOTTOM";
    public static final String POSITION_TOP = "TOP";

    /**
     * Mutable banner position, starting at "BOTTOM". setNewBannerPosition writes it and
     * shouldDisplayBannerAtBottom reads it; any other value than POSITION_BOTTOM makes that check
     * false.
     */
    public static String currentBannerPos = POSITION_BOTTOM;
    public static String previousBannerPos = POSITION_TOP;

    public static final String EXP_ADMON_CUSTOM_ADUNIT_INIT = "admon_custom_ad_init";

    public static final String EXP_ADMON_VIEW_FAIL_SHOW_NEXT = "admon_view_fail_show_next";
    public static final String EXP_ADMON_BANNER_LOAD_IMPROVEMENT = "admon_banner_load_imp";

    public static final String EXP_ADMON_IT_IMPS = "admon_it_imps";
    public static final String ADMON_LATENCY_API = "admon_latency_api";

    public static final String EXP_ADMON_IT_CACHING = "admon_IT_caching";
    public static final String EXP_ADMON_AUDIO_ADS = "admon_audioads";
    public static final String EXP_ADMON_AUDIO_MEDIATION = "admon_audio_mediation";
    /**
     * Maps an ad unit name to an index. getIndexForPlacementName reads it and returns -1 for names
     * it lacks.
     */
    private final static HashMap<String, Integer> VIDEO_MAP = new HashMap<>();
    public static HashMap<String, Boolean> adLoadForced = new HashMap<String, Boolean>();
    /**
     * Starts as the MAX constant. setAdMediationType assigns the same constant again, and
     * getAdMediationType returns whatever is stored here.
     */
    public static String mediationType = MediationConstants.AD_MEDIATION_MAX;
    /**
     * Static flag written by setIsRewardedVideoAdRunning and read by getIsRewardedVideoAdRunning.
     * It holds only the last value set, with no count of overlapping videos.
     */
    private static boolean isRewardedVideoAdRunning = false;
    public static final String EXP_ADMON_W2E_MULTI_BONUS = "admon_w2e_multi_bonus";

    // Feature switches keyed by game id; this game is 31
    private static final Map<Integer, Boolean> isPriceCeilingBannerFeatureEnabled = new HashMap<Integer, Boolean>() {{
        // Each map below holds one switch per game id. The getters in this class look up only key
        // 31, so only the value at key 31 changes behaviour here. A key that is missing gives
        // null, and Boolean.TRUE.equals(null) is false, so an absent entry reads as off.
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isPriceCeilingInterstitialEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isPriceFloorRewardedVideoFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isDTBuildFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isEarlyCohortFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isHistoricalClientDataFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isItImpsDauImprovementFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isItCachingEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isRvCachingEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> rvAfterRewardFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> rvUsersPerDauFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isMemoryTrackingFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isViewFailRetryFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isMultipleBannerCachingFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAudioAdsMediationEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isMaxSingleAdTypeExperimentEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    /**
     * Public unlike the other switch maps, so code outside this class can read any key directly.
     * getIsMintegralRoasIntegrationEnabled reads key 31, which is false here.
     */
    public static final Map<Integer, Boolean> isMintegralRoasIntegrationEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isRVButtonFillFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isRVCoolDownPayersEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, false);
    }};

    /**
     * False for all three game ids, so getAdmonShowCallForBannersEnabled returns false.
     */
    private static final Map<Integer, Boolean> isShowCallForBannersEnabled = new HashMap<Integer, Boolean>() {{
        put(11, false);
        put(31, false);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isCachingMultipleInterstitialFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, false);
        put(31, true);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isSelectiveInitFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isLimitedAdTypesInitEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAdsSoundFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAppOpenCachingEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAdSurfacingBannerFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAdSurfacingInterstitialFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAdSurfacingVideoFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAdsSdkInitDelayEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isForceCloseAdsEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isITCachingV3Enabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isBannerLoadFailRetryEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    /**
     * Read by getIsSequentialLoadingDisableSwitch. A true value here means the switch named by
     * that getter is on.
     */
    private static final Map<Integer, Boolean> isSequentialLoadingDisabledEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, true);
    }};

    private static final Map<Integer, Boolean> isAudioAdsCachingFeatureEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isScreenTransitionAdsEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isCustomAdapterEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, false);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> itAdsPersonalisationEnabled = new HashMap<Integer, Boolean>() {{
        put(11, true);
        put(31, true);
        put(41, false);
    }};

    private static final Map<Integer, Boolean> isPostBidAdsEnabled = new HashMap<Integer, Boolean>() {{
        put(11, false);
        put(31, true);
        put(41, true);
    }};

    /**
     * -1 is the sentinel for "not set". getCalendarDayOfUser returns any other value directly and
     * skips the Game lookup, so setCalendarDay(-1) restores the lookup.
     */
    private static int calendarDay = -1;

    /**
     * Reads the flag kept by setIsRewardedVideoAdRunning; it is false until that setter is first
     * called with true.
     */
    public static boolean getIsRewardedVideoAdRunning() {
        return isRewardedVideoAdRunning;
    }

    public static boolean getIsItImpsDauImprovementFeatureEnabled() {
        return Boolean.TRUE.equals(isItImpsDauImprovementFeatureEnabled.get(31));
    }

    public static boolean getIsEarlyCohortFeatureEnabled() {
        return Boolean.TRUE.equals(isEarlyCohortFeatureEnabled.get(31));
    }

    public static boolean getIsDTBuildFeatureEnabled() {
        // The map is consulted but the feature stays off for this game
        Boolean.TRUE.equals(isDTBuildFeatureEnabled.get(31));
        return false;
    }

    public static boolean getIsPriceFloorRewardedVideoFeatureEnabled() {
        return Boolean.TRUE.equals(isPriceFloorRewardedVideoFeatureEnabled.get(31));
    }

    public static boolean getIsPriceCeilingInterstitialFeatureEnabled() {
        return Boolean.TRUE.equals(isPriceCeilingInterstitialEnabled.get(31));
    }

    public static boolean getIsPriceCeilingBannerFeatureEnabled() {
        return Boolean.TRUE.equals(isPriceCeilingBannerFeatureEnabled.get(31));
    }

    public static boolean getIsHistoricalClientDataFeatureEnabled(){
        return Boolean.TRUE.equals(isHistoricalClientDataFeatureEnabled.get(31));
    }

    public static boolean getIsItCachingEnabled() {
        return Boolean.TRUE.equals(isItCachingEnabled.get(31));
    }

    public static boolean getIsRvCachingEnabled(){
        return Boolean.TRUE.equals(isRvCachingEnabled.get(31));
    }

    public static boolean getIsRVAfterRewardFeatureEnabled(){
        return Boolean.TRUE.equals(rvAfterRewardFeatureEnabled.get(31));
    }

    public static boolean getIsRVUsersPerDauFeatureEnabled(){
        return Boolean.TRUE.equals(rvUsersPerDauFeatureEnabled.get(31));
    }

    public static boolean getIsMemoryTrackingFeatureEnabled(){
        return Boolean.TRUE.equals(isMemoryTrackingFeatureEnabled.get(31));
    }

    public static boolean getIsViewFailRetryFeatureEnabled(){
        return Boolean.TRUE.equals(isViewFailRetryFeatureEnabled.get(31));
    }

    public static boolean getIsMultipleBannerCachingFeatureEnabled(){
        return Boolean.TRUE.equals(isMultipleBannerCachingFeatureEnabled.get(31));
    }

    public static boolean getIsAudioAdsMediationEnabled(){
        return Boolean.TRUE.equals(isAudioAdsMediationEnabled.get(31));
    }

    public static boolean getIsMaxSingleAdTypeExperimentEnabled(){
        return Boolean.TRUE.equals(isMaxSingleAdTypeExperimentEnabled.get(31));
    }

    public static boolean getIsMintegralRoasIntegrationEnabled(){
        return Boolean.TRUE.equals(isMintegralRoasIntegrationEnabled.get(31));
    }

    public static boolean getRVButtonFillFeatureEnabled(){
        return Boolean.TRUE.equals(isRVButtonFillFeatureEnabled.get(31));
    }

    public static boolean getIsRVCoolDownPayersEnabled(){
        return Boolean.TRUE.equals(isRVCoolDownPayersEnabled.get(31));
    }

    public static boolean getIsCachingMultipleInterstitialFeatureEnabled(){
        return Boolean.TRUE.equals(isCachingMultipleInterstitialFeatureEnabled.get(31));
    }

    /**
     * Overwrites the shared flag. Callers must pair a true with a later false, or the flag stays
     * true.
     */
    public static void setIsRewardedVideoAdRunning(boolean isVideoAdShowing) {
        isRewardedVideoAdRunning = isVideoAdShowing;
    }

    @Override
    public boolean getIsMultiMediationEnabled() {
        return isMultiMediationEnabled;
    }


    public static String getAdMediationType() {
        return AdsGameSpecific.mediationType;
    }

    @Override
    public String getIsPayer() {
        // The payer state goes out as a string, "1" for a payer and "0" otherwise. If Game.get()
        // or getIsPayer throws, the value stays "0" after the exception is logged.
        String isPayerValue = "0";
        try {
            if (Game.get().getIsPayer()) {
                isPayerValue = "1";
            }
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return isPayerValue;
    }

    public static FrameLayout getFrameLayout() {
        // Reaches the activity through GameSpecific.getActivity() with no null check, so calling
        // this before an activity exists fails inside that chain.
        return GameSpecific.getActivity().getmFrameLayout();
    }

    public static boolean getGamePrivacyPolicyStatus() {
        try {
            // A failed Game lookup is logged and treated as a privacy policy status of false.
            return Game.get().getPrivacyPolicyStatus();
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return false;
    }

    public static boolean shouldEnableTestMode(){
        try {
            // Test mode is on only when the environment string equals "staging" exactly. A null
            // environment makes equals throw, which is caught and logged and gives false.
            String gameEnv = Game.get().getGameEnv();
            return (gameEnv.equals("staging")) ? true : false ;
        } catch (Exception ex){
            Analytics.logException(ex);
        }
        return false;
    }

    public static boolean getIsBannerAtTop() {
        return BANNER_IS_AT_TOP;
    }

    /**
     * Returns a boxed Boolean.FALSE, so callers that unbox it get false and never see null.
     */
    public static Boolean shouldChangeBannerPosition() {
        return Boolean.FALSE;
    }

    public static boolean shouldDisplayBannerAtBottom() {
        // Compares the stored position with "BOTTOM"; any other stored string counts as top.
        return currentBannerPos.equals(POSITION_BOTTOM);
    }

    /**
     * Maps true to "BOTTOM" and false to "TOP". Only the current position is changed;
     * previousBannerPos is not touched here.
     */
    public static void setNewBannerPosition(boolean shouldDisplayBannerAtBottom) {
        if (shouldDisplayBannerAtBottom) {
            currentBannerPos = POSITION_BOTTOM;
        } else {
            currentBannerPos = POSITION_TOP;
        }
    }

    public static void updateRuntimes() {
        // Mediation runtimes are refreshed only when PSRuntime.load() reports true, so a failed or
        // skipped load leaves the mediation values as they were.
        if (PSRuntime.load()) {
            Mediation.updateRuntimes();
        }
    }

    /**
     * Shared pattern for the two-variant loaders: read both raw runtime strings first, then parse
     * the experiment's chosen variant. Variant 1 returns the first string and variant 2 the
     * second. Any other variant, a null string for the chosen variant, or an exception such as a
     * non-numeric variant gives "".
     */
    public static String loadRvUsersPerDauRuntime(){
        try{
            String runtimeVariables1 = "aw2e_users_dau_var1";
            String runtimeVariables2 = "aw2e_users_dau_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_W2E_USERS_DAU));

            // Example: with variant "2", var1 "a" and var2 null, the first test fails on the
            // variant and the second on null, so the method falls through to "".
            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same two-variant selection, driven by the RV button fill experiment and its two fill-fix
     * runtime keys.
     */
    public static String loadAdmonRVButtonFillRuntime(){
        try{
            String runtimeVariables1 = "admon_button_fill_fix_var1";
            String runtimeVariables2 = "admon_button_fill_fix_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_RV_BUTTON_FILL_FIX));

            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }


    /**
     * Same two-variant selection, using the multi-bonus experiment and its runtime keys.
     */
    public static String loadRVAfterRewardRuntime(){
        try{
            String runtimeVariables1 = "aw2e_multi_bonus_var1";
            String runtimeVariables2 = "aw2e_multi_bonus_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_W2E_MULTI_BONUS));

            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same two-variant selection for interstitial caching, keyed by the aitc runtime names.
     */
    public static String loadItCachingRuntime(){
        try{
            String runtimeVariables1 = "aitc_var1";
            String runtimeVariables2 = "aitc_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_IT_CACHING));

            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same two-variant selection for rewarded-video caching. loadAdmonMaxPFRVRuntime also keys off
     * this experiment's variant.
     */
    public static String loadRvCachingRuntime(){
        try{
            String runtimeVariables1 = "arvc_var1";
            String runtimeVariables2 = "arvc_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_RV_CACHING));

            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same selection, but variant 1 reads the "aitidi_control" runtime and variant 2 reads
     * "aitidi_var".
     */
    public static String loadAdmonItImpsDauImprovementRuntime() {
        try {
            String psciCoolVideo = "aitidi_control";
            String psciCoolVar2 = "aitidi_var";

            String runtimeVariable1 = PSRuntime.getRawRuntimeString(psciCoolVideo);
            String runtimeVariable2 = PSRuntime.getRawRuntimeString(psciCoolVar2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_IT_IMPS));

            if (expVariant == 1 && runtimeVariable1 != null) {
                return runtimeVariable1;
            } else if (expVariant == 2 && runtimeVariable2 != null) {
                return runtimeVariable2;
            }

        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return "";
    }

    /**
     * Same two-variant selection for the view-fail-show-next experiment.
     */
    public static String loadViewFailRetryRuntime(){
        try{
            String runtimeVariables1 = "admon_vf_show_var1";
            String runtimeVariables2 = "admon_vf_show_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_VIEW_FAIL_SHOW_NEXT));

            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Unlike the variant loaders, no experiment is consulted here. Both runtime strings are
     * returned together, joined by "##".
     */
    public static String loadMultipleBannerCachingRuntime(){
        try{
            String runtimeVariables1 = "admon_multiple_banner_cont";
            String runtimeVariables2 = "admon_multiple_banner_var";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);
            // Both values must be present. Example: "x" and "y" give "x##y", while a null in
            // either gives "". The result is split on "##" by whoever reads it, so neither value
            // should contain that separator.
            if (activeVariable1 != null && activeVariable2 != null) {
                return activeVariable1 + "##" + activeVariable2;
            }

        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same "##" join as the banner loader, for the multiple-interstitial runtime pair. It returns
     * "" unless both are present.
     */
    public static String loadCachingMultipleInterstitialRuntime(){
        try{
            String runtimeVariables1 = "admon_multiple_inter_cont";
            String runtimeVariables2 = "admon_multiple_inter_var";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);
            if (activeVariable1 != null && activeVariable2 != null) {
                return activeVariable1 + "##" + activeVariable2;
            }

        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same two-variant selection for the payer rewarded-video cooldown experiment.
     */
    public static String loadRvCoolDownPayersRuntime(){
        try{
            String runtimeVariables1 = "admon_payer_rv_cooldown_var1";
            String runtimeVariables2 = "admon_payer_rv_cooldown_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_RV_COOLDOWN_PAYERS));

            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Two experiments are parsed here: the audio ads experiment and the audio mediation
     * experiment. Both must parse, or the exception path returns "".
     */
    public static String loadAudioAdMediationRuntime(){
        try{
            String runtimeVariables1 = "admon_audio_mediation_var1";
            String runtimeVariables2 = "admon_audio_mediation_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            int experimentVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_AUDIO_ADS));
            int experimentVariantAudioMediation = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_AUDIO_MEDIATION));

            // AudioAdController decides eligibility from both variants. Only when it agrees does
            // the mediation variant choose between the two runtime strings, using the usual 1 and
            // 2 rule.
            if ( AudioAdController.getAudioAdControllerInstance().isExpEligibleForAudioAdMediation(experimentVariant, experimentVariantAudioMediation)
            ) {
                if (experimentVariantAudioMediation == 1 && activeVariable1 != null) {
                    return activeVariable1;
                } else if (experimentVariantAudioMediation == 2 && activeVariable2 != null) {
                    return activeVariable2;
                }
            }
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Returns the single runtime value, or "" when it is missing or the read throws.
     */
    public static String loadMaxSingleAdTypeRuntime(){

        try{
            String runtimeVar = PSRuntime.getRawRuntimeString("admon_max_adType");

            if (runtimeVar != null) {
                return runtimeVar;
            }

        } catch(Exception ex) {
            Analytics.logException(ex);
        }

        return "";
    }

    /**
     * A null unit or a name absent from VIDEO_MAP both give -1, so callers cannot tell the two
     * cases apart.
     */
    public static int getIndexForPlacementName(AdUnit unit) {
        if(unit == null) {
            return -1;
        }
        String adUnitName = unit.getName();
        // The map is checked with containsKey before get, so the unboxing in the return never sees
        // null from a missing key.
        if(VIDEO_MAP.containsKey(adUnitName)) {
            StringBuilder logMessage = new StringBuilder();
            logMessage = logMessage.append("mediation log: getIndexForPlacementName: - 1 - ").append(adUnitName).append(" - ").append(VIDEO_MAP.get(adUnitName));
            return VIDEO_MAP.get(adUnitName);
        }
        return -1;
    }


    public static void handleMediationInitCallback() {
    }

    public static void handleActivityStateForAudio(boolean isResumed) {
    }

    /**
     * Prefixing "" turns the tracking id into a string. A null id therefore becomes "null", while
     * an exception leaves the initial "".
     */
    public static String getUserSyncId() {
        String syncId = "";
        try {
            syncId = "" + User.get().getTrackingRefId();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return syncId;
    }

    /**
     * Latency tracking is on only for variant 1; variant 0, 2 or any other number is off.
     */
    public static boolean getAdmonLatencyTrackingEnabled() {
        int expVariability = Integer.parseInt(Experiment.getChosenVariant(ADMON_LATENCY_API));
        return (expVariability == 1);
    }

    /**
     * The ad unit's JSON is sent as text to the script's afterImpression handler. A null adUnit
     * throws here and is not caught.
     */
    public static void afterImpression(AdUnit adUnit) {
        JSONObject adUnitJson = adUnit.getJSONObject();
        Util.sendJSCallBack("mediationObj.afterImpression", adUnitJson.toString());
    }

    public static void afterView(AdUnit adUnit) {
        JSONObject adUnitJson = adUnit.getJSONObject();
        Util.sendJSCallBack("mediationObj.afterView", adUnitJson.toString());
        // Besides the general afterView callback, onStaView is sent only when the mediation ad
        // type is 1, 3 or 4 and the unit's currently-used-as value is 7. Both conditions must
        // hold.
        if ((adUnit.getMediationAdType() == 1 || adUnit.getMediationAdType() == 3 || adUnit.getMediationAdType() == 4)
            && adUnit.getCurrentlyUsedAs() == 7) {
            Util.sendJSCallBack("mediationGameSpecificObj.onStaView", "");
        }
    }

    /**
     * Same variant-1-only rule as the latency switch, for the sound tracking experiment.
     */
    public static boolean getAdmonSoundTrackingEnabled(){
        int expVariability = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_SOUND_TRACKING));
        return (expVariability == 1);
    }

    /**
     * Memory tracking follows the same rule: enabled only when the memory tracking experiment's
     * variant parses to 1.
     */
    @Override
    public boolean getAdmonMemoryTrackingEnabled(){
        int expVariability = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_MEMORY_TRACKING));
        return (expVariability == 1);
    }

    /**
     * Fixed to true, so callers always take the revenue-tracking adjustment path.
     */
    public static boolean getShouldAdjustTrackRevenue() {
        return true;
    }

    /**
     * The application id is returned as a fixed string rather than read from the package at run
     * time.
     */
    public static String getApplicationId() {
        return "in.mellavo.wordtour";
    }

    /**
     * For the banner surfacing experiment, experiment data is loaded on demand when it is not yet
     * loaded. Exceptions from that attempt are swallowed, and the method then falls through to the
     * common parse.
     */
    @Override
    public int getExperimentVariant(String experimentName) {
        if(experimentName.equals("admon_banner_surfacing")) {
            if(Experiment.getLoaded()){
                return Integer.parseInt(Experiment.getChosenVariant(experimentName));
            }else{
                try{
                    Experiment.get();
                }catch (Exception e){

                }
            }
        }
        // Reached by every name except a loaded "admon_banner_surfacing". A variant that does not
        // parse throws NumberFormatException to the caller.
        return Integer.parseInt(Experiment.getChosenVariant(experimentName));
    }



    /**
     * Intentionally empty here; the delay argument is accepted and ignored.
     */
    public static void afterViewFail(int delay) {
    }

    // Video AD

    public static void rewardedVideoClosed(String adId) {
        // The adId argument is not forwarded; the script receives an empty payload.
        Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");

    }

    /**
     * Tells the script to re-check its eligibility for the RV users-per-DAU feature. No data is
     * passed.
     */
    public static void sendRvUsersPerDauStatusToGame() {
        Util.sendJSCallBack("mediationObj.updateRVUsersPerDauEligibilityStatus", "");
    }

    /**
     * Same empty-payload signal for the RV-after-reward eligibility check.
     */
    public static void sendRvAfterRewardStatusToGame() {
        Util.sendJSCallBack("mediationObj.updateRVAfterRewardEligibilityStatus", "");
    }

    public static void interstitialAdDismiss() {
        Util.sendJSCallBack("mediationObj.onInterstitialCloseCallback", "");
    }

    public static void afterClick(AdUnit adUnit) {

    }

    public static void afterAudioAdClose() {
        Util.sendJSCallBack("audioAdsObj.handleAfterAudioAdClose", "");
    }

    public static void afterAudioAdView() {
        Util.sendJSCallBack("audioAdsObj.handleAfterAudioAdView", "");
    }

    /**
     * The placement name is passed as the raw payload string, not wrapped in JSON.
     */
    public static void setFlagNotShowAppOpenAdOnResume(String placementName) {
        Util.sendJSCallBack("mediationObj.setNotShowAppOpenAd", placementName);
    }

    /**
     * The reward grant is triggered in the script with an empty payload; any amount is decided
     * there.
     */
    public static void grantVideoReward() {
        Util.sendJSCallBack("adsObj.grantVideoReward","");
    }

    /**
     * Builds {success, adUnitName, shouldFillRVButton} for the script. If put throws partway, the
     * callback is still sent with the fields added so far.
     */
    public static void updatePlacementLoadStatus(boolean isSuccess, AdUnit adUnit, boolean isRvButtonFillFeatureEnabled) {
        JSONObject placementObj = new JSONObject();
        try {
            placementObj.put("success",isSuccess);
            // Name rule: a null unit or null name gives "", mediation ad type 3 gives "VIDEO_1",
            // and anything else gives the unit's own name. Example: a type-3 unit named "RV_main"
            // is reported as "VIDEO_1".
            String adUnitName = adUnit != null && adUnit.getName() != null ?
                ((adUnit.getMediationAdType() == 3) ? "VIDEO_1" : adUnit.getName())
                : "";
            placementObj.put("adUnitName", adUnitName);
            placementObj.put("shouldFillRVButton", isRvButtonFillFeatureEnabled);
        } catch (Exception e) {
        }
        Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", placementObj.toString());
    }

    public static void afterAppOpenAdView() {
        Util.sendJSCallBack("admonAppOpenAdsObj.handleAppOpenAdShown", "");
    }

    /**
     * Sets the override read by getCalendarDayOfUser. Passing -1 clears it.
     */
    public static void setCalendarDay(int calendarDay) {
        AdsGameSpecific.calendarDay = calendarDay;
    }

    /**
     * Order of lookup: a stored override other than -1 wins. For example, after setCalendarDay(5)
     * this returns 5 without calling Game. Otherwise the day comes from Game.get().getDforUser(),
     * and 0 is returned if that throws.
     */
    @Override
    public int getCalendarDayOfUser() {
        int storedCalendarDay = AdsGameSpecific.calendarDay;
        if (storedCalendarDay != -1) {
            return storedCalendarDay;
        }
        try {
            return Game.get().getDforUser();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return 0;
    }

    /**
     * Packs the seven revenue fields into one JSON object for the script. With Android's org.json,
     * a null argument leaves its key out rather than storing null.
     */
    public static void calculateAndStoreAdRevenueOnClientForMax(String networkPlacement, String placement, String adUnitId,
                                                                String adGroupName, String revenueDetails,
                                                                String adFormat, String mediationSource) {
        JSONObject revenueObj = new JSONObject();
        try {
            revenueObj.put("networkPlacement", networkPlacement);
            revenueObj.put("placement", placement);
            revenueObj.put("adUnitId", adUnitId);
            revenueObj.put("adGroupName", adGroupName);
            revenueObj.put("revenueDetails", revenueDetails);
            revenueObj.put("adFormat", adFormat);
            revenueObj.put("mediationSource", mediationSource);
        } catch (Exception e) {
        }
        Util.sendJSCallBack("adjustRevenueObj.calculateAndUpdateAdRevenueFromImpressionMax", revenueObj.toString());
    }

    /**
     * Short JSON keys are used: "delay", "network" (filled from positionName), "vft" for the
     * view-fail type and "avf" for the cache-fail flag. The callback is sent even if building the
     * object threw.
     */
    @Override
    public void afterAudioAdViewFail(int delay, String positionName, String viewFailType, boolean adCacheFail) {

        JSONObject viewFailObject = new JSONObject();
        try{
            viewFailObject.put("delay", delay);
            viewFailObject.put("network", positionName);
            viewFailObject.put("vft", viewFailType);
            viewFailObject.put("avf", adCacheFail);

        } catch (Exception ex){
            Analytics.logException(ex);
        }
        Util.sendJSCallBack("audioAdsObj.handleAudioViewFail", viewFailObject.toString());
    }

    @Override
    public boolean getIsAudioAdsCachingFeatureEnabled(){
        return Boolean.TRUE.equals(isAudioAdsCachingFeatureEnabled.get(31));
    }

    @Override
    public boolean getIsSelectiveInitFeatureEnabled(){
        return Boolean.TRUE.equals(isSelectiveInitFeatureEnabled.get(31));
    }

    @Override
    public boolean getIsSequentialLoadingDisableSwitch(){
        return Boolean.TRUE.equals(isSequentialLoadingDisabledEnabled.get(31));
    }

    /**
     * Requests a garbage collection before an ad load. Runtime.gc() is only a hint, so memory is
     * not guaranteed to be freed.
     */
    public static void cleanGarbageBeforeAdLoad() {
        Runtime.getRuntime().gc();
    }

    /**
     * Forwards the app-open close event to the script's app-open handler with an empty payload.
     */
    @Override
    public void afterAppOpenAdClose() {
        Util.sendJSCallBack("admonAppOpenAdsObj.handleAppOpenAdClose", "");
    }

    public static void disableAppMinimizeTracking() {
        // Marks the app pause as ad-driven on the Mediation singleton, with "-1" as the second
        // argument.
        Mediation.getInstance().setIsAdAppPause(true, "-1");
    }

    public static void mediationDartConfigLoaded() { //set block to post so that task runs in main thread.
        new Handler (Looper.getMainLooper()).post(() -> {
            // CountDownTimer needs a thread with a Looper, which the post to the main looper
            // provides. The timer ticks about once a second for up to ten seconds, giving the
            // script time to become reachable.
            new CountDownTimer(10000, 1000) {

                boolean isTaskDone = false;

                public void onTick(long millisUntilFinished) {
                    if(isTaskDone) return;
                    // Retries the dartConfigLoaded callback each tick until Util.sendJSCallBack
                    // reports true. After that, later ticks return at once, and onFinish does
                    // nothing even if no attempt succeeded.
                    isTaskDone = Util.sendJSCallBack("mediationObj.dartConfigLoaded", "");
                }
                public void onFinish() {
                }
            }.start();
        });
    }

    /**
     * The timestamp string is passed through unchanged as the callback payload.
     */
    public static void setRvCoolDownPayersParams(String calculatedTimeStamp) {
        Util.sendJSCallBack("mediationObj.rvCoolDownPayersCalculated", calculatedTimeStamp);
    }

    /**
     * Resets the shared mediation type to the MAX constant. The log message built here is not
     * emitted in this method.
     */
    public static void setAdMediationType() {
        mediationType = MediationConstants.AD_MEDIATION_MAX;
        StringBuilder logMessage = new StringBuilder();
        logMessage = logMessage.append("mediation log: max: setting mediation type to ").append(mediationType);
    }

    @Override
    public void screenTransitionAdDismiss(){
    }

    /**
     * Picks layout and view ids by game position: 2 gives the left layout, 10 gives the
     * banner-overlap-right layout, and every other value gives the right layout. Each call returns
     * a new config object.
     */
    public static AudioMobUiConfig getAudioMobUiConfig(int gamePosition){
        AudioMobUiConfig audioMobUiConfig = new AudioMobUiConfig();
        if(gamePosition == 2) {
            audioMobUiConfig.setAudioMobBannerUi(R.layout.audiomob_banner_ui_left);
            audioMobUiConfig.setAdSkip(R.id.ad_skip_left);
            audioMobUiConfig.setAdTimerRectangle(R.id.ad_timer_rectangle_left);
            audioMobUiConfig.setAdRectangle(R.id.ad_rectangle_left);
        } else if(gamePosition == 10) {
            audioMobUiConfig.setAudioMobBannerUi(R.layout.audiomob_banner_ui_banner_overlap_right);
            audioMobUiConfig.setAdSkip(R.id.ad_skip_banner_overlap_right);
            audioMobUiConfig.setAdTimerRectangle(R.id.ad_timer_rectangle_banner_overlap_right);
            audioMobUiConfig.setAdRectangle(R.id.ad_rectangle_banner_overlap_right);
        } else {
            audioMobUiConfig.setAudioMobBannerUi(R.layout.audiomob_banner_ui_right);
            audioMobUiConfig.setAdSkip(R.id.ad_skip_right);
            audioMobUiConfig.setAdTimerRectangle(R.id.ad_timer_rectangle_right);
            audioMobUiConfig.setAdRectangle(R.id.ad_rectangle_right);
        }
        return audioMobUiConfig;
    }

    /**
     * Banner load improvement is on only when its experiment variant parses to 1.
     */
    public static boolean getAdmonBannerLatencyImprovementEnabled() {
        int expVariability = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_BANNER_LOAD_IMPROVEMENT));
        return expVariability == 1;
    }

    /**
     * If the id lookup throws, the exception is logged and "" is returned instead.
     */
    @Override
    public String getAdjustAdid(){
        try {
            return PSUtil.getAdjustId();
        }catch (Exception ex){
            Analytics.logException(ex);
        }
        return "";
    }

    // For MAX SDK RunTimes
    public static String loadAdmonMaxPCBRuntime(){
        // Builds JSON with all three keys present, putting "" for any runtime that is missing, so
        // the reader can rely on the keys. "" is returned only if building the object throws.
        try{
            JSONObject jsonObject = new JSONObject();
            String runtimeValue1 = PSRuntime.getRawRuntimeString("ampcb");
            jsonObject.put("ampcb",  runtimeValue1 != null ? runtimeValue1 : "");
            String runtimeValue2 = PSRuntime.getRawRuntimeString("ampcb_control");
            jsonObject.put("ampcb_control",  runtimeValue2 != null ? runtimeValue2 : "");
            String runtimeValue3 = PSRuntime.getRawRuntimeString("ampcb_var");
            jsonObject.put("ampcb_var",  runtimeValue3 != null ? runtimeValue3 : "");
            return jsonObject.toString();
        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same fill-missing-with-"" JSON approach for the two interstitial price-floor runtimes.
     */
    public static String loadAdmonMaxPCFITRuntime(){
        try{
            JSONObject jsonObject = new JSONObject();
            String runtimeValue4 = PSRuntime.getRawRuntimeString("ampcf_it_control");
            jsonObject.put("ampcf_it_control",  runtimeValue4 != null ? runtimeValue4 : "");
            String runtimeValue5 = PSRuntime.getRawRuntimeString("ampcf_it_var");
            jsonObject.put("ampcf_it_var",  runtimeValue5 != null ? runtimeValue5 : "");
            return jsonObject.toString();

        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    public static String loadAdmonMaxPFRVRuntime(){
        try{
            String runtimeVariables1 = "ampfrv_var1";
            String runtimeVariables2 = "ampfrv_var2";
            String activeVariable1 = PSRuntime.getRawRuntimeString(runtimeVariables1);
            String activeVariable2 = PSRuntime.getRawRuntimeString(runtimeVariables2);

            // Chooses between the two price-floor RV runtimes by the RV caching experiment's
            // variant, so both features follow that one experiment's assignment.
            int expVariant = Integer.parseInt(Experiment.getChosenVariant(EXP_ADMON_RV_CACHING));

            if (expVariant == 1 && activeVariable1 != null) {
                return activeVariable1;
            } else if (expVariant == 2 && activeVariable2 != null) {
                return activeVariable2;
            }

        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Returns the raw runtime value, or "" when it is absent or the read fails.
     */
    public static String loadAdmonMaxECRuntime(){
        try{
            String runtime = PSRuntime.getRawRuntimeString("amec");
            if (runtime != null) {
                return runtime;
            }

        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";

    }

    /**
     * Same single-runtime read for the DT segment value.
     */
    public static String loadAdmonMaxDTBuildRuntime(){
        try{
            String runtimeVar = PSRuntime.getRawRuntimeString("adm_seg_dt");

            if (runtimeVar != null) {
                return runtimeVar;
            }

        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";
    }

    /**
     * Same single-runtime read for the memory tracking settings.
     */
    public static String loadMemoryTrackingRuntime(){
        try{
            String runtimeVar = PSRuntime.getRawRuntimeString("amtus");

            if (runtimeVar != null) {
                return runtimeVar;
            }

        } catch(Exception ex) {
            Analytics.logException(ex);
        }
        return "";
    }

    /**
     * Fixed to false for this game, whatever the switch maps hold.
     */
    @Override
    public boolean getIsDtBuild() {
        return false;
    }

    /**
     * Reads key 31 of the show-call-for-banners map, which is false for every game id listed.
     */
    @Override
    public boolean getAdmonShowCallForBannersEnabled(){
        return Boolean.TRUE.equals(isShowCallForBannersEnabled.get(31));
    }

    @Override
    public boolean getIsLimitedAdTypesInitEnabled(){
        return Boolean.TRUE.equals(isLimitedAdTypesInitEnabled.get(31));
    }

    /**
     * The install timestamp comes from Game. 0 means the lookup failed.
     */
    @Override
    public long getInstallTime() {
        try {
            return Game.get().getGameInstallTimeStamp();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return 0;
    }

    /**
     * Uses Game.getInstance() rather than Game.get(). An exception leaves the environment as "".
     */
    @Override
    public String getEnvironment() {
        String environment = "";
        try {
            environment = Game.getInstance().getGameEnv();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return environment;
    }

    /**
     * An empty country code stands for a failed lookup.
     */
    @Override
    public String getCountry() {
        String countryCode = "";
        try {
            countryCode = Game.get().getCountryCode();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return countryCode;
    }

    /**
     * Reports the next puzzle, one past the completed count: 12 completed gives 13. A failed
     * lookup returns 0 directly, skipping the +1, so 0 marks failure.
     */
    @Override
    public int getPuzzleNumber() {
        int puzNumber;
        try {
            puzNumber = Game.get().getPuzCompleted();
        } catch (Exception ex) {
            Analytics.logException(ex);
            return 0;
        }
        return puzNumber + 1;
    }

    /**
     * 0 is both the default and the failure value, so it cannot be told apart from a stored time
     * of 0.
     */
    @Override
    public int getLastPurchaseTime() {
        int lastPurchaseTime = 0;
        try {
            lastPurchaseTime = Game.get().getLastPurchaseTime();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return lastPurchaseTime;
    }

    /**
     * If User.get() or getEmail() throws, the exception is logged and "" is returned.
     */
    @Override
    public String getUserEmail() {
        String userEmail = "";
        try {
            userEmail = User.get().getEmail();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return userEmail;
    }

    /**
     * Unlike getUserSyncId, there is no string concatenation here, so a null tracking id is
     * returned as null.
     */
    @Override
    public String getTrackingId() {
        String trackingRefId = "";
        try {
            trackingRefId = User.get().getTrackingRefId();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return trackingRefId;
    }

    /**
     * An empty string means the build update time could not be read.
     */
    @Override
    public String getLastBuildUpdate() {
        try {
            return Game.get().getLastBuildUpdateTime();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return "";
    }

    /**
     * Generic bridge from the mediation layer: ("adsObj", "grantVideoReward", "") becomes a call
     * named "adsObj.grantVideoReward" with an empty payload.
     */
    @Override
    public void makeGameCall(String objName, String callName, String params) {
        Util.sendJSCallBack(objName + "." + callName, params);
    }

    /**
     * Sends the coin amount under "rv" and the game position name under "gpn". The callback is
     * sent even if building the JSON failed.
     */
    @Override
    public void grantCoinOnAdView(int coins, String gamePositionName) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("rv", coins);
            notifyObj.put("gpn", gamePositionName);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Util.sendJSCallBack("mediationGameSpecificObj.grantCoinOnAdView", notifyObj.toString());
    }

    /**
     * Game.get() is called first, with its result and any exception discarded, so the static
     * isFirstLaunch flag is read only after that call has run.
     */
    @Override
    public boolean getFirstLaunch() {
        try{
            Game.get();
        } catch (Exception ex) {
        }
        return Game.isFirstLaunch;
    }

    /**
     * The install source comes straight from PSUtil, with no try block, so any exception there
     * reaches the caller.
     */
    @Override
    public String getUserInstallSource(){
        return PSUtil.getAdjustUserAttribution();
    }

    /**
     * Uses the same position-to-layout mapping as getAudioMobUiConfig, but writes to the shared
     * AudioMobGamePosition.INSTANCE. The last call therefore decides the layout for every later
     * reader.
     */
    @Override
    public void setAudioMobGamePosition(int gamePosition) {

        if(gamePosition == 2) {
            AudioMobGamePosition.INSTANCE.setAudioMobBannerUi(R.layout.audiomob_banner_ui_left);
            AudioMobGamePosition.INSTANCE.setAdSkip(R.id.ad_skip_left);
            AudioMobGamePosition.INSTANCE.setAdTimerRectangle(R.id.ad_timer_rectangle_left);
            AudioMobGamePosition.INSTANCE.setAdRectangle(R.id.ad_rectangle_left);
        } else if(gamePosition == 10) {
            AudioMobGamePosition.INSTANCE.setAudioMobBannerUi(R.layout.audiomob_banner_ui_banner_overlap_right);
            AudioMobGamePosition.INSTANCE.setAdSkip(R.id.ad_skip_banner_overlap_right);
            AudioMobGamePosition.INSTANCE.setAdTimerRectangle(R.id.ad_timer_rectangle_banner_overlap_right);
            AudioMobGamePosition.INSTANCE.setAdRectangle(R.id.ad_rectangle_banner_overlap_right);

        } else {
            AudioMobGamePosition.INSTANCE.setAudioMobBannerUi(R.layout.audiomob_banner_ui_right);
            AudioMobGamePosition.INSTANCE.setAdSkip(R.id.ad_skip_right);
            AudioMobGamePosition.INSTANCE.setAdTimerRectangle(R.id.ad_timer_rectangle_right);
            AudioMobGamePosition.INSTANCE.setAdRectangle(R.id.ad_rectangle_right);
        }
    }

    /**
     * App-open caching is off for game 31, so this returns false.
     */
    @Override
    public boolean getIsAppOpenCachingEnabled(){
        return Boolean.TRUE.equals(isAppOpenCachingEnabled.get(31));
    }

    @Override
    public boolean getIsAdsSoundFeatureEnabled(){
        return Boolean.TRUE.equals(isAdsSoundFeatureEnabled.get(31));
    }

    @Override
    public boolean getIsAdSurfacingBannerFeatureEnabled(){
        return Boolean.TRUE.equals(isAdSurfacingBannerFeatureEnabled.get(31));

    }

    @Override
    public boolean getIsAdSurfacingInterstitialFeatureEnabled(){
        return Boolean.TRUE.equals(isAdSurfacingInterstitialFeatureEnabled.get(31));
    }

    @Override
    public boolean getIsAdSurfacingVideoFeatureEnabled(){
        return Boolean.TRUE.equals(isAdSurfacingVideoFeatureEnabled.get(31));
    }

    @Override
    public boolean getIsAdsSdkInitDelayEnabled(){
        return Boolean.TRUE.equals(isAdsSdkInitDelayEnabled.get(31));
    }

    @Override
    public boolean getIsForceCloseAdsEnabled(){
        return Boolean.TRUE.equals(isForceCloseAdsEnabled.get(31));
    }

    @Override
    public boolean getIsITCachingV3Enabled(){
        return Boolean.TRUE.equals(isITCachingV3Enabled.get(31));
    }

    @Override
    public boolean getIsBannerLoadFailRetryEnabled(){
        return Boolean.TRUE.equals(isBannerLoadFailRetryEnabled.get(31));
    }

    @Override
    public boolean getIsScreenTransitionAdsEnabled(){
        return Boolean.TRUE.equals(isScreenTransitionAdsEnabled.get(31));
    }

    @Override
    public boolean getIsCustomAdapterEnabled(){
        return Boolean.TRUE.equals(isCustomAdapterEnabled.get(31));
    }

    @Override
    public boolean getItAdsPersonalisationEnabled(){
        return Boolean.TRUE.equals(itAdsPersonalisationEnabled.get(31));
    }

    @Override
    public boolean getIsPostBidAdsEnabled(){
        return Boolean.TRUE.equals(isPostBidAdsEnabled.get(31));
    }

    /**
     * Gives the mediation layer the activity class to use, without creating an instance.
     */
    @Override
    public Class<AppActivity> getAppActivityClass() {
        return AppActivity.class;
    }

    /**
     * The key comes from the Constants class rather than a runtime value.
     */
    @Override
    public String getAudioMobApiKey() {
        return Constants.AUDIOMOB_API_KEY;
    }

    @Override
    public String getOdeeoAppKey() {
        return Constants.ODEEO_APP_KEY;
    }

    @Override
    public String getOdeeoIconAdPlacementId() {
        return Constants.ODEEO_ICON_AD_PLACEMENT_ID;
    }

    /**
     * Passes any runtime name through to PSRuntime, so a missing runtime reaches the caller as
     * whatever PSRuntime returns for it.
     */
    @Override
    public String getRuntimeData(String runtimeName) {
        return PSRuntime.getRawRuntimeString(runtimeName);
    }

    /**
     * The CMP decision comes from the Game object. A failed lookup is logged and the user is
     * treated as not in the variant.
     */
    @Override
    public boolean isCMPVariantUser() {
        try {
            Game game = Game.get();
            StringBuilder logMessage = new StringBuilder();
            logMessage = logMessage.append("mediation log: native side: inside isCMPVariantUser: ").append(game.getIsCmpVariantAndCmpNeeded());
            return game.getIsCmpVariantAndCmpNeeded();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
        return false;
    }

    /**
     * Fixed id 31, the same key every switch getter in this class uses.
     */
    @Override
    public int getGameId() {
        return 31;
    }
}
