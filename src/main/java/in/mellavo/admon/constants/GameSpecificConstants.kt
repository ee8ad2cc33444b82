/*
 * Builds two fixed lookup tables, one for Android and one for iOS, that map an integer game id to
 * a flat map of string ad settings keyed by names such as APPLOVIN_MAX_BANNER, APS_APP_ID,
 * AUDIOMOB_API_KEY and ODEEO_APP_KEY. The object's init block fills both private HashMaps once,
 * the first time the object is initialized, by calling the Android builder and then the iOS
 * builder. The two public properties at the end hand out those same map instances under a
 * read-only Map type. Settings that hold several values are stored as one string joined with ':',
 * so readers must split them. A missing id, an empty inner map, an absent key and an empty-string
 * value each give a different lookup result, and callers have to handle all four.
 */
package `in`.mellavo.admon.constants

import java.util.HashMap

/**
 * Being a Kotlin object, it has one instance, and its property initializers and init block run
 * once, on first use of a non-const member. Reading one of the AD_GID_ constants does not start
 * that, because const values are inlined at compile time; reading AD_GAME_CONFIG_ANDROID or
 * AD_GAME_CONFIG_IOS does.
 */
object GameSpecificConstants {
    /**
     * Game ids used as the outer keys of both tables. Each constant's value equals the number in
     * its name, and the set has gaps, for example no 10, 12 or 13. Because these are const val,
     * other modules compile the number into their own code, so changing a value only reaches them
     * after they are recompiled. The builders key every entry by these constants, so renumbering
     * one also moves its settings to the new id.
     */
    const val AD_GID_8 = 8
    const val AD_GID_9 = 9
    const val AD_GID_11 = 11
    const val AD_GID_14 = 14
    const val AD_GID_15 = 15
    const val AD_GID_17 = 17
    const val AD_GID_22 = 22
    const val AD_GID_24 = 24
    const val AD_GID_26 = 26
    const val AD_GID_27 = 27
    const val AD_GID_31 = 31
    const val AD_GID_33 = 33
    const val AD_GID_35 = 35
    const val AD_GID_36 = 36
    const val AD_GID_37 = 37
    const val AD_GID_39 = 39
    const val AD_GID_40 = 40
    const val AD_GID_42 = 42
    /**
     * This id and 26, 45, 47, 48, 54 and 55 have Android entries but are never written to the iOS
     * table, so AD_GAME_CONFIG_IOS[AD_GID_43] is null rather than an empty map.
     */
    const val AD_GID_43 = 43
    const val AD_GID_45 = 45
    const val AD_GID_47 = 47
    const val AD_GID_48 = 48
    const val AD_GID_50 = 50
    const val AD_GID_51 = 51
    const val AD_GID_52 = 52
    const val AD_GID_54 = 54
    const val AD_GID_55 = 55

    /**
     * Android table from game id to settings, filled only by initAndroidConfig. It must stay
     * declared above the init block. Object properties initialize in textual order, and the
     * builder reaches this field through a method call the compiler does not check, so if it were
     * declared below init the builder would write into a null field and object initialization
     * would throw.
     */
    private val adGameConfigAndroid: HashMap<Int, Map<String, String>> = HashMap()
    /**
     * iOS table, filled only by initIOSConfig, with the same ordering requirement relative to
     * init. It ends up holding 20 ids against Android's 27.
     */
    private val adGameConfigIos: HashMap<Int, Map<String, String>> = HashMap()

    /**
     * Runs after the two private fields above and before the public properties at the bottom, so
     * those properties are only assigned once both tables are complete. Each builder writes only
     * its own map, so the order of the two calls has no effect on the result.
     */
    init {
        initAndroidConfig()
        initIOSConfig()
    }

