/*
 * Central constants for the ad module: ad phase numbers, string keys for ad records and
 * back-to-back state, network UID codes, failure-reason codes for STA triggering, and Bright SDK
 * states and revenue figures. Maps and lists are built with the Kotlin MapsKt and CollectionsKt
 * helpers. They are reachable both as static fields and through getters on the single INSTANCE,
 * matching how Java calls a Kotlin object.
 */
package in.mellavo.admon.constants;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class FeatureConstants {

    /**
     * Separate caps per format: 500 for banner impressions and 100 for full-screen ones.
     */
    public static final int AD_BANNER_IMPRESSION_LIMIT = 500;
    public static final int AD_FULL_SCREEN_IMPS_LIMIT = 100;
    public static final int AD_PHASE_0 = 0;
    public static final int AD_PHASE_1 = 1;
    public static final int AD_PHASE_2 = 2;
    public static final int AD_PHASE_3 = 3;
    public static final int AD_PHASE_4 = 4;
    /**
     * These two mode values reuse 1 and 2, the same numbers as AD_PHASE_1 and AD_PHASE_2, so an
     * int alone cannot tell a mode from a phase; keep the two kinds in separate variables.
     */
    public final static int AD_PHASE_REVERT_LOGIC = 1;
    public final static int AD_PHASE_MEMORY_LOGIC = 2;

    /**
     * Two distinct force-close reason strings; KEY_X_BUTTON is a key name, not a third reason.
     */
    public final static String FORCE_CLOSE_NORMAL = "normal_close";
    public final static String X_BUTTON_FORCE_CLOSE = "x_button_close";
    public final static String KEY_X_BUTTON = "x_button";

    public final static String CONFIRMED_CLICK = "cc";

    public final static String RV_SOURCE_W2E_LADDER = "w2e_ladder";
    public final static String RV_SOURCE_MYSTERY_BOX = "mystery_box";

    /**
     * Two distinct long tags, one per back-to-back overlay; if they were equal, anything keyed by
     * tag could not tell the counter from the loading screen.
     */
    public final static long BACK_TO_BACK_AD_COUNTER_TAG = 9902L;
    public final static long BACK_TO_BACK_LOADING_SCREEN_TAG = 9901L;

    public static final int AD_DATA_LIMIT = 100;

    /**
     * Two-letter codes, one per ad network, all seven distinct so each code maps back to a single
     * network.
     */
    public final static String AD_UID_FYBER_NOTATION = "fy";
    public final static String AD_UID_INMOBI_NOTATION = "im";
    public final static String AD_UID_APPLOVIN_NOTATION = "al";
    public final static String AD_UID_PUBMATIC_NOTATION = "pb";
    public final static String AD_UID_ODEEO_NOTATION = "od";
    public final static String AD_UID_MOBILEFUSE_NOTATION = "mf";
    public final static String AD_UID_PREBID_NOTATION = "pr";

    public final static String AD_ADMOB_PRELOADING = "admonPreloading";

    /**
     * Both constants hold "main", so comparing a puzzle value against either gives the same
     * result.
     */
    public final static String AD_MAIN_PUZZLE = "main";
    public final static String AD_STA_PUZZLE_TYPE_MAIN = "main";

    /**
     * INTO, OUT and ANY take 0 to 2, and -1 marks an invalid type, outside that range so it never
     * equals a real one.
     */
    public static final int AD_STA_TYPE_INTO = 0;
    public static final int AD_STA_TYPE_OUT = 1;
    public static final int AD_STA_TYPE_ANY = 2;
    public static final int AD_STA_TYPE_INVALID = -1;
    /**
     * Failure reasons run from 0 to 10 with no gaps; a new reason should take 11, because reusing
     * a number would make two reasons indistinguishable.
     */
    public static final int AD_STA_TRIGGER_FAIL_STA = 0;
    public static final int AD_STA_TRIGGER_FAIL_AO = 1;
    public static final int AD_STA_TRIGGER_FAIL_AUDIO = 2;
    public static final int AD_STA_TRIGGER_FAIL_IT = 3;
    public static final int AD_STA_TRIGGER_FAIL_RV = 4;
    public static final int AD_STA_TRIGGER_FAIL_MP = 5;
    public static final int AD_STA_TRIGGER_FAIL_PUZZLE_GAP = 6;
    public static final int AD_STA_TRIGGER_FAIL_MAX_ADS = 7;
    public static final int AD_STA_TRIGGER_FAIL_TRANSITION_THRESHOLD = 8;
    public static final int AD_STA_TRIGGER_FAIL_AD_NOT_AVAILABLE = 9;
    public static final int AD_STA_TRIGGER_FAIL_PNP_STATUS = 10;

    public static final String AD_STA_SEEN = "STA_SEEN";
    public static final String AD_STA_PUZZLE_GAP = "STA_PUZ_GAP";
    public static final String AD_STA_SCREEN_PUZZLE = "puzzle";


    // P2EAdTuning experiment Constants
    public static final String P2E_AD_TUNING = "p2eAdTuning";
    public static final String W2E_LETTER_REVEAL = "w2e_letter_reveal";
    public static final String W2E_LETTER_REVEAL_V2 = "w2eLetterRevealV2";
    /**
     * Meter variants take 1 and 2 and button variants take 3 and 4, so with these values any
     * number above 2 is a button variant.
     */
    public static final int AD_POPUP_WITH_W2E_METER_1 = 1;
    public static final int AD_POPUP_WITH_W2E_METER_2 = 2;
    public static final int AD_POPUP_WITH_W2E_BUTTON_1 = 3;
    public static final int AD_POPUP_WITH_W2E_BUTTON_2 = 4;


    public static final String AD_POPUP_TYPE_ADS_ON_INACTIVITY = "adsOnInactivity";
    public static final String AD_POPUP_TYPE_RV_AFTER_REWARD = "rvAfterReward";
    public static final String AD_POPUP_DISMISS_CLOSE = "close";
    public static final String AD_POPUP_DISMISS_W2E_TRIGGER = "w2e_trigger";

    public final static String IT_ADS_PERSONALISATION = "itAdsPer";

    /**
     * Key names for per-network ad records. AD_KEY_REV_SUM and AD_KEY_AVERAGE_CPM are snake_case
     * while most others are camelCase, so copy values exactly rather than deriving them from the
     * constant names.
     */
    public final static String AD_KEY_NETWORK = "network";
    public final static String AD_KEY_NETWORK_PLACEMENT_ID = "networkPlacementID";
    public final static String AD_KEY_NETWORK_ERROR = "error";
    public final static String AD_KEY_RETRY_REQUEST_TIME = "retryRequestTime";
    public final static String AD_KEY_CLICKS = "clicks";
    public final static String AD_KEY_IMPS = "imps";
    public final static String AD_KEY_REV_SUM = "revenue_sum";
    public final static String AD_KEY_AVERAGE_CPM = "average_cpm";
    public final static String AD_KEY_LATEST_REQUEST_TIME = "freshRequestTime";
    public final static String AD_KEY_AD_DISPLAY_TIME = "adDisplayTime";
    public final static String AD_KEY_LAST_LOAD_TIME = "lastLoadTime";
    public final static String AD_KEY_REQUEST_ID = "requestId";
    public final static String AD_KEY_REQUEST_TRACK_G = "requestTrackG";
    public final static String AD_KEY_REQUEST_TRACK_O = "requestTrackO";
    public final static String AD_KEY_REQUEST_REASON = "requestReason";
    public final static String AD_KEY_SESSION_COUNT = "sessionCount";
    public final static String AD_KEY_CURRENT_USED_CPM = "current_used_cpm";

    /**
     * The stored key "toBeShownLoadTime" does not match the constant's name, so search by value
     * when tracing stored data.
     */
    public final static String AD_MAX_REV_LOAD_TIME = "toBeShownLoadTime";


    public final static String DOUBLE_BANNERS_POSITION_LEFT = "left";
    public final static String DOUBLE_BANNERS_POSITION_RIGHT = "right";

    /**
     * The key carries a _v2 suffix; changing it would leave values already stored under this key
     * unreachable through the constant.
     */
    public static final String AD_FLUTTER_MIGRATION_STATUS = "FLUTTER_MIGRATION_STATUS_v2";

    public static final String KEY_B2B_SHOWN_COUNT = "b2b_shown_count";
    public static final String KEY_B2B_LAST_SHOWN = "b2b_last_shown";
    public static final String KEY_B2B_FREQUENCY_GAP = "b2b_freq_gap";
    public static final String KEY_B2B_DATA = "b2b_data";

    public static final String BACK_TO_BACK_LOADING_SCREEN = "back_to_back_loading_screen";

    public final static String BRIGHT_SDK_OPT_IN_STATE = "opt_in";
    public final static String BRIGHT_SDK_OPT_OUT_STATE = "opt_out";
    public final static String BRIGHT_SDK_HELP_CENTER_FLOW = "help_center";
    public final static String BRIGHT_SDK_QUEST_CENTER_FLOW = "quest_center";
    public final static String BRIGHT_SDK_AUTO_SURFACE_FLOW = "auto_surface";
    public final static String BRIGHT_SDK_POPUP_FREQ_RESURFACING_FLOW = "popup_freq";
    public final static String BRIGHT_SDK_PUZZLE_GAP_RESURFACING_FLOW = "puzzle_gap";
    public final static String BRIGHT_SDK_WALLET_BALANCE_RESURFACING_FLOW = "wallet_balance";
    public final static String BRIGHT_SDK_FIRST_SURFACING_FLOW = "first_surfacing";

    /**
     * Given in cents. At 0.0002 it is far below every entry of BRIGHT_SDK_COUNTRY_TO_REV_MAP, the
     * lowest of which is 0.002.
     */
    public static final double BRIGHT_SDK_DEFAULT_REV_IN_CENTS = 0.0002;
    public final static String BRIGHT_SDK_FEATURE = "brightSdk";
    public final static String BRIGHT_SDK_ACCEPT = "accept";
    public final static String BRIGHT_SDK_REJECT = "reject";

    /**
     * 60 seconds times 60 minutes; dividing a seconds count by it gives whole hours, for example
     * 7200 / 3600 = 2.
     */
    public static final int SECONDS_IN_HOUR = 3600;

    /**
     * INSTANCE is built before the maps and lists below, since static fields initialise in source
     * order. An empty constructor keeps that safe: code added to it would see those fields still
     * null. The getters read the static fields at call time, so they return the built values.
     */
    public static final FeatureConstants INSTANCE = new FeatureConstants();

    /**
     * Keys 0 to 4 map to surface names; Map.get with any other int returns null, so callers need
     * their own default.
     */
    public static final Map<Integer, String> AD_APP_OPEN_SURFACE_SCREEN_MAP = MapsKt.mapOf(
            new Pair<>(0, "actual_minimize"),
            new Pair<>(1, "payment"),
            new Pair<>(2, "help_center"),
            new Pair<>(3, "banner_click"),
            new Pair<>(4, "other_screens")
    );

    /**
     * The staging and prod configs share the same three keys (url, subscriptionId, publicKey), so
     * code can switch environments by choosing the map without changing any lookups.
     */
    public static final Map<String, String> AD_UID_STAGING_CONFIG = MapsKt.mapOf(
            new Pair<>("url", "https://operator-integ.uidapi.com"),
            new Pair<>("subscriptionId", "YOUR_STAGING_SUBSCRIPTION_ID"),
            new Pair<>("publicKey", "YOUR_STAGING_PUBLIC_KEY")
    );

    public static final Map<String, String> AD_UID_PROD_CONFIG = MapsKt.mapOf(
            new Pair<>("url", "https://prod.uidapi.com"),
            new Pair<>("subscriptionId", "YOUR_PROD_SUBSCRIPTION_ID"),
            new Pair<>("publicKey", "YOUR_PROD_PUBLIC_KEY")
    );

    /**
     * Each runtime list holds the variant names for one experiment; the two back-to-back lists
     * have three sets, the others two.
     */
    public static final List<String> GAME_PLACEMENT_INTERSTITIAL_FORCE_CLOSE_V2_RUNTIMES = CollectionsKt.listOf(
            "admon_inter_force_close_x_button_set1",
            "admon_inter_force_close_x_button_set2"
    );

    public static final List<String> GAME_PLACEMENT_W2E_FORCE_CLOSE_V2_RUNTIMES = CollectionsKt.listOf(
            "admon_w2e_force_close_x_button_set1",
            "admon_w2e_force_close_x_button_set2"
    );

    public static final List<String> GAME_PLACEMENT_MID_PUZZLE_FORCE_CLOSE_V2_RUNTIMES = CollectionsKt.listOf(
            "admon_mid_inter_force_close_x_button_set1",
            "admon_mid_inter_force_close_x_button_set2"
    );

    public static final List<String> GAME_PLACEMENT_BACK_TO_BACK_IT_FORCE_CLOSE_V2_RUNTIMES = CollectionsKt.listOf(
            "admon_back_to_back_it_x_button_set1",
            "admon_back_to_back_it_x_button_set2",
            "admon_back_to_back_it_x_button_set3"
    );

    public static final List<String> GAME_PLACEMENT_BACK_TO_BACK_RV_FORCE_CLOSE_V2_RUNTIMES = CollectionsKt.listOf(
            "admon_back_to_back_rv_x_button_set1",
            "admon_back_to_back_rv_x_button_set2",
            "admon_back_to_back_rv_x_button_set3"
    );

    /**
     * Pairs each experiment name with its runtime list. "admon_b2b_ads" appears twice, once with
     * the IT list and once with the RV list, so a search that stops at the first name match only
     * ever finds the IT list; iterate all pairs to get both.
     */
    public static final List<Pair<String, List<String>>> FORCE_CLOSE_V2_EXPERIMENT_LIST = CollectionsKt.listOf(
            new Pair<>("admon_inter_force_close_x_button", GAME_PLACEMENT_INTERSTITIAL_FORCE_CLOSE_V2_RUNTIMES),
            new Pair<>("admon_w2e_force_close_x_button", GAME_PLACEMENT_W2E_FORCE_CLOSE_V2_RUNTIMES),
            new Pair<>("admon_mid_puzzle_it", GAME_PLACEMENT_MID_PUZZLE_FORCE_CLOSE_V2_RUNTIMES),
            new Pair<>("admon_b2b_ads", GAME_PLACEMENT_BACK_TO_BACK_IT_FORCE_CLOSE_V2_RUNTIMES),
            new Pair<>("admon_b2b_ads", GAME_PLACEMENT_BACK_TO_BACK_RV_FORCE_CLOSE_V2_RUNTIMES)
    );

    /**
     * Five placement names in the same order as the five pairs in FORCE_CLOSE_V2_EXPERIMENT_LIST,
     * so index i of one lines up with index i of the other; for example, index 3 is
     * back_to_back_it and the IT runtime list. Reorder both together or not at all.
     */
    public static final List<String> EXPERIMENT_LIST_TO_GAME_PLACEMENT = CollectionsKt.listOf(
            "interstitials",
            "videos",
            "mid_puzzle_inter",
            "back_to_back_it",
            "back_to_back_rv"
    );

    /**
     * Keyed by two-letter ISO 3166 country codes in three tiers: US at 0.032, eleven countries at
     * 0.005 and seven at 0.002. Map.get returns null for any unlisted code such as "IN", so a
     * caller must check before unboxing to double.
     */
    public static final Map<String, Double> BRIGHT_SDK_COUNTRY_TO_REV_MAP = MapsKt.mapOf(
            new Pair<>("US", 0.032),
            new Pair<>("FR", 0.005),
            new Pair<>("DE", 0.005),
            new Pair<>("ES", 0.005),
            new Pair<>("GB", 0.005),
            new Pair<>("CA", 0.005),
            new Pair<>("IT", 0.005),
            new Pair<>("AU", 0.005),
            new Pair<>("NL", 0.005),
            new Pair<>("JP", 0.005),
            new Pair<>("DK", 0.005),
            new Pair<>("NZ", 0.005),
            new Pair<>("BE", 0.002),
            new Pair<>("AT", 0.002),
            new Pair<>("CH", 0.002),
            new Pair<>("FI", 0.002),
            new Pair<>("SE", 0.002),
            new Pair<>("IE", 0.002),
            new Pair<>("KR", 0.002)
    );

    // Private constructor to prevent instantiation
    private FeatureConstants() {}

    /**
     * Getters in Kotlin property style. Each returns the static object itself, so INSTANCE.getX()
     * and the field X are the same reference.
     */
    @NotNull
    public final Map<Integer, String> getAD_APP_OPEN_SURFACE_SCREEN_MAP() { return AD_APP_OPEN_SURFACE_SCREEN_MAP; }

    @NotNull
    public final Map<String, String> getAD_UID_PROD_CONFIG() { return AD_UID_PROD_CONFIG; }

    @NotNull
    public final Map<String, String> getAD_UID_STAGING_CONFIG() { return AD_UID_STAGING_CONFIG; }

    @NotNull
    public final Map<String, Double> getBRIGHT_SDK_COUNTRY_TO_REV_MAP() { return BRIGHT_SDK_COUNTRY_TO_REV_MAP; }

    @NotNull
    public final List<String> getEXPERIMENT_LIST_TO_GAME_PLACEMENT() { return EXPERIMENT_LIST_TO_GAME_PLACEMENT; }

    @NotNull
    public final List<Pair<String, List<String>>> getFORCE_CLOSE_V2_EXPERIMENT_LIST() { return FORCE_CLOSE_V2_EXPERIMENT_LIST; }

    @NotNull
    public final List<String> getGAME_PLACEMENT_BACK_TO_BACK_IT_FORCE_CLOSE_V2_RUNTIMES() { return GAME_PLACEMENT_BACK_TO_BACK_IT_FORCE_CLOSE_V2_RUNTIMES; }

    @NotNull
    public final List<String> getGAME_PLACEMENT_BACK_TO_BACK_RV_FORCE_CLOSE_V2_RUNTIMES() { return GAME_PLACEMENT_BACK_TO_BACK_RV_FORCE_CLOSE_V2_RUNTIMES; }

    @NotNull
    public final List<String> getGAME_PLACEMENT_INTERSTITIAL_FORCE_CLOSE_V2_RUNTIMES() { return GAME_PLACEMENT_INTERSTITIAL_FORCE_CLOSE_V2_RUNTIMES; }

    @NotNull
    public final List<String> getGAME_PLACEMENT_MID_PUZZLE_FORCE_CLOSE_V2_RUNTIMES() { return GAME_PLACEMENT_MID_PUZZLE_FORCE_CLOSE_V2_RUNTIMES; }

    @NotNull
    public final List<String> getGAME_PLACEMENT_W2E_FORCE_CLOSE_V2_RUNTIMES() { return GAME_PLACEMENT_W2E_FORCE_CLOSE_V2_RUNTIMES; }
};
