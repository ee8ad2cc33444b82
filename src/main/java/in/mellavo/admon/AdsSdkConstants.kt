/*
 * Holds the shared vocabulary of the ads layer. It has string keys for stored data, tracking event
 * names, experiment and runtime identifiers, and integer codes for ad types, placements, mediation
 * sources and statuses, plus a few lookup maps and lists. Everything sits in the companion object,
 * so callers read values as AdsSdkConstants.NAME and never need an instance. The maps turn these
 * codes into the short strings used in tracking and runtime keys, and the lists give fixed
 * iteration orders over the integer codes. Values are matched by equality, so two constants with
 * the same value cannot be told apart once passed along.
 */
package `in`.mellavo.admon

/**
 * The class body itself is empty; every value lives in the companion object, so an instance of
 * this class carries nothing of use.
 */
class AdsSdkConstants {
    /**
     * Constants marked const are inlined at each use at compile time, which lets the lists and
     * maps near the top refer to const values declared further down. The non-const vals are built
     * once, in declaration order, when the companion is first touched.
     */
    companion object {
        /**
         * POSTBID_LOG_FILTER, AUDIO_LOG_FILTER and multi_mediation_LOG_FILTER all begin with this
         * exact prefix. Filtering logs on LOG_FILTER therefore also shows their lines, while
         * filtering on one of the longer ones narrows to that area alone.
         */
        const val LOG_FILTER = "mediation log: adsSdk: "
        const val POSTBID_LOG_FILTER = "mediation log: adsSdk: postBid: "
        const val AUDIO_LOG_FILTER = "mediation log: adsSdk: audioads: "
        /**
         * These two-letter network keys are a separate set from the codes in
         * NETWORK_NAMES_ABBREVIATIONS. For example, BIDMACHINE_NET_KEY is "bd" while that map
         * gives "bid" for "bidmachine", so a value from one set never matches the other.
         */
        const val BIDMACHINE_NET_KEY = "bd"
        const val APPLOVIN_NET_KEY = "ap"
        const val INMOBI_NET_KEY = "im"
        const val APPLOVIN_MEDIATION_KEY = "YOUR_APPLOVIN_SDK_KEY"
        const val ADMON_FEATURES_DATA_STORE = "ADMON_FEATURES_DATA_STORE"
        const val ADMOB_PRELOADING = "admonPreloading"
        const val KEY_AVERAGE_CPM = "average_cpm"
        const val KEY_CURRENT_USED_CPM = "current_used_cpm"
        const val KEY_SESSION_COUNT = "sessionCount"
        const val KEY_REV_SUM = "revenue_sum"
        const val KEY_IMPS = "imps"
        const val KEY_CLICKS = "clicks"
        const val NO_FLOOR = "no_floor"
        const val MIN_FLOOR = "min_floor"
        const val MAX_FLOOR = "max_floor"
        const val NO_CEIL = "no_ceil"
        const val MIN_CEIL = "min_ceil"
        const val FLOOR_MULTIPLIER_1 = "floor_multiplier_1"
        const val FLOOR_MULTIPLIER_2 = "floor_multiplier_2"
        const val CEIL_MULTIPLIER_1 = "ceil_multiplier_1"
        const val CEIL_MULTIPLIER_2 = "ceil_multiplier_2"
        /**
         * Lists each of the seven GAME_PLACEMENT codes once, in the value order 2, 1, 3, 4, 5, 7,
         * 6 rather than numerically. A position in this list is not the placement code, so find
         * entries by value, not by index.
         */
        val placementArray = listOf(GAME_PLACEMENT_BANNER, GAME_PLACEMENT_INTERSTITIAL, GAME_PLACEMENT_REWARDED, GAME_PLACEMENT_APP_OPEN, GAME_PLACEMENT_MID_PUZZLE, GAME_PLACEMENT_SCREEN_TRANSITION, GAME_PLACEMENT_AUDIO)
        /**
         * Covers the seven numeric MEDIATION_SOURCE ids 1 to 7, listed as 1, 3, 4, 5, 6, 2, 7.
         * MEDIATION_SOURCE_NAME_IRONSOURCE has no numeric id and so never shows up when iterating
         * this list.
         */
        val mediationSourceArray = listOf(MEDIATION_SOURCE_MAX, MEDIATION_SOURCE_PB, MEDIATION_SOURCE_LP, MEDIATION_SOURCE_ADMOB, MEDIATION_SOURCE_PREBID, MEDIATION_SOURCE_ODEEO, MEDIATION_SOURCE_AUDIOMOB)
        /**
         * Holds the AD_TYPE values 2, 1, 3, 4, 7, 8. AD_TYPE_AUDIO (6) is not included and no ad
         * type uses 5, so a loop over this list never visits either value.
         */
        val adTypeArray = listOf(AD_TYPE_BANNER, AD_TYPE_INTERSTITIAL, AD_TYPE_REWARDED, AD_TYPE_APP_OPEN, AD_TYPE_AUDIO_REWARDED, AD_TYPE_AUDIO_SKIPPABLE)

        /** Seconds in a day, for midnight and day arithmetic on unix timestamps in seconds. */
        const val DAY_UNIX_TIME_INTERVAL = 86400L
        /** Force-close runtime keys: "<placement>_<ad type>", as written in the force-close runtimes. */
        val PLACEMENT_TYPE_ABBREVIATIONS = mapOf(GAME_PLACEMENT_INTERSTITIAL to "interstitials", GAME_PLACEMENT_REWARDED to "videos", GAME_PLACEMENT_MID_PUZZLE to "mid_puzzle_inter", 8 to "back_to_back_it", 9 to "back_to_back_rv")
        /**
         * Paired with the placement map above to build "<placement>_<ad type>" keys:
         * GAME_PLACEMENT_REWARDED (3) and AD_TYPE_REWARDED (3) give "videos_rewarded". Only ad
         * types 1 to 4 have entries here, so a get for an audio type returns null. The placement
         * map's raw keys 8 and 9 lie outside the declared placement range 1 to 7, so a new
         * placement constant with either value would collide with them.
         */
        val AD_TYPE_ABBREVIATIONS = mapOf(AD_TYPE_INTERSTITIAL to "interstitial", AD_TYPE_BANNER to "banner", AD_TYPE_REWARDED to "rewarded", AD_TYPE_APP_OPEN to "app_open")
        /** Sanitized network names whose ads are never force closed. */
        val FORCE_CLOSE_ANDROID_NETWORKS_HARDCODED_OFF = listOf<String>()
        /**
         * Empty like the Android list, so a contains check on either list returns false for every
         * network name.
         */
        val FORCE_CLOSE_IOS_NETWORKS_HARDCODED_OFF = listOf<String>()
        /** Lower-case codes of the tier-1 countries. */
        val T1_COUNTRIES = listOf("us", "ca", "gb", "au", "nz", "de", "fr", "jp")
        /** Custom-adapter networks whose full-screen waterfall restarts when their ad closes. */
        val restartOnCloseNetworks = listOf(NETWORK_BIDMACHINE, NETWORK_INMOBI, NETWORK_VUNGLE)

        /**
         * restartOnCloseNetworks above reads three of these before their declaration, which works
         * because they are const; keep them const. Every value here is also a key in
         * NETWORK_NAMES_ABBREVIATIONS, for example NETWORK_INMOBI looks up to "inm" and
         * NETWORK_AUDIOMOB to "amb".
         */
        const val NETWORK_BIDMACHINE = "bidmachine"
        const val NETWORK_APPLOVIN = "applovin"
        const val NETWORK_INMOBI = "inmobi"
        const val NETWORK_VUNGLE = "vungle"
        const val NETWORK_ODEEO = "odeeo"
        const val NETWORK_AUDIOMOB = "audiomob"

        /**
         * Keys are all lowercase letters with no spaces, digits or punctuation. A raw network name
         * must be normalised the same way before lookup, or get returns null. Several keys share
         * one code: three map to "apl" and two each to "adm", "adx", "aps", "fyb", "inm" and
         * "vun". Reversing the map from code to name therefore gives no unique name.
         */
        val NETWORK_NAMES_ABBREVIATIONS = mapOf(
            "amazonadmarketplace" to "aps",
            "aps" to "aps",
            "dtexchange" to "fyb",
            "fyber" to "fyb",
            "liftoffmonetize" to "vun",
            "vungle" to "vun",
            "admanager" to "adx",
            "googleadmanager" to "adx",
            "admob" to "adm",
            "applovin" to "apl",
            "applovindirectsold" to "apl",
            "applovinexchange" to "apl",
            "bidmachine" to "bid",
            "chartboost" to "cbt",
            "facebook" to "fan",
            "googleadmob" to "adm",
            "draratix" to "hyp",
            "inmobi" to "inm",
            "inmobicustomnetwork" to "inm",
            "ironsource" to "irn",
            "mintegral" to "min",
            "mobilefuse" to "mob",
            "moloco" to "mol",
            "odeeo" to "odeeo",
            "unityads" to "uni",
            "verve" to "pub",
            "smaato" to "sma",
            "audiomob" to "amb",
            "pangle" to "pan",
            "bigo" to "big",
            "ogury" to "ogu",
            "tapjoy" to "tap"
        )
        /**
         * Store names are compared by string value, so readers and writers of a store stay paired
         * only while all of them use the same constant. Editing a value here moves every user of
         * the constant to the new name together.
         */
        const val AD_UNIT_DAY_DATA_STORE = "AD_UNIT_DAY_DATA"
        const val AD_TYPE_DAY_DATA_STORE = "AD_TYPE_DAY_DATA"
        const val LAST_APP_PAUSE_TIME_STORE = "LAST_APP_PAUSE_TIME"
        const val CRASHES_DATA_STORE = "CRASHES_DATA_STORE"
        const val GAME_REQUEST_DAY_DATA_STORE = "GAME_REQUEST_DAY_DATA"
        /**
         * The AD_TYPE_NAME and AD_UNIT_NAME constants share the strings "BANNER", "INTERSTITIAL"
         * and "APP_OPEN". A map keyed by these strings cannot tell an ad type from an ad unit of
         * the same name. VIDEO_1 to VIDEO_3 and RV_BACKFILL exist only as unit names, and
         * MID_INTERSTITIAL only as a type name.
         */
        const val AD_TYPE_NAME_INTERSTITIAL = "INTERSTITIAL"
        const val AD_TYPE_NAME_BANNER = "BANNER"
        const val AD_TYPE_NAME_REWARDED = "REWARDED"
        const val AD_TYPE_NAME_APP_OPEN = "APP_OPEN"
        const val AD_UNIT_NAME_BANNER = "BANNER"
        const val AD_UNIT_NAME_INTERSTITIAL = "INTERSTITIAL"
        const val AD_UNIT_NAME_APP_OPEN = "APP_OPEN"
        const val AD_UNIT_NAME_VIDEO_1 = "VIDEO_1"
        const val AD_UNIT_NAME_VIDEO_2 = "VIDEO_2"
        const val AD_UNIT_NAME_VIDEO_3 = "VIDEO_3"
        const val AD_UNIT_NAME_RV_BACKFILL = "RV_BACKFILL"
        const val AD_TYPE_NAME_MID_INTERSTITIAL = "MID_INTERSTITIAL"
        /**
         * The numeric ad types skip 5, and AD_TYPE_AUDIO (6) stands apart from the audio subtypes
         * 7 and 8. A new ad type must avoid 1 to 4 and 6 to 8; 5 is the only unused value below 9.
         */
        const val AD_TYPE_INTERSTITIAL = 1
        const val AD_TYPE_BANNER = 2
        const val AD_TYPE_REWARDED = 3
        const val AD_TYPE_APP_OPEN = 4
        const val AD_TYPE_AUDIO = 6
        const val AD_TYPE_AUDIO_REWARDED = 7
        const val AD_TYPE_AUDIO_SKIPPABLE = 8
        /**
         * Equals DAY_UNIX_TIME_INTERVAL times 1000. Mixing it with second-based timestamps is off
         * by a factor of 1000: a day's worth of seconds, 86400, read as milliseconds is only 86.4
         * seconds.
         */
        const val MILLISECONDS_IN_DAY = 86400000L
        /**
         * Multiplying by MILLISECONDS_IN_DAY gives 365 × 86,400,000 = 31,536,000,000, beyond
         * Int.MAX_VALUE of 2,147,483,647. The product is right only because MILLISECONDS_IN_DAY is
         * a Long, so keep a Long operand whenever an Int day count is scaled.
         */
        const val DAYS_IN_YEAR = 365
        const val FULL_SCREEN_IMPRESSION_DATA_STORE = "FULL_SCREEN_IMPRESSION_DATA_STORE"
        const val LAST_DAU_MIDNIGHT_TIME = "LAST_DAU_MIDNIGHT_TIME_STORE"

        const val USER_DATA_STORE = "USER_DATA_STORE"
        const val MULTI_MEDIATION_ENABLED_STORE = "multi_mediation_flag"
        const val LAST_RV_IMP_STORE = "LAST_RV_SEEN_TIME"
        /**
         * This value begins with "BANNER", the same string as AD_TYPE_NAME_BANNER and
         * AD_UNIT_NAME_BANNER. A startsWith check on "BANNER" therefore matches it too, while an
         * equality check does not.
         */
        const val USER_TYPE_BANNER_TABLET = "BANNER_TABLET"

        // User Phase
        const val LIMITED_AD_TYPES_USER_PHASE_STORE = "limited_ad_type_user_phase"

        // flock ids
        const val TRIP_GID = 9
        const val JAM_GID = 11
        const val BLISS_GID = 14
        const val PLANET_GID = 15
        const val EXPLORER_GID = 17
        const val SEARCH_GID = 22
        const val TOUR_GID = 31

        // sta functionalities
        const val STA_SEEN = "STA_SEEN"
        const val STA_PUZZLE_GAP = "STA_PUZ_GAP"

        // banner preload impressions limit
        const val BANNER_IMPRESSION_LIMIT = 500

        // full screen ads impressions limit
        const val FULL_SCREEN_IMPS_LIMIT = 100

        // double banners for tablets
        const val DOUBLE_BANNERS_FOR_TABLETS = "dbft"
        const val DOUBLE_BANNERS_POSITION_LEFT = "left"
        const val DOUBLE_BANNERS_POSITION_RIGHT = "right"
        const val DATA_LIMIT = 100

        /**
         * The literal exceeds the Int range, so Kotlin types it as Long without an L suffix.
         * Comparisons and arithmetic against it happen in Long.
         */
        const val LIFETIME_DATA_TIMESTAMP = 253402300800000
        // ad unit name for json storage
        const val AD_UNIT_JSON_STORE = "AD_UNIT_JSON_STORE"

        const val AD_TRACK_INTERSTITIAL = "interstitial"
        const val AD_TRACK_BANNER = "banner"
        const val AD_TRACK_W2E = "w2e"
        const val AD_TRACK_APP_OPEN = "app_open"

        // iads inmobi thresholds
        const val IADS_INMOBI_FULL_SCREEN_THRESHOLD = 10
        const val IADS_INMOBI_BANNER_THRESHOLD = 50

        // screens and puzzle types eligible for screen transition ads in jam
        val SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE: List<String> = listOf("puzzle")
        /**
         * The single entries equal JAM_SCREEN_PUZZLE ("puzzle"), and JAM_PUZZLE_TYPE_MAIN and
         * MAIN_PUZZLE (both "main"). A contains check on these lists acts as an equality check
         * against those constants until more entries are added.
         */
        val SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE_TYPE: List<String> = listOf("main")

        //iads flags
        const val IADS_INMOBI_ADJUSTMENT_VALUES_STORE = "IADS_INMOBI_ADJUSTMENT_VALUES"
        const val IADS_INMOBI_ADJUSTMENT_FLAG = "IADS_INMOBI_ADJUSTMENT_FLAG_v2"
        const val IADS_VUNGLE_ADJUSTMENT_VALUES_STORE = "IADS_VUNGLE_ADJUSTMENT_VALUES"
        const val IADS_VUNGLE_ADJUSTMENT_FLAG = "IADS_VUNGLE_ADJUSTMENT_FLAG_v2"
        const val IADS_INMOBI_CATEGORY_SHARK = "shark"
        const val IADS_INMOBI_CATEGORY_DOLPHIN = "dolphin"
        const val IADS_INMOBI_CATEGORY_WHALE = "whale"
        const val IADS_INMOBI_CATEGORY_MINNOW = "minnow"
        const val IADS_TRACKING_TIME_STORE = "IADS_TRACKING_TIME"
        // data store for pb request id
        const val PB_REQUEST_ID_STORE_PREFIX = "PB_RID"

        // Placement constant
        const val GAME_PLACEMENT_INTERSTITIAL = 1
        /**
         * Placement codes are declared out of order but run 1 to 7 with no gap. Codes 1 to 4 equal
         * AD_TYPE_INTERSTITIAL, BANNER, REWARDED and APP_OPEN, and GAME_PLACEMENT_AUDIO equals
         * AD_TYPE_AUDIO at 6. Putting both families into one Int-keyed map lets entries overwrite
         * each other.
         */
        const val GAME_PLACEMENT_REWARDED = 3
        const val GAME_PLACEMENT_APP_OPEN = 4
        const val GAME_PLACEMENT_BANNER = 2
        const val GAME_PLACEMENT_MID_PUZZLE = 5
        const val GAME_PLACEMENT_AUDIO = 6
        const val GAME_PLACEMENT_SCREEN_TRANSITION = 7

        // screen transition status constants
        const val SCREEN_TRANSITION_TRIGGER_FAIL_STA = 0
        /**
         * Trigger-fail codes run 0 to 10 with no gaps or repeats, one per reason, so a new reason
         * would take 11. Reusing an existing value would make two reasons indistinguishable
         * wherever the code is recorded.
         */
        const val SCREEN_TRANSITION_TRIGGER_FAIL_AO = 1 // for app open
        const val SCREEN_TRANSITION_TRIGGER_FAIL_AUDIO = 2
        const val SCREEN_TRANSITION_TRIGGER_FAIL_IT = 3 // for interstitial
        const val SCREEN_TRANSITION_TRIGGER_FAIL_RV = 4
        const val SCREEN_TRANSITION_TRIGGER_FAIL_MP = 5
        const val SCREEN_TRANSITION_TRIGGER_FAIL_PUZZLE_GAP = 6
        const val SCREEN_TRANSITION_TRIGGER_FAIL_MAX_ADS = 7
        const val SCREEN_TRANSITION_TRIGGER_FAIL_TRANSITION_THRESHOLD = 8
        const val SCREEN_TRANSITION_TRIGGER_FAIL_AD_NOT_AVAILABLE = 9
        // User PnP status
        const val SCREEN_TRANSITION_TRIGGER_FAIL_PNP_STATUS = 10

        // screen transition ad types
        const val SCREEN_TRANSITION_TYPE_INVALID = -1
        /**
         * INVALID is -1, outside the 0 to 2 range of real transition types, so a check for value
         * >= 0 separates it. ANY (2) is a value of its own, not a bitwise union of INTO (0) and
         * OUT (1), which would give 1.
         */
        const val SCREEN_TRANSITION_TYPE_INTO = 0
        const val SCREEN_TRANSITION_TYPE_OUT = 1
        const val SCREEN_TRANSITION_TYPE_ANY = 2

        // Data stores
        const val PUZZLE_CLEARS_DATA_STORE = "PUZZLE_CLEARS_DATA_STORE"

        // Track P/F/R
        const val AD_TRACKING_PB = "ad_tracking_pb"
        const val AD_TRACKING_ADMON_BRIGHT = "ad_tracking_admon_bright"
        const val AD_TRACKING_MAX = "ad_tracking_max"
        const val AD_TRACKING_ADMON_ERROR = "admon_error"
        const val AD_TRACKING_SUCCESS = "success"
        const val AD_TRACKING_FAIL = "fail"
        const val AD_TRACKING_DEBUG = "ad_tracking_debug"
        const val AD_TRACKING_COMPLETE = "complete"
        const val AD_TRACKING_AD_UNIT_INIT = "ad_unit_init"
        const val AD_TRACKING_MULTIPLE_BANNERS = "multiple_banners"

        // ad tracking for P/F/R
        const val AD_TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative"
        const val AD_TRACK_AD_TRACKING_ADMON = "ad_tracking_admon"
        /**
         * "ad_tracking" is a prefix of AD_TRACK_AD_TRACKING_CREATIVE, AD_TRACK_AD_TRACKING_ADMON,
         * AD_TRACK_AMPRELOAD and of AD_TRACKING_PB, MAX, DEBUG and ADMON_BRIGHT. A startsWith
         * match on it catches all of them, so compare whole strings to tell them apart;
         * AD_TRACKING_ADMON_ERROR lacks the prefix.
         */
        const val AD_TRACK_AD_TRACKING = "ad_tracking"
        const val AD_TRACK_LOGO_POSITION = "logo_position"
        const val AD_TRACK_HIDDEN = "hidden"
        const val AD_TRACK_REQUEST_FAILED = "request_failed"
        const val AD_TRACK_LOAD_FAIL = "load_fail"
        const val AD_TRACK_VIEW_FAIL = "view_fail"
        const val AD_TRACK_CLOSE = "close"
        const val AD_TRACK_AUDIO_ADS = "audioAds"
        const val AD_TRACK_AUDIO_ADS_REWARDED = "audio_rewarded"
        const val AD_TRACK_AUDIO_ADS_SKIPPABLE = "audio_skippable"
        const val AD_TRACK_AMPRELOAD = "ad_tracking_ampreload"
        const val AD_TRACK_END = "end"
        const val AD_TRACK_PAUSE = "pause"
        const val AD_TRACK_START = "start"
        const val AD_TRACK_DESTROY = "destroy"
        const val AD_TRACK_CLICK = "click"
        const val AD_TRACK_GRANT_APPROVED = "grant_approved"
        const val AD_TRACK_GRANT = "grant"
        const val AD_TRACK_INIT_CALLBACK = "init_callback"
        const val AD_TRACK_VIEW_REQUEST = "view_request"
        const val AD_TRACK_GAME_VIEW_REQUEST = "game_view_request"
        const val AD_TRACK_LOAD = "load"
        const val AD_TRACK_REQUEST = "request"
        /**
         * "view" is also the value of REQUEST_REASON_AD_VIEWED, and a prefix of view_request,
         * view_fail and view_caching_cpm. Once written out, such a string cannot be traced back to
         * a single constant.
         */
        const val AD_TRACK_VIEW = "view"
        const val AD_TRACK_VIEW_CACHING_CPM = "view_caching_cpm"
        const val AD_TRACK_GAME_SHOW = "game_show"
        const val AD_TRACK_REQUEST_TIMEOUT = "request_timeout"
        const val AD_TRACK_PRELOAD_REQUEST_START = "preload_request_start"
        const val AD_TRACK_PLACEMENT_TYPE_INFO = "placement_type_info"
        const val AD_TRACK_MID_INTERSTITIAL = "mid_interstitial"
        const val AD_TRACK_AD_UNIT_INITIALIZE = "ad_unit_initialize"
        /**
         * The short labels "fm1" and "fm2" are separate strings from the long FLOOR_MULTIPLIER_1
         * and FLOOR_MULTIPLIER_2 keys near the top, and never match them.
         */
        const val AD_TRACK_FLOOR_MULTIPLIER_1 = "fm1"
        const val AD_TRACK_FLOOR_MULTIPLIER_2 = "fm2"
        const val AD_TRACK_SESSION_START_MULTIPLIER = "session_start_multiplier"
        const val AD_TRACK_AFTER_LOAD_MULTIPLIER = "after_load_multiplier"

        const val TRACK_BRIGHT_SDK_POPUP = "brightsdk_popup"
        const val TRACK_BRIGHT_SDK_ILRD = "bright_ilrd"
        const val TRACK_SCREEN_TRANSITION = "screen_transition"
        const val TRACK_ADMOB_ILRD = "admob_ilrd"
        const val TRACK_POSTBID_ILRD = "postbid_ilrd"
        const val TRACK_MAX_ILRD = "max_ilrd"
        const val TRACK_ODEEO_ILRD = "odeeo_ilrd"
        const val TRACK_AUDIOMOB_ILRD = "audiomob_ilrd"
        /**
         * TRACK_IADS has the same value as IADS_FEATURE, and TRACK_W2E_VARIABLE_REWARD the same as
         * AD_EXP_W2E_VARIABLE_REWARD. A string check cannot say which member of either pair a
         * value came from.
         */
        const val TRACK_IADS = "iads"
        const val TRACK_CASH = "cash"
        const val TRACK_ELIGIBILITY = "eligibility"
        const val TRACK_HISTORIC_DEBUG = "historic_debug"
        const val TRACK_HISTORIC_PLACEMENT_TRACKING = "historic_placement_tracking"
        const val TRACK_VALUES = "values"
        const val TRACK_CODE_INIT_CALLBACK = "code_init_callback"
        const val TRACK_USER_FREQUENCY_INCREASES = "user_frequency_increase"
        const val TRACK_RUNTIME_ERROR = "runtime_error"

        const val TRACK_STA_TRIGGER_FAIL = "trigger_fail"
        const val TRACK_STA_TRANSITION_ELIGIBILITY_FAIL = "transition_eligibility_fail"
        const val TRACK_USER_ELIGIBILITY = "user_eligibility"
        const val TRACK_W2E_VARIABLE_REWARD = "w2e_variable_reward"

        //request tracking constants
        const val AD_TRACK_AD_NOT_LOADED = "ad_not_loaded"
        const val AD_TRACK_AD_NOT_HIGHEST = "ad_not_highest"

        // mediation sources
        const val MEDIATION_SOURCE_MAX = 1
        /**
         * Numeric ids and two-letter codes are separate constants: MAX has id 1 and code "MX",
         * ODEEO 2 and "OD", ADMOB 5 and "AM", AUDIOMOB 7 and "AU". POSTBID has a code and a name
         * but no id, LP has an id and a code but no name, and PREBID has an id and a name but no
         * code.
         */
        const val MEDIATION_SOURCE_CODE_MAX = "MX"
        const val MEDIATION_SOURCE_NAME_MAX = "MAX"
        const val MEDIATION_SOURCE_CODE_POSTBID = "PB"
        const val MEDIATION_SOURCE_NAME_POSTBID = "POSTBID"
        const val MEDIATION_SOURCE_ODEEO = 2
        const val MEDIATION_SOURCE_CODE_ODEEO = "OD"
        const val MEDIATION_SOURCE_NAME_ODEEO = "ODEEO"
        const val MEDIATION_SOURCE_PB = 3
        const val MEDIATION_SOURCE_CODE_LP = "LP"
        const val MEDIATION_SOURCE_NAME_PREBID = "PREBID"
        const val MEDIATION_SOURCE_NAME_AUDIOMOB = "AUDIOMOB"
        const val MEDIATION_SOURCE_NAME_ADMOB = "ADMOB"
        const val MEDIATION_SOURCE_NAME_IRONSOURCE = "IS"
        const val MEDIATION_SOURCE_LP = 4
        const val MEDIATION_SOURCE_ADMOB = 5
        const val MEDIATION_SOURCE_CODE_ADMOB = "AM"
        const val MEDIATION_SOURCE_PREBID = 6
        const val MEDIATION_SOURCE_AUDIOMOB = 7
        const val MEDIATION_SOURCE_CODE_AUDIOMOB = "AU"

        // double banners for tablets runtimes
        const val AD_RUNTIME_DOUBLE_BANNERS_FOR_TABLETS_SET1 = "admon_2_banner_on_tablets_set1"
        const val AD_RUNTIME_DOUBLE_BANNERS_FOR_TABLETS_SET2 = "admon_2_banner_on_tablets_set2"

        // multi mediation
        const val AD_EXP_ADMON_MULTI_MEDIATION = "admon_multi_mediation_v2"
        const val multi_mediation_LOG_FILTER = "mediation log: adsSdk: multiMediation: "
        const val AD_RUNTIME_ADMON_MULTI_INTER_SET1 = "admon_multi_inter_set1"
        const val AD_RUNTIME_ADMON_MULTI_INTER_SET2 = "admon_multi_inter_set2"
        const val AD_RUNTIME_ADMON_MULTI_INTER_SET3 = "admon_multi_inter_set3"
        const val AD_RUNTIME_ADMON_MULTI_W2E_SET1 = "admon_multi_w2e_set1"
        const val AD_RUNTIME_ADMON_MULTI_W2E_SET2 = "admon_multi_w2e_set2"
        const val AD_RUNTIME_ADMON_MULTI_W2E_SET3 = "admon_multi_w2e_set3"
        const val AD_RUNTIME_ADMON_MULTI_BANNER_SET1 = "admon_multi_banner_set1"
        const val AD_RUNTIME_ADMON_MULTI_BANNER_SET2 = "admon_multi_banner_set2"
        const val AD_RUNTIME_ADMON_MULTI_BANNER_SET3 = "admon_multi_banner_set3"
        const val AD_EXP_ADMON_MULTI_MEDIATION_DT = "admon_multi_mediation_dt_v2"
        const val AD_RUNTIME_ADMON_MULTIMED_VAR1 = "admon_multimed_var1"
        const val AD_RUNTIME_ADMON_MULTIMED_VAR2 = "admon_multimed_var2"
        const val AD_RUNTIME_ADMON_MULTIMED_VAR3 = "admon_multimed_var3"
        const val AD_EXP_ADMON_MULTI_MED_INTER_PSG = "admon_multi_mediation_inter_psg"
        const val AD_EXP_ADMON_MULTI_MED_W2E_PSG = "admon_multi_mediation_w2e_psg"
        const val AD_EXP_ADMON_MULTI_MED_BANNER_PSG = "admon_multi_mediation_banner_psg"
        const val AD_EXP_ADMON__MULTI_MED_APPOPEN_PSG = "admon_multi_mediation_appopen_psg"
        const val AD_EXP_W2E_VARIABLE_REWARD = "w2e_variable_reward"
        const val RUNTIME_ADMON_W2E_VARIABLE_REWARD_NON_PAYER_VAR1 = "admon_non_payer_var_reward_set1"
        const val RUNTIME_ADMON_W2E_VARIABLE_REWARD_NON_PAYER_VAR2 = "admon_non_payer_var_reward_set2"
        const val RUNTIME_ADMON_W2E_VARIABLE_REWARD_NON_PAYER_VAR3 = "admon_non_payer_var_reward_set3"
        const val RUNTIME_ADMON_W2E_VARIABLE_REWARD_PAYER_VAR1 = "admon_payer_var_reward_set1"
        const val RUNTIME_ADMON_W2E_VARIABLE_REWARD_PAYER_VAR2 = "admon_payer_var_reward_set2"
        const val RUNTIME_ADMON_W2E_VARIABLE_REWARD_PAYER_VAR3 = "admon_payer_var_reward_set3"

        // post bid

        const val AD_EXP_POST_BID = "admon_postbid"
        const val POSTBID_FEATURE = "postBid"

        //screen transition ads experiment
        const val AD_EXP_SCREEN_TRANSITION_ADS = "admon_screen_transition_ads"
        const val AD_RUNTIME_STA_VAR1 = "admon_sta_set1"
        const val AD_RUNTIME_STA_VAR2 = "admon_sta_set2"
        /**
         * SCREEN_TRANSITION_ADS_FEATURE and STA_FEATURE are both "sta", so either constant selects
         * the same feature entry. Changing only one of the two values would split them.
         */
        const val SCREEN_TRANSITION_ADS_FEATURE = "sta"
        const val STA_FEATURE = "sta"

        // APS(Amazon Publisher Services)
        const val AD_RUNTIME_APS_INTERSTITIAL = "aapsev_it_psg"
        const val AD_RUNTIME_APS_W2E = "aapsev_rv_psg"
        const val AD_RUNTIME_APS_BANNER = "aapsev_bn_psg"

        const val AD_EXP_IT_ADS_PERSONALISATION = "admon_it_personalization"
        const val IT_ADS_PERSONALISATION = "itAdsPer"
        const val AD_RUNTIME_IT_ADS_PERSONALISATION_NON_PAYER_VAR1 = "admon_it_personalisation_non_payer_var1"
        const val AD_RUNTIME_IT_ADS_PERSONALISATION_NON_PAYER_VAR2 = "admon_it_personalisation_non_payer_var2"
        const val AD_RUNTIME_IT_ADS_PERSONALISATION_NON_PAYER_VAR3 = "admon_it_personalisation_non_payer_var3"
        const val AD_RUNTIME_IT_ADS_PERSONALISATION_PAYER_VAR1 = "admon_it_personalisation_payer_var1"
        const val AD_RUNTIME_IT_ADS_PERSONALISATION_PAYER_VAR2 = "admon_it_personalisation_payer_var2"
        const val AD_RUNTIME_IT_ADS_PERSONALISATION_PAYER_VAR3 = "admon_it_personalisation_payer_var3"
        const val TRACK_IT_PERSONALISATION =  "it_personalization"
        const val MULTI_MED_IT_CACHING  = "multiMediationItCaching"
        const val IT_CACHING_V1_FEATURE = "itCachingV1"
        const val IT_CACHING_V3_FEATURE = "itCachingV3"
        const val APP_OPEN_CACHING_FEATURE = "appOpenCaching"
        const val W2E_VARIABLE_REWARD = "w2evrw"

        //in app data sharing experiment and runtimes
        const val AD_EXP_IN_APP_DATA_SHARING_KMP = "admon_iads"
        const val AD_RUNTIME_IADS_VAR1 = "admon_iads_set1"
        const val AD_RUNTIME_IADS_VAR2 = "admon_iads_set2"
        const val AD_RUNTIME_IADS_VAR3 = "admon_iads_set3"
        const val IADS_FEATURE = "iads"

        // experiment information
        const val AD_EXP_AUDIO_ADS_CACHING = "admon_audio_ads_caching"
        const val AD_RUNTIME_AUDIO_ADS_CACHING_SET1 = "admon_audio_caching_new_set1"
        const val AD_RUNTIME_AUDIO_ADS_CACHING_SET2 = "admon_audio_caching_new_set2"

        // experiment information
        const val AD_EXP_BRIGHT_SDK = "admon_bright_sdk"
        const val AD_RUNTIME_BRIGHT_SDK_SET1 = "admon_bright_sdk_set1"
        const val AD_RUNTIME_BRIGHT_SDK_SET2 = "admon_bright_sdk_set2"
        const val BRIGHT_SDK_FEATURE = "brightSdk"
        const val BRIGHT_SDK_TRACKING_COOLDOWN_LEFT = "BRD_TRACKING_COOLDOWN_LEFT"
        const val BRIGHT_SDK_FIRST_TIME_POPUP_ELIGIBLE = "BRD_FIRST_TIME_POPUP"
        const val BRIGHT_SDK_OPT_IN_STATE = "opt_in"
        const val BRIGHT_SDK_OPT_OUT_STATE = "opt_out"
        const val BRIGHT_SDK_ACCEPT = "accept"
        const val BRIGHT_SDK_REJECT = "reject"
        const val BRIGHT_SDK_FIRST_SURFACING_FLOW = "first_surfacing"
        const val BRIGHT_SDK_AUTO_SURFACE_FLOW = "auto_surface"
        const val BRIGHT_SDK_WALLET_BALANCE_RESURFACING_FLOW = "wallet_balance"
        const val BRIGHT_SDK_PUZZLE_GAP_RESURFACING_FLOW = "puzzle_gap"
        const val BRIGHT_SDK_POPUP_FREQ_RESURFACING_FLOW = "popup_freq"
        const val BRIGHT_SDK_HELP_CENTER_FLOW = "help_center"
        const val BRIGHT_SDK_QUEST_CENTER_FLOW = "quest_center"
        const val BRIGHT_SDK_POPUP_FREQ_RESURFACING_VAL = "BRD_POPUP_FREQ_VAL"
        const val BRIGHT_SDK_WALLET_BALANCE_RESURFACING_VAL = "BRD_WALLET_BALANCE_VAL"
        const val BRIGHT_SDK_PUZZLE_CLEAR_COUNT_RESURFACING = "BRD_PUZZLE_CLEAR_COUNT"
        const val BRIGHT_SDK_AUTO_SURFACE_LIFETIME_COUNT = "BRD_AUTO_SURFACE_LIFETIME_COUNT"
        const val BRIGHT_SDK_AUTO_SURFACE_DAY_COUNT = "BRD_AUTO_SURFACE_DAY_COUNT"
        const val BRIGHT_SDK_PUZZLE_CLEAR_DAY_COUNT = "BRD_PUZZLE_CLEAR_DAY_COUNT"
        const val BRIGHT_SDK_QUEST_CENTER_SURFACING = "BRD_QUEST_CENTER_SURFACING"
        /**
         * The temp key is this value plus "_temp", so a prefix match on FLUTTER_MIGRATION_STATUS
         * also matches FLUTTER_MIGRATION_STATUS_TEMP.
         */
        const val FLUTTER_MIGRATION_STATUS = "FLUTTER_MIGRATION_STATUS_v2"
        const val FLUTTER_MIGRATION_STATUS_TEMP = "FLUTTER_MIGRATION_STATUS_v2_temp"
        const val BRIGHT_SDK_COIN_GRANT_IDX = "BRD_COIN_GRANT_IDX"
        const val BRIGHT_SDK_COIN_DEDUCT_IDX = "BRD_COIN_DEDUCT_IDX"
        /**
         * Keys are upper-case country codes, while T1_COUNTRIES and COUNTRY_CODE_US are lower
         * case. The same country has to be cased differently for each lookup, so a get with "us"
         * here returns null.
         */
        val BRIGHT_SDK_COUNTRY_TO_REV_MAP = mapOf(
            "US" to 0.032,
            "FR" to 0.005,
            "DE" to 0.005,
            "ES" to 0.005,
            "GB" to 0.005,
            "CA" to 0.005,
            "IT" to 0.005,
            "AU" to 0.005,
            "NL" to 0.005,
            "JP" to 0.005,
            "DK" to 0.005,
            "NZ" to 0.005,
            "BE" to 0.002,
            "AT" to 0.002,
            "CH" to 0.002,
            "FI" to 0.002,
            "SE" to 0.002,
            "IE" to 0.002,
            "KR" to 0.002
        )
        /**
         * Smaller than every rate in the map above, whose lowest entry is 0.002, ten times this
         * value.
         */
        const val BRIGHT_SDK_DEFAULT_REV_IN_CENTS = 0.0002

        const val W2E_LETTER_REVEAL_V2_FEATURE = "w2elrv2"
        const val KEY_LATEST_REQUEST_TIME = "freshRequestTime"
        const val KEY_AD_DISPLAY_TIME = "adDisplayTime"
        const val KEY_LAST_LOAD_TIME = "lastLoadTime"
        const val KEY_RETRY_REQUEST_TIME = "retryRequestTime"
        const val KEY_NETWORK_PLACEMENT_ID = "networkPlacementID"
        const val KEY_NETWORK = "network"
        const val KEY_REQUEST_ID = "requestId"
        const val KEY_REQUEST_TRACK_O = "requestTrackO"
        const val KEY_REQUEST_TRACK_G = "requestTrackG"
        const val KEY_REQUEST_REASON = "requestReason"
        /**
         * The stored key string is "toBeShownLoadTime", not the constant's name, so search for
         * that value when tracing reads and writes.
         */
        const val MAX_REV_LOAD_TIME = "toBeShownLoadTime"
        const val KEY_NETWORK_ERROR = "error"
        const val AD_ERROR_UNSPECIFIED = "error_unspecified"
        /**
         * REQUEST_REASON_AD_VIEWED is exactly "view", while REQUEST_REASON_VIEW_NOT_HIGHEST and
         * REQUEST_REASON_DISPLAY_FAILED also start with "view". Match whole values, not
         * substrings.
         */
        const val REQUEST_REASON_VIEW_NOT_HIGHEST = "view_or_not_highest"
        const val REQUEST_REASON_FORCED_RETRY = "force_retry_request"
        const val REQUEST_REASON_FLOOR_DECREASE = "floor_decrease"
        const val REQUEST_REASON_RELOAD_REQUEST = "reload_request"
        const val REQUEST_REASON_INITIAL_REQUEST = "initial_request"
        const val REQUEST_REASON_RETRY = "retry_request"
        const val REQUEST_REASON_DISPLAY_FAILED = "view_failed"
        const val REQUEST_REASON_LOADED_NOT_SHOWN = "loaded_not_shown_request"
        const val REQUEST_REASON_AD_VIEWED = "view"
        const val AD_EXP_W2E_LETTER_REVEAL_V2 = "w2e_letter_reveal_v2"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR1 = "w2e_letter_reveal2_var1"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR2 = "w2e_letter_reveal2_var2"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR3 = "w2e_letter_reveal2_var3"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_IOS_VAR1 = "w2e_letter_reveal2_ios_var1"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_IOS_VAR2 = "w2e_letter_reveal2_ios_var2"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_IOS_VAR3 = "w2e_letter_reveal2_ios_var3"

        const val MAIN_PUZZLE = "main"

        const val COUNTRY_CODE_US = "us"

        /**
         * This value is a prefix of AD_UNIT_NAME_VIDEO_1 to VIDEO_3, so a startsWith check on it
         * matches all three video units but not RV_BACKFILL.
         */
        const val AD_UNIT_VIDEO = "VIDEO"

        const val PRICE_CEILING_INTERSTITIAL = "priceCeilingInterstitial"

        const val JAM_AUDIOMOB_KEY = "YOUR_AUDIOMOB_API_KEY"
        const val JAM_ODEEO_KEY = "YOUR_JAM_ODEEO_APP_KEY"
        const val AUDIOMOB_SKIPPABLE_DEFAULT_ADUNIT = "audiomobSkippable"
        const val AUDIOMOB_DEFAULT_SKIPPABLE_ADUNITNAME = "AMSK1"
        const val AUDIO_JSON_ADUNITS = "audio_json_adunits"
        const val AUDIO_ADS_JSON_FILE = "audio_ads.json"

        const val TOUR_AUDIOMOB_KEY = "YOUR_AUDIOMOB_API_KEY"
        const val TOUR_ODEEO_KEY = "YOUR_TOUR_ODEEO_APP_KEY"

        const val JAM_SCREEN_PUZZLE = "puzzle"
        const val JAM_PUZZLE_TYPE_MAIN = "main"

        const val CUSTOM_AD_UNIT_INIT = "customAdUnitInit"

        // platforms
        const val PLATFORM_ANDROID = "Android"
        /**
         * Platform strings are compared case-sensitively as "Android" and "iOS", so "android" or
         * "IOS" would not match.
         */
        const val PLATFORM_IOS = "iOS"


        /**
         * Audio UI positions run 1 to 10 with no zero, so 0 never names a valid position.
         */
        const val AUDIO_UI_CENTER_RIGHT = 1
        const val AUDIO_UI_CENTER_LEFT = 2
        const val AUDIO_UI_TOP_RIGHT = 3
        const val AUDIO_UI_TOP_LEFT = 4
        const val AUDIO_UI_BOTTOM_RIGHT = 5
        const val AUDIO_UI_BOTTOM_LEFT = 6
        const val AUDIO_UI_TOP_CENTER = 7
        const val AUDIO_UI_BOTTOM_CENTER = 8
        const val AUDIO_UI_BANNER_LEFT = 9
        const val AUDIO_UI_BANNER_RIGHT = 10

        const val ODEEOADS_SKIPPABLE_DEFAULT_ADUNIT = "333188070"
        const val ODEEOADS_REWARDED_DEFAULT_ADUNIT = "388559875"

        // experiment runtimes
        const val EXP_VAR_CONTROL = 0
        /**
         * Control is 0 and the variants are 1 to 3, so any value above 0 marks a non-control
         * variant.
         */
        const val EXP_VAR_1 = 1
        const val EXP_VAR_2 = 2
        const val EXP_VAR_3 = 3

        // destroy reasons
        const val DESTROY_REASON_DEFAULT_DESTROY = "ADMOB_DEFAULT_DESTROY"
        /**
         * Destroy reasons are plain strings in mixed styles: DESTROY_REASON_DE_INIT is camelCase
         * while the rest are upper snake case, so compare exact values, including case.
         */
        const val DESTROY_REASON_RV_THRESHOLD = "RV_THRESHOLD_HIGHER"
        const val DESTROY_REASON_RELOAD_SWITCH = "RELOAD_SWITCH"
        const val DESTROY_REASON_DE_INIT = "deInitializeAdUnit"
        const val DESTROY_REASON_IT_THRESHOLD = "IT_THRESHOLD_HIGHER"
        const val DESTROY_REASON_LOST_FROM_POSTBID = "LOST_FROM_POSTBID"
        const val DESTROY_REASON_NOT_SHOWN_TIMER = "NOT_SHOWN_TIMER"

    }
}