    /**
     * Adds one entry for each of the 27 game ids using index assignment, which would replace an
     * earlier value if an id were written twice; each id is written exactly once here. Inner maps
     * come from hashMapOf, whose iteration order does not follow the listing, so where CONFIG_NAME
     * sits in a list has no effect. If a key were repeated inside one hashMapOf call, the last
     * pair would win and the earlier value would be dropped without any error. In every entry of
     * both tables that has both keys, AD_INFRA_VIDEO_COHORT is "1" exactly where
     * AD_INFRA_VIDEO_RUNTIME_KEY is non-empty, and "" where it is empty.
     */
    private fun initAndroidConfig() {
        // listOf(1, 2, 10).joinToString(":") yields "1:2:10", and a one-element list such as
        // listOf("puzzle") yields "puzzle" with no separator. A reader that splits on ':'
        // therefore gets [1, 2, 10] and [puzzle], and splitting the runtime key gives 12 tokens.
        // The joined parts must not themselves contain ':' or a split would break them apart. This
        // entry has 22 keys: APP_OPEN and every AUDIOMOB_ and ODEEO_ value are empty strings,
        // while the cohort, runtime key, AUDIO_AD_UI and both STA_ lists are filled.
        adGameConfigAndroid[AD_GID_8] = hashMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "CONFIG_NAME" to "wc",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_SCREENS" to listOf("puzzle").joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_TYPES" to listOf("main").joinToString(":"),
        )

        // Every network identifier here is non-empty, including APP_OPEN and the AUDIOMOB_ and
        // ODEEO_ keys. There are no STA_ keys, so reading STA_ELIGIBLE_PUZZLE_SCREENS for this id
        // returns null, while AD_GID_8 returns "puzzle". The entry has 20 keys.
        adGameConfigAndroid[AD_GID_9] = hashMapOf(
            "CONFIG_NAME" to "wotr",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
        )

        // This is the only entry in either table that carries ODEEO_REWARDED_AD_PLACEMENT_ID, so
        // reading that key returns null for every other id and platform. Apart from that key and
        // its CONFIG_NAME, it has the same keys and the same kind of values as the Android
        // AD_GID_31 entry, for 23 keys in all.
        adGameConfigAndroid[AD_GID_11] = hashMapOf(
            "CONFIG_NAME" to "jam",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_REWARDED_AD_PLACEMENT_ID" to "YOUR_ODEEO_REWARDED_AD_PLACEMENT_ID",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_SCREENS" to listOf("puzzle").joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_TYPES" to listOf("main").joinToString(":"),
        )

        // Holds an empty map rather than leaving the id out. AD_GAME_CONFIG_ANDROID[AD_GID_14] is
        // therefore non-null, yet every setting read from it is null, and the iOS table does the
        // same for this id.
        adGameConfigAndroid[AD_GID_14] = hashMapOf(
        )

        // Has the same key set and filled values as AD_GID_9: all network ids present, cohort "1",
        // the 12-token runtime key and AUDIO_AD_UI "1:2:10". Like AD_GID_9, it has no STA_ keys.
        adGameConfigAndroid[AD_GID_15] = hashMapOf(
            "CONFIG_NAME" to "planet",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
        )

