package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.GameSpecificConstants

object GameSpecificUtil {
    /**
     * Never throws and never returns null. An unknown game id or a missing key yields "" after
     * logging an error, so callers must treat "" as unset.
     */
    private fun getGameMapValue(key: String): String {

        // The table is picked by platform first, then indexed by the configured game id.
        val gameMap = if (MediationUtil.isAndroid())
            GameSpecificConstants.AD_GAME_CONFIG_ANDROID[AdmonMediation.instance.admonConfig.gameId()]
        else
            GameSpecificConstants.AD_GAME_CONFIG_IOS[AdmonMediation.instance.admonConfig.gameId()]

        // The `!!` on gameMap below relies on this check having rejected a null map, which an
        // unknown game id produces.
        if (!MediationUtil.isValidMap(gameMap)) {
            // Logger.e also reports an exception, so every getter call made under a bad game id
            // reports once.
            Logger.e(Logger.UTIL, "GameSpecificUtil: Invalid Game ID. gid - ${AdmonMediation.instance.admonConfig.gameId()}")
            return ""
        }

        // Checked apart from the lookup so a missing key is logged. A key mapped to null still
        // falls through to "" below.
        if (!gameMap!!.containsKey(key)) {
            Logger.e(Logger.UTIL, "GameSpecificUtil: Key not found for Game ID. key - $key")
            return ""
        }
        return gameMap[key] ?: ""
    }

    /**
     * Returns ad infra video cohort.
     */
    fun adInfraVideoCohort(): String {
        return getGameMapValue("AD_INFRA_VIDEO_COHORT")
    }

    /**
     * Returns ad infra video LAT value.
     */
    fun adInfraVideoLat(): String {
        return getGameMapValue("AD_INFRA_VIDEO_LAT")
    }

    /**
     * Returns ad infra video runtime key.
     */
    fun adInfraVideoRuntimeKey(): String {
        return getGameMapValue("AD_INFRA_VIDEO_RUNTIME_KEY")
    }

    /**
     * Returns audio ad ui.
     */
    fun audioAdUi(): String {
        return getGameMapValue("AUDIO_AD_UI")
    }

    /**
     * Returns audiomob api key.
     */
    fun audioMobApiKey(): String {
        return getGameMapValue("AUDIOMOB_API_KEY")
    }

    /**
     * Returns game config string.
     */
    fun gameConfigString(): String {
        return getGameMapValue("CONFIG_NAME")
    }

    /**
     * Returns max app key.
     */
    fun maxAppKey(): String {
        return getGameMapValue("APPLOVIN_MAX_APP_KEY")
    }

    /**
     * Returns max appOpen Ad Unit.
     */
    fun maxDefaultAppOpenAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_APP_OPEN")
    }

    /**
     * Returns max default Banner app unit.
     */
    fun maxDefaultBannerAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_BANNER")
    }

    /**
     * Returns max default double banner app unit.
     */
    fun maxDefaultDoubleBannerAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_DOUBLE_BANNER")
    }

    /**
     * Returns max default interstitial app unit.
     */
    fun maxDefaultInterstitialAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_INTERSTITIAL")
    }

    /**
     * Returns max default rewarded video 1 app unit.
     */
    fun maxDefaultRewardedVideo1AdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_VIDEO_1")
    }

    /**
     * Returns max default rewarded video 2 app unit.
     */
    fun maxDefaultRewardedVideo2AdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_VIDEO_2")
    }

    /**
     * Returns backfill rewarded video app unit.
     */
    fun maxDefaultRvBackfillAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_RV_BACKFILL")
    }

    /**
     * Returns max aps app Id.
     */
    fun maxApsAppId(): String {
        return getGameMapValue("APS_APP_ID")
    }

    /**
     * Returns max aps video interstitial slot Id.
     */
    fun maxApsVideoInterstitialSlotId(): String {
        return getGameMapValue("APS_VIDEO_INTERSTITIAL_SLOT_ID")
    }

    /**
     * Returns max aps rewarded video slot Id.
     */
    fun maxApsRewardedVideoSlotId(): String {
        return getGameMapValue("APS_REWARDED_VIDEO_SLOT_ID")
    }

    /**
     * Returns max aps banner phone slot Id.
     */
    fun maxApsBannerPhoneSlotId(): String {
        return getGameMapValue("APS_BANNER_PHONE_SLOT_ID")
    }

    /**
     * Returns max aps banner tablet slot Id.
     */
    fun maxApsBannerTabletSlotId(): String {
        return getGameMapValue("APS_BANNER_TABLET_SLOT_ID")
    }

    /**
     * Returns odeeo app key.
     */
    fun odeeoAppKey(): String {
        return getGameMapValue("ODEEO_APP_KEY")
    }

    /**
     * Returns odeeo placement id prod.
     */
    fun odeeoPlacementIdProd(): String {
        return getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_PROD")
    }

    /**
     * Returns odeeo placement id staging.
     */
    fun odeeoPlacementIdStaging(): String {
        return getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_STAGING")
    }

    /**
     * Returns odeeo rewarded placement id.
     */
    fun odeeoRewardedPlacementId(): String {
        return getGameMapValue("ODEEO_REWARDED_AD_PLACEMENT_ID")
    }

    /**
     * Returns Game level eligible puzzle screens for STA.
     */
    fun staEligiblePuzzleScreens(): List<String> {
        val staEligiblePuzzleScreens = getGameMapValue("STA_ELIGIBLE_PUZZLE_SCREENS")
        // Values are colon-separated, e.g. "a:b" gives ["a", "b"]. Without this check, a missing
        // key's "" would split into [""] rather than an empty list.
        return if (MediationUtil.isValidString(staEligiblePuzzleScreens)) staEligiblePuzzleScreens.split(":") else listOf()
    }

    /**
     * Returns Game level eligible puzzle types for STA.
     */
    fun staEligiblePuzzleTypes(): List<String> {
        val staEligiblePuzzleType = getGameMapValue("STA_ELIGIBLE_PUZZLE_TYPES")
        // Same colon-separated format and empty-string guard as staEligiblePuzzleScreens.
        return if (MediationUtil.isValidString(staEligiblePuzzleType)) staEligiblePuzzleType.split(":") else listOf()
    }
}