        // Carries only APPLOVIN_MAX_APP_KEY. With no CONFIG_NAME, reading that key gives null, and
        // all the other settings are null as well, where most entries give a value or "". The iOS
        // table maps this id to an empty map.
        adGameConfigAndroid[AD_GID_17] = hashMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
        )

        // Uses a second runtime-key list. It still has 12 tokens and starts with the same two, but
        // its pairs run pup, pwbt, pcd, plv, ppr and it has no por or ptc pair. In each pair the
        // second token is the first with a leading n. On Android, only this entry and AD_GID_43
        // combine that list with AUDIO_AD_UI "3:7:10".
        adGameConfigAndroid[AD_GID_22] = hashMapOf(
            "CONFIG_NAME" to "ws",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:pup:npup:pwbt:npwbt:pcd:npcd:plv:nplv:ppr:nppr",
            "AUDIO_AD_UI" to listOf(3, 7, 10).joinToString(":"),
        )

        // First entry in the sparse shape that AD_GID_35, 36, 37, 39, 40, 42, 47, 48, 50, 51 and
        // 55 share. The AppLovin and APS ids are filled, while APP_OPEN, the AUDIOMOB_ and ODEEO_
        // keys, the cohort, the runtime key and AUDIO_AD_UI are all "". Those keys are still
        // present, so get() returns "" for them here, where a key left out would return null.
        adGameConfigAndroid[AD_GID_24] = hashMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "CONFIG_NAME" to "jp",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Follows the AD_GID_24 shape except that ODEEO_APP_KEY and both ODEEO icon placement ids
        // are filled, while AUDIOMOB_API_KEY and AUDIO_AD_UI stay empty. This id has no iOS entry.
        adGameConfigAndroid[AD_GID_26] = hashMapOf(
            "CONFIG_NAME" to "ts",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Same single-key shape as AD_GID_17, and likewise mapped to an empty map on iOS.
        adGameConfigAndroid[AD_GID_27] = hashMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
        )

        // Matches AD_GID_11 key for key except that it lacks ODEEO_REWARDED_AD_PLACEMENT_ID,
        // giving 22 keys. It is one of three Android entries that carry the STA_ lists; the other
        // two are 8 and 11.
        adGameConfigAndroid[AD_GID_31] = hashMapOf(
            "CONFIG_NAME" to "wr",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_SCREENS" to listOf("puzzle").joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_TYPES" to listOf("main").joinToString(":"),
        )

        // Unlike the AD_GID_24 shape, this entry fills APP_OPEN, but it leaves the AUDIOMOB_ and
        // ODEEO_ keys, the cohort, the runtime key and AUDIO_AD_UI empty. AD_GID_45 has the same
        // shape.
        adGameConfigAndroid[AD_GID_33] = hashMapOf(
            "CONFIG_NAME" to "tm",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape. The iOS table maps this id to an empty map, so a filled Android entry
        // says nothing about whether the iOS side has settings.
        adGameConfigAndroid[AD_GID_35] = hashMapOf(
            "CONFIG_NAME" to "xs",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape. Its iOS counterpart matches it except for an extra AD_INFRA_VIDEO_LAT
        // key set to "".
        adGameConfigAndroid[AD_GID_36] = hashMapOf(
            "CONFIG_NAME" to "wsl",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape with every ODEEO_ key empty. The iOS entry for the same id fills
        // ODEEO_APP_KEY, so the two platforms differ on that key.
        adGameConfigAndroid[AD_GID_37] = hashMapOf(
            "CONFIG_NAME" to "cr",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape. Its iOS counterpart has no AD_INFRA_VIDEO_LAT key, so an iOS LAT lookup
        // for this id returns null.
        adGameConfigAndroid[AD_GID_39] = hashMapOf(
            "CONFIG_NAME" to "cg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape. The iOS table maps this id to an empty map.
        adGameConfigAndroid[AD_GID_40] = hashMapOf(
            "CONFIG_NAME" to "wz",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape. It is the last id before 50 that has an iOS entry, because 43 through
        // 48 are absent on iOS.
        adGameConfigAndroid[AD_GID_42] = hashMapOf(
            "CONFIG_NAME" to "ta",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Same keys and values as AD_GID_22 apart from CONFIG_NAME: everything filled, cohort "1",
        // the pup/pwbt runtime key and AUDIO_AD_UI "3:7:10". The iOS table has no entry for this
        // id.
        adGameConfigAndroid[AD_GID_43] = hashMapOf(
            "CONFIG_NAME" to "wsdt",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:pup:npup:pwbt:npwbt:pcd:npcd:plv:nplv:ppr:nppr",
            "AUDIO_AD_UI" to listOf(3, 7, 10).joinToString(":"),
        )

        // Same shape as AD_GID_33: APP_OPEN is filled and the audio, cohort and runtime settings
        // are empty. There is no iOS entry.
        adGameConfigAndroid[AD_GID_45] = hashMapOf(
            "CONFIG_NAME" to "xg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape, and there is no iOS entry for this id.
        adGameConfigAndroid[AD_GID_47] = hashMapOf(
            "CONFIG_NAME" to "sg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape, and there is no iOS entry for this id.
        adGameConfigAndroid[AD_GID_48] = hashMapOf(
            "CONFIG_NAME" to "pi",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape. The iOS entry for this id matches it and, like it, has no
        // AD_INFRA_VIDEO_LAT key.
        adGameConfigAndroid[AD_GID_50] = hashMapOf(
            "CONFIG_NAME" to "cbc",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // AD_GID_24 shape. The iOS counterpart matches it and also has no AD_INFRA_VIDEO_LAT key.
        adGameConfigAndroid[AD_GID_51] = hashMapOf(
            "CONFIG_NAME" to "hta",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // This is the only Android entry that declares AD_INFRA_VIDEO_LAT, set to "". An Android
        // LAT lookup therefore gives "" for this id and null for every other one. Otherwise it
        // follows the AD_GID_24 shape, for 21 keys.
        adGameConfigAndroid[AD_GID_52] = hashMapOf(
            "CONFIG_NAME" to "sas",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Has cohort "1" and the 12-token runtime key like AD_GID_8, but no AUDIO_AD_UI key at
        // all, so that lookup returns null. It is the only Android entry with a non-empty runtime
        // key and no AUDIO_AD_UI. It has 19 keys and no iOS entry.
        adGameConfigAndroid[AD_GID_54] = hashMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "CONFIG_NAME" to "ae",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
        )

        // AD_GID_24 shape. It is the last Android entry, and there is no iOS entry for this id.
        adGameConfigAndroid[AD_GID_55] = hashMapOf(
            "CONFIG_NAME" to "dta",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )
    }

    /**
     * Builds the iOS table the same way, for 20 of the 27 ids. Ids 26, 43, 45, 47, 48, 54 and 55
     * are never written, so AD_GAME_CONFIG_IOS returns null for them, and 14, 17, 27, 35 and 40
     * get empty maps. Entries here may add AD_INFRA_VIDEO_LAT and APPLOVIN_MAX_DOUBLE_BANNER.
     * Values for the same id often differ from the Android table, so one platform's entry is no
     * guide to the other's. For every id present on both sides with a CONFIG_NAME, that name is
     * the same on both.
     */
    private fun initIOSConfig() {
        // APPLOVIN_MAX_DOUBLE_BANNER joins two ids with ':' into
        // "YOUR_APPLOVIN_MAX_DOUBLE_BANNER_1:YOUR_APPLOVIN_MAX_DOUBLE_BANNER_2", which splits back
        // into exactly two parts only while neither id contains ':'. Compared with Android
        // AD_GID_8, the cohort, runtime key and AUDIO_AD_UI are empty here, and the STA_ keys are
        // absent.
        adGameConfigIos[AD_GID_8] = hashMapOf(
            "CONFIG_NAME" to "wc",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APPLOVIN_MAX_DOUBLE_BANNER" to listOf("YOUR_APPLOVIN_MAX_DOUBLE_BANNER_1", "YOUR_APPLOVIN_MAX_DOUBLE_BANNER_2").joinToString(":"),
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // APP_OPEN is empty here, though the Android entry for this id fills it. AUDIO_AD_UI is
        // "1:2:10" while the cohort and runtime key are empty; no other iOS entry has a non-empty
        // AUDIO_AD_UI with an empty runtime key.
        adGameConfigIos[AD_GID_9] = hashMapOf(
            "CONFIG_NAME" to "wotr",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
        )

        // The runtime key here has 10 tokens and ends at the por/npor pair, while the Android
        // entry for the same id has 12 tokens ending with ptc/nptc. AD_INFRA_VIDEO_LAT is "1".
        // ODEEO_REWARDED_AD_PLACEMENT_ID is absent, so that key reads null on iOS.
        adGameConfigIos[AD_GID_11] = hashMapOf(
            "CONFIG_NAME" to "jam",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_LAT" to "1",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_SCREENS" to listOf("puzzle").joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_TYPES" to listOf("main").joinToString(":"),
        )

        // Empty map, as on Android, so every setting lookup for this id returns null on both
        // platforms.
        adGameConfigIos[AD_GID_14] = hashMapOf(
        )

        // Leaves out both ODEEO icon placement keys, so they read null here instead of a value or
        // "". AD_INFRA_VIDEO_LAT is "0", the only "0" among the iOS LAT values, which are
        // otherwise "1" or "". The runtime key keeps the 12-token form used on Android.
        adGameConfigIos[AD_GID_15] = hashMapOf(
            "CONFIG_NAME" to "planet",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "AD_INFRA_VIDEO_LAT" to "0",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
        )

        // Empty map, although the Android entry for this id has APPLOVIN_MAX_APP_KEY. An iOS
        // lookup of that key returns null.
        adGameConfigIos[AD_GID_17] = hashMapOf(
        )

        // Uses the same 12-token pup/pwbt runtime key and AUDIO_AD_UI "3:7:10" as Android
        // AD_GID_22, with AD_INFRA_VIDEO_LAT "1". APP_OPEN is empty here, where Android fills it.
        adGameConfigIos[AD_GID_22] = hashMapOf(
            "CONFIG_NAME" to "ws",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_LAT" to "1",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:pup:npup:pwbt:npwbt:pcd:npcd:plv:nplv:ppr:nppr",
            "AUDIO_AD_UI" to listOf(3, 7, 10).joinToString(":"),
        )

        // Same values as the Android AD_GID_24 sparse shape, plus AD_INFRA_VIDEO_LAT set to "",
        // for 21 keys.
        adGameConfigIos[AD_GID_24] = hashMapOf(
            "CONFIG_NAME" to "jp",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Empty map, while Android gives this id APPLOVIN_MAX_APP_KEY.
        adGameConfigIos[AD_GID_27] = hashMapOf(
        )

        // Has 24 keys, more than any other iOS entry: the joined double-banner pair,
        // AD_INFRA_VIDEO_LAT "1", the same 10-token runtime key as iOS AD_GID_11, and both STA_
        // lists, which split to [puzzle] and [main].
        adGameConfigIos[AD_GID_31] = hashMapOf(
            "CONFIG_NAME" to "wr",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "YOUR_APPLOVIN_MAX_APP_OPEN",
            "APPLOVIN_MAX_DOUBLE_BANNER" to listOf("YOUR_APPLOVIN_MAX_DOUBLE_BANNER_1", "YOUR_APPLOVIN_MAX_DOUBLE_BANNER_2").joinToString(":"),
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "YOUR_AUDIOMOB_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_PROD",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "YOUR_ODEEO_ICON_AD_PLACEMENT_ID_STAGING",
            "AD_INFRA_VIDEO_LAT" to "1",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_SCREENS" to listOf("puzzle").joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_TYPES" to listOf("main").joinToString(":"),
        )

        // Only CONFIG_NAME and APPLOVIN_MAX_APP_KEY carry values here; every ad-unit id, every
        // APS_ id and every other setting is "". By contrast, Android AD_GID_33 fills the AppLovin
        // units, the APS ids and APP_OPEN.
        adGameConfigIos[AD_GID_33] = hashMapOf(
            "CONFIG_NAME" to "tm",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "",
            "APPLOVIN_MAX_INTERSTITIAL" to "",
            "APPLOVIN_MAX_RV_BACKFILL" to "",
            "APPLOVIN_MAX_VIDEO_1" to "",
            "APPLOVIN_MAX_VIDEO_2" to "",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "",
            "APS_BANNER_PHONE_SLOT_ID" to "",
            "APS_BANNER_TABLET_SLOT_ID" to "",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "",
            "APS_REWARDED_VIDEO_SLOT_ID" to "",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Empty map, while the Android entry for this id is fully populated in the AD_GID_24
        // shape.
        adGameConfigIos[AD_GID_35] = hashMapOf(
        )

        // Android AD_GID_24 sparse shape plus AD_INFRA_VIDEO_LAT set to "".
        adGameConfigIos[AD_GID_36] = hashMapOf(
            "CONFIG_NAME" to "wsl",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Sparse shape, except that ODEEO_APP_KEY is filled while both ODEEO icon placement ids
        // and AUDIOMOB_API_KEY stay "". Android AD_GID_37 leaves every ODEEO_ key empty.
        adGameConfigIos[AD_GID_37] = hashMapOf(
            "CONFIG_NAME" to "cr",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Has no AD_INFRA_VIDEO_LAT key, so an iOS LAT lookup for this id returns null, where 36
        // or 42 return "". Entries 50 and 51 below share this.
        adGameConfigIos[AD_GID_39] = hashMapOf(
            "CONFIG_NAME" to "cg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Empty map, while the Android entry for this id is populated.
        adGameConfigIos[AD_GID_40] = hashMapOf(
        )

        // Sparse shape plus AD_INFRA_VIDEO_LAT "". After this entry the iOS table skips 43, 45, 47
        // and 48.
        adGameConfigIos[AD_GID_42] = hashMapOf(
            "CONFIG_NAME" to "ta",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Sparse shape with no AD_INFRA_VIDEO_LAT key, like iOS AD_GID_39.
        adGameConfigIos[AD_GID_50] = hashMapOf(
            "CONFIG_NAME" to "cbc",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Sparse shape with no AD_INFRA_VIDEO_LAT key, matching the Android entry for this id
        // apart from nothing; both lack LAT.
        adGameConfigIos[AD_GID_51] = hashMapOf(
            "CONFIG_NAME" to "hta",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )

        // Sparse shape plus AD_INFRA_VIDEO_LAT "", the same keys as the Android entry for this id.
        // It is the last iOS entry, since 54 and 55 are never written.
        adGameConfigIos[AD_GID_52] = hashMapOf(
            "CONFIG_NAME" to "sas",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_MAX_APP_KEY",
            "APPLOVIN_MAX_BANNER" to "YOUR_APPLOVIN_MAX_BANNER",
            "APPLOVIN_MAX_INTERSTITIAL" to "YOUR_APPLOVIN_MAX_INTERSTITIAL",
            "APPLOVIN_MAX_RV_BACKFILL" to "YOUR_APPLOVIN_MAX_RV_BACKFILL",
            "APPLOVIN_MAX_VIDEO_1" to "YOUR_APPLOVIN_MAX_VIDEO_1",
            "APPLOVIN_MAX_VIDEO_2" to "YOUR_APPLOVIN_MAX_VIDEO_2",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "YOUR_APS_BANNER_PHONE_SLOT_ID",
            "APS_BANNER_TABLET_SLOT_ID" to "YOUR_APS_BANNER_TABLET_SLOT_ID",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID",
            "APS_REWARDED_VIDEO_SLOT_ID" to "YOUR_APS_REWARDED_VIDEO_SLOT_ID",
            "AUDIOMOB_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_LAT" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to "",
        )
    }

    /**
     * Points at the same HashMap instance as the private field and copies nothing, so it reflects
     * exactly what initAndroidConfig wrote. The Map type only limits what callers can call through
     * this reference; the object underneath is still the HashMap. Worked example:
     * AD_GAME_CONFIG_ANDROID[AD_GID_8]?.get("AUDIO_AD_UI") yields "1:2:10", and splitting that on
     * ':' gives 1, 2 and 10.
     */
    val AD_GAME_CONFIG_ANDROID: Map<Int,Map<String,String>> = adGameConfigAndroid
    /**
     * iOS counterpart, also the same instance rather than a copy. Worked example of the three
     * lookup outcomes a caller must tell apart: AD_GAME_CONFIG_IOS[AD_GID_43] is null because no
     * entry was written; AD_GAME_CONFIG_IOS[AD_GID_40]?.get("CONFIG_NAME") is null because that
     * entry is empty; AD_GAME_CONFIG_IOS[AD_GID_24]?.get("AUDIO_AD_UI") is "".
     */
    val AD_GAME_CONFIG_IOS: Map<Int, Map<String, String>> = adGameConfigIos
}
