/*
 * Resolves which ad units the mediation layer will load for banner, interstitial, rewarded-video
 * backfill, rewarded video and app-open ads. updateConfig parses this client's entry from the
 * "maxAds" runtime array into maxConfig and resolves each ad type's experiment variant, dropping a
 * variant to 0 when the app build is too old for it. updateSessionConfig then picks a user type
 * per ad type from the variant's order string and eligibility checks. It then chooses a unit list
 * per ad type, cuts it to the limited-init phase and writes it into mediationData. The results are
 * read through the getters, and maxConfig is released at the end, so updateConfig must come before
 * updateSessionConfig.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.health.ConfigHealth
import `in`.mellavo.admon.mediation.config.model.MaxConfig
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Holds the parsed config only between updateConfig and the end of updateSessionConfig, and keeps
 * every selected result in the shared AdmonMediation mediationData rather than in its own fields.
 */
class MediationConfig {
    /**
     * Parsed per-variant config; created in init, filled by updateMaxConfig and set to null at the
     * end of updateSessionConfig, after which every private method that reads it through !! must
     * not run again.
     */
    private var maxConfig: MaxConfig? = null

    init {
        // Starts with an empty MaxConfig so the variant and user-type lookups have an object to
        // query even when the runtime array is missing or fails to parse.
        maxConfig = MaxConfig()
    }

    /**
     * App open only ever gets the "bd" user type here; unlike the other ad types it has no DT
     * refinement and no order-driven cohort loop, so the order string only gates whether the check
     * runs at all.
     */
    private fun checkAndUpdateAppOpenUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateAppOpenUserType")

        val appOpenVariant = AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant
        // The order string is looked up for the variant already settled by
        // checkAndUpdateUserVariant, so a variant reset to 0 reads variant 0's order.
        val order = maxConfig!!.appOpenConfig.getOrder(appOpenVariant)

        // With no usable order string the method returns before the base-default check too,
        // leaving the stored app-open user type as it was.
        if (!MediationUtil.isValidString(order)) {
            return
        }

        // users eligible for the base default build get the base default user type
        if (fci.getBaseDefaultEligibility(appOpenVariant, maxConfig!!.appOpenConfig.getBuildNum(appOpenVariant))) {
            AdmonMediation.instance.mediation.mediationData.appOpenUserType = "bd"
        }
    }

    /**
     * Picks the banner user type in two stages: base-default eligibility wins outright, possibly
     * upgraded to its DT form; otherwise the "^"-separated order string is walked and the first
     * entry whose eligibility passes sets the type.
     */
    private fun checkAndUpdateBannerUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateBannerUserType")

        val bannerVariant = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant
        val order = maxConfig!!.bannerConfig.getOrder(bannerVariant)
        if (!MediationUtil.isValidString(order)) {
            return
        }

        // users eligible for the base default build get the base default user type, otherwise the order decides
        if (fci.getBaseDefaultEligibility(bannerVariant, maxConfig!!.bannerConfig.getBuildNum(bannerVariant))) {
            AdmonMediation.instance.mediation.mediationData.bannerUserType = "bd"
            // Base default is upgraded to "bd_dt" only when the DT build check also passes; the
            // return below keeps the order loop from overwriting either value.
            if (fci.getDTBuildBannerEligibility(bannerVariant)) {
                AdmonMediation.instance.mediation.mediationData.bannerUserType = "bd_dt"
            }
            return
        }

        // Splits the order on "^" and drops trailing empty pieces, so "ec^pc_dt^tb^" becomes
        // ["ec", "pc_dt", "tb"] and is tried in that sequence.
        var orderArr = order!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        Logger.d("Feature:", "doubleBanners: order: $orderArr")

        // Entries not matched by the when (for example a misspelled type) set nothing and the loop
        // moves on to the next one.
        for (type in orderArr) {
            when (type) {
                "ec" -> if (fci.getEarlyCohortBannerEligibility(bannerVariant)) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "ec"
                }
                "ec_dt" -> if (fci.getEarlyCohortBannerEligibility(bannerVariant) && fci.getDTBuildBannerEligibility(bannerVariant)) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "ec_dt"
                }
                "pc" -> if (fci.priceCeilingBannerEligibility) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "pc"
                }
                "pc_dt" -> if (fci.priceCeilingBannerEligibility && fci.getDTBuildBannerEligibility(bannerVariant)) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "pc_dt"
                }
                "tb" -> if (fci.doubleBannersEligibility) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "tb"
                }
                "d_dt" -> if (fci.getDTBuildBannerEligibility(bannerVariant)) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "d_dt"
                }
            }

            // The stop test reads the type back through userConfig rather than the mediationData
            // field just written, and ends the walk once that value is no longer "d"; for "ec^tb"
            // with early-cohort eligibility passing, "ec" is stored and "tb" is never checked.
            if (AdmonMediation.instance.mediation.mediationData.userConfig.bannerUserType != "d") {
                break
            }
        }
    }

    /**
     * Same two-stage choice as banners, but only the "ec", "ec_dt" and "d_dt" entries can set a
     * type, and each order entry may carry a "."-separated suffix that is ignored here.
     */
    private fun checkAndUpdateInterstitialUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateInterstitialUserType")

        val interstitialVariant = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant
        val order = maxConfig!!.interstitialConfig.getOrder(interstitialVariant)
        if (!MediationUtil.isValidString(order)) {
            return
        }

        // users eligible for the base default build get the base default user type, otherwise the order decides
        if (fci.getBaseDefaultEligibility(interstitialVariant, maxConfig!!.interstitialConfig.getBuildNum(interstitialVariant))) {
            AdmonMediation.instance.mediation.mediationData.interstitialUserType = "bd"
            if (fci.getDTBuildInterstitialEligibility(interstitialVariant)) {
                AdmonMediation.instance.mediation.mediationData.interstitialUserType = "bd_dt"
            }
            return
        }

        val orderArr = order!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (typeConfig in orderArr) {
            // Only the part before the first "." is used as the type, so an entry "ec_dt.2" is
            // matched as "ec_dt".
            val tempArr = typeConfig.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val type = tempArr[0]
            // Skips an entry whose leading part is not a valid string according to MediationUtil,
            // so it neither sets a type nor triggers the stop test below.
            if (!MediationUtil.isValidString(type)) {
                continue
            }

            when (type) {
                "ec" -> if (fci.getEarlyCohortInterstitialEligibility(interstitialVariant)) {
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "ec"
                }
                "ec_dt" -> if (fci.getEarlyCohortInterstitialEligibility(interstitialVariant) && fci.getDTBuildInterstitialEligibility(interstitialVariant)) {
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "ec_dt"
                }
                "d_dt" -> if (fci.getDTBuildInterstitialEligibility(interstitialVariant)) {
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "d_dt"
                }
            }

            if (AdmonMediation.instance.mediation.mediationData.userConfig.interstitialUserType != "d") {
                break
            }
        }
    }

    /**
     * Each ad type is resolved independently from its own variant and order, so the sequence of
     * these four calls does not change any outcome; they must, however, run before
     * updateAdUnitConfig, which reads the stored user types.
     */
    private fun checkAndUpdateUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserType")

        checkAndUpdateBannerUserType(fci)
        checkAndUpdateInterstitialUserType(fci)
        checkAndUpdateVideoUserType(fci)
        checkAndUpdateAppOpenUserType(fci)
    }

    /**
     * Assigns each ad type's experiment variant from the admon config keys, then lets
     * updateUserVariant downgrade any variant the current build cannot serve; it runs from
     * updateConfig, after maxConfig has been parsed.
     */
    private fun checkAndUpdateUserVariant() {
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserVariant")

        // update the user banner variant
        AdmonMediation.instance.mediation.mediationData.bannerVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_banner_max")
        Logger.d("Feature:", "ABInfra: admon_banner_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant)

        // update the user interstitial variant
        AdmonMediation.instance.mediation.mediationData.interstitialVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_max")
        Logger.d("Feature:", "ABInfra: admon_inter_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant)

        // update the user rewarded video variant
        AdmonMediation.instance.mediation.mediationData.videoVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_max")
        Logger.d("Feature:", "ABInfra: admon_w2e_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant)

        // update the user app open variant
        AdmonMediation.instance.mediation.mediationData.appOpenVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_appopen_max")
        Logger.d("Feature:", "ABInfra: admon_appopen_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant)

        // Must come after all four assignments above, because updateUserVariant reads the freshly
        // stored variants back through userConfig to check their minimum build numbers.
        updateUserVariant()
    }

    /**
     * Rewarded video follows the interstitial pattern with "ec", "ec_dt" and "d_dt" entries, but
     * splits the order only on "^", so an entry with a "." suffix matches no case.
     */
    private fun checkAndUpdateVideoUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateVideoUserType")

        val videoVariant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        val order = maxConfig!!.videoConfig.getOrder(videoVariant)
        if (!MediationUtil.isValidString(order)) {
            return
        }

        // users eligible for the base default build get the base default user type, otherwise the order decides
        if (fci.getBaseDefaultEligibility(videoVariant, maxConfig!!.videoConfig.getBuildNum(videoVariant))) {
            AdmonMediation.instance.mediation.mediationData.videoUserType = "bd"
            if (fci.getDTBuildVideoEligibility(videoVariant)) {
                AdmonMediation.instance.mediation.mediationData.videoUserType = "bd_dt"
            }
            return
        }

        val orderArr = order!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (type in orderArr) {
            when (type) {
                "ec" -> if (fci.getEarlyCohortVideoEligibility(videoVariant)) {
                    AdmonMediation.instance.mediation.mediationData.videoUserType = "ec"
                }
                "ec_dt" -> if (fci.getEarlyCohortVideoEligibility(videoVariant) && fci.getDTBuildVideoEligibility(videoVariant)) {
                    AdmonMediation.instance.mediation.mediationData.videoUserType = "ec_dt"
                }
                "d_dt" -> if (fci.getDTBuildVideoEligibility(videoVariant)) {
                    AdmonMediation.instance.mediation.mediationData.videoUserType = "d_dt"
                }
            }

            if (AdmonMediation.instance.mediation.mediationData.userConfig.videoUserType != "d") {
                break
            }
        }
    }

    /**
     * Order matters here: updateRvBackfillAdUnitConfig reads the video user type before
     * updateVideoAdUnitConfig may downgrade it to "ec", "bd" or "d", so backfill sees the type
     * chosen by checkAndUpdateVideoUserType.
     */
    private fun updateAdUnitConfig(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: updateAdUnitConfig")

        updateBannerAdUnitConfig(fci)
        updateInterstitialAdUnitConfig(fci)
        updateRvBackfillAdUnitConfig()
        updateVideoAdUnitConfig()
        updateAppOpenAdUnitConfig()
    }

    /**
     * Chooses the app-open unit list: the base-default list for "bd" users, else the variant's
     * default list, else the game's single hard-coded unit; then applies the limited-init cap and
     * any automation override.
     */
    private fun updateAppOpenAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationAppOpenEnabled()) {
            return
        }

        Logger.d("Config:", "MediationConfig: updateAppOpenAdUnitConfig")
        val appOpenVariant = AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant

        var adUnitConfig: List<String>? = null
        // check and validate by user type
        if (AdmonMediation.instance.mediation.mediationData.userConfig.appOpenUserType == "bd") {
            adUnitConfig = validateAdUnitConfig(maxConfig!!.appOpenConfig.getBaseDefaultConfig(appOpenVariant))
        }

        // check and validate by default adUnits types
        if (adUnitConfig == null) {
            // Reached both for non-"bd" users and for "bd" users whose base-default list is
            // missing or invalid, since validateAdUnitConfig turns an invalid list into null.
            adUnitConfig = validateAdUnitConfig(maxConfig!!.appOpenConfig.getDefaultConfig(appOpenVariant))
        }

        if (!MediationUtil.isValidList(adUnitConfig)) {
            // Last resort keeps the list non-empty, so the size used in the tracking below and the
            // later take always work on at least one unit.
            adUnitConfig = ArrayList(listOf(GameSpecificUtil.maxDefaultAppOpenAdUnit()))
        }

        // -1 means no cap; otherwise it is how many units from the front of the list are kept.
        var adUnitCount = -1
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            // Phase 4 or later keeps no app-open units at all.
            if (phase >= 4) {
                adUnitCount = 0
            } else if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.getPhase1Strength() >= 2 || phase >= 2) {
                adUnitCount = 1
            }
        }

        // track crash bounce and limited adtype experiment tracking
        val crashesOnFirstAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackO()
        val crashesOnSecondAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackS()
        // Tracking strings pair a count with the variant, so a cap of 1 on a one-unit list for
        // variant 3 reports "1@3" initialized and "0@3" deferred.
        val initedAdTypeCount = "$adUnitCount@$appOpenVariant"
        val defInitedAdTypeCount = (adUnitConfig!!.size - adUnitCount).toString() + "@" + appOpenVariant
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "app_open", "selective_de_init", crashesOnFirstAdRequest, initedAdTypeCount, defInitedAdTypeCount, crashesOnSecondAdRequest)

        // if automation is running, check and update the adUnit config according to automation
        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d("Automation:", "ab infra APP OPEN config = $adUnitConfig")

            // Automation can replace the list wholesale, but only with a non-empty result; the
            // limited-init cap computed above still applies to the replacement.
            val automationAdUnitConfig = AutomationData.instance.getAdUnitConfig("APP_OPEN", false)
            if (!automationAdUnitConfig.isEmpty()) {
                adUnitConfig = automationAdUnitConfig
            }

            Logger.d("Automation:", "ab infra APP OPEN config after automation change = $adUnitConfig")
        }

        // take only ever receives 0 or 1 here, so a cap larger than the list simply keeps the
        // whole list.
        if (adUnitCount == -1) {
            AdmonMediation.instance.mediation.mediationData.appOpenAdUnit = adUnitConfig
        } else {
            AdmonMediation.instance.mediation.mediationData.appOpenAdUnit = adUnitConfig.take(adUnitCount)
        }
    }

    /**
     * Looks up the unit list for the stored banner user type, falling back from a DT list to its
     * non-DT sibling and then to the variant default. It writes the downgraded user type back to
     * mediationData so later reads match the list actually used.
     */
    private fun updateBannerAdUnitConfig(fci: FeatureControllerInterface) {
        if (!AdmonMediation.instance.admonConfig.mediationBannerEnabled()) {
            return
        }

        Logger.d("Config:", "MediationConfig: updateBannerAdUnitConfig")
        val bannerVariant = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant
        // Kept as a var so each fallback step can both update the local copy and store the
        // downgraded type for later reads.
        var bannerUserType = AdmonMediation.instance.mediation.mediationData.userConfig.bannerUserType

        var adUnitConfig: List<String>? = null
        // check and validate by user type
        when (bannerUserType) {
            "tb" -> adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getDoubleBannersConfig(bannerVariant))
            "d_dt" -> adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getDefaultDTConfig(bannerVariant))
            "bd_dt", "bd" -> {
                // For "bd_dt" the DT list is tried first; for plain "bd" adUnitConfig is still
                // null, so the check below goes straight to the base-default list.
                if (bannerUserType == "bd_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getBaseDefaultDTConfig(bannerVariant))
                }
                // Runs when the DT list was missing or invalid, so a "bd_dt" user without one is
                // recorded as "bd".
                if (adUnitConfig == null) {
                    bannerUserType = "bd"
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = bannerUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getBaseDefaultConfig(bannerVariant))
                }
            }
            "pc_dt", "pc" -> {
                if (bannerUserType == "pc_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getPriceCeilingDTConfig(bannerVariant))
                }
                if (adUnitConfig == null) {
                    bannerUserType = "pc"
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = bannerUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getPriceCeilingConfig(bannerVariant))
                }
            }
            "ec_dt", "ec" -> {
                if (bannerUserType == "ec_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getEarlyCohortDTConfig(bannerVariant))
                }
                if (adUnitConfig == null) {
                    bannerUserType = "ec"
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = bannerUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getEarlyCohortConfig(bannerVariant))
                }
            }
        }

        // check and validate by default-adUnits types
        if (adUnitConfig == null) {
            // Any user type without a valid list, including types the when does not list such as
            // "d", ends here as "d" with the variant default list.
            bannerUserType = "d"
            AdmonMediation.instance.mediation.mediationData.bannerUserType = bannerUserType
            adUnitConfig = validateAdUnitConfig(maxConfig!!.bannerConfig.getDefaultConfig(bannerVariant))
        }

        if (!MediationUtil.isValidList(adUnitConfig)) {
            // For double-banner users the hard-coded default holds two units separated by ":", so
            // "X:Y" becomes ["X", "Y"]; everyone else gets one unit.
            adUnitConfig = if (fci.doubleBannersEligibility) {
                ArrayList(GameSpecificUtil.maxDefaultDoubleBannerAdUnit().split(":"))
            } else {
                ArrayList(listOf(GameSpecificUtil.maxDefaultBannerAdUnit()))
            }
        }

        // Banners are capped more tightly than the other types: from phase 3 no banner units are
        // kept, while phases 1 and 2 keep 2 units for double-banner users and 1 for the rest.
        var adUnitLimit = -1
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            if (phase >= 3) {
                adUnitLimit = 0
            } else if (phase >= 1) {
                if (fci.doubleBannersEligibility) {
                    adUnitLimit = 2
                } else {
                    adUnitLimit = 1
                }
            }
        }

        val maxInit: Int
        val maxDe: Int
        // maxInit and maxDe feed only the tracking event; the unit list itself is cut later by
        // adUnitLimit alone.
        if (fci.multipleBannerEligibility) {
            // For example, with a multiple-banner maximum of 3, a limit of 2 and a five-unit list,
            // maxInit is min(2, 3) = 2 and maxDe is min(5, 3) - 2 = 1.
            maxInit = adUnitLimit.coerceAtMost(fci.multipleBannerMaxAdUnitCount)
            maxDe = adUnitConfig!!.size.coerceAtMost(fci.multipleBannerMaxAdUnitCount) - maxInit
        } else {
            // Without multiple banners the expected count is 2 for double banners or 1 otherwise;
            // a limit of 1 on a single-banner user gives maxInit 1 and maxDe 0.
            val count = if (fci.doubleBannersEligibility) 2 else 1
            maxInit = adUnitLimit.coerceAtMost(count)
            maxDe = count - maxInit
        }

        // track crash bounce and limited adtype experiment tracking
        val crashesOnFirstAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackO()
        val crashesOnSecondAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackS()
        val initedAdTypeCount = "$maxInit@$bannerVariant"
        val defInitedAdTypeCount = "$maxDe@$bannerVariant"
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "banner", "selective_de_init", crashesOnFirstAdRequest, initedAdTypeCount, defInitedAdTypeCount, crashesOnSecondAdRequest)

        // if automation is running, check and update the adUnit config according to automation
        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d("Automation:", "ab infra banner config = $adUnitConfig")

            // The multiple-banner flag is passed through so the automation data can return a list
            // shaped for that mode.
            val automationAdUnitConfig = AutomationData.instance.getAdUnitConfig("BANNER", fci.multipleBannerEligibility)
            if (!automationAdUnitConfig.isEmpty()) {
                adUnitConfig = automationAdUnitConfig
            }

            Logger.d("Automation:", "ab infra banner config after automation change = $adUnitConfig")
        }

        // take receives 0, 1 or 2 here, matching the banner phase rules above.
        if (adUnitLimit == -1) {
            AdmonMediation.instance.mediation.mediationData.bannerAdUnit = adUnitConfig!!
        } else {
            AdmonMediation.instance.mediation.mediationData.bannerAdUnit = adUnitConfig!!.take(adUnitLimit)
        }
    }

    /**
     * Mirrors the banner selection for interstitials, using the "It" getters and adding no
     * double-banner branch; the hard default is a single unit.
     */
    private fun updateInterstitialAdUnitConfig(fci: FeatureControllerInterface) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }

        Logger.d("Config:", "MediationConfig: updateInterstitialAdUnitConfig")
        val interstitialVariant = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant
        var interstitialUserType = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialUserType

        var adUnitConfig: List<String>? = null
        // check and validate by user type
        when (interstitialUserType) {
            "d_dt" -> adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItDefaultDTConfig(interstitialVariant))
            "bd_dt", "bd" -> {
                if (interstitialUserType == "bd_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItBaseDefaultDTConfig(interstitialVariant))
                }
                // Covers plain "bd" and a "bd_dt" user whose DT list was invalid; the latter is
                // recorded as "bd".
                if (adUnitConfig == null) {
                    interstitialUserType = "bd"
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = interstitialUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItBaseDefaultConfig(interstitialVariant))
                }
            }
            "pc_dt", "pc" -> {
                if (interstitialUserType == "pc_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItPriceCeilingDTConfig(interstitialVariant))
                }
                if (adUnitConfig == null) {
                    interstitialUserType = "pc"
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = interstitialUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItPriceCeilingConfig(interstitialVariant))
                }
            }
            "ec_dt", "ec" -> {
                if (interstitialUserType == "ec_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItEarlyCohortDTConfig(interstitialVariant))
                }
                if (adUnitConfig == null) {
                    interstitialUserType = "ec"
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = interstitialUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItEarlyCohortConfig(interstitialVariant))
                }
            }
        }

        // check and validate by default adUnits types
        if (adUnitConfig == null) {
            interstitialUserType = "d"
            AdmonMediation.instance.mediation.mediationData.interstitialUserType = interstitialUserType
            adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItDefaultConfig(interstitialVariant))
        }

        if (!MediationUtil.isValidList(adUnitConfig)) {
            adUnitConfig = ArrayList(listOf(GameSpecificUtil.maxDefaultInterstitialAdUnit()))
        }

        var adUnitCount = -1
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            // Same phase rule as app open: phase 4 and up keeps no units, (phase 1 with strength
            // at least 2) or phases 2 and 3 keep one, anything else is uncapped.
            if (phase >= 4) {
                adUnitCount = 0
            } else if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.getPhase1Strength() >= 2 || phase >= 2) {
                adUnitCount = 1
            }
        }

        val maxInit: Int
        val maxDe: Int
        // As with multiple banners, the caching-v3 maximum bounds both counts; for a maximum of 2,
        // a cap of 1 and a three-unit list, maxInit is 1 and maxDe is min(3, 2) - 1 = 1.
        if (fci.ITCachingV3Eligibility) {
            maxInit = adUnitCount.coerceAtMost(fci.ITCachingV3MaxAdUnitCount)
            maxDe = adUnitConfig!!.size.coerceAtMost(fci.ITCachingV3MaxAdUnitCount) - maxInit
        } else {
            maxInit = adUnitCount.coerceAtMost(1)
            maxDe = 1 - maxInit
        }

        // track crash bounce and limited adtype experiment tracking
        val crashesOnFirstAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackO()
        val crashesOnSecondAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackS()
        val initedAdTypeCount = "$maxInit@$interstitialVariant"
        val defInitedAdTypeCount = "$maxDe@$interstitialVariant"
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "interstitial", "selective_de_init", crashesOnFirstAdRequest, initedAdTypeCount, defInitedAdTypeCount, crashesOnSecondAdRequest)

        // if automation is running, check and update the adUnit config according to automation
        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d("Automation:", "ab infra inter config = $adUnitConfig")

            val automationAdUnitConfig = AutomationData.instance.getAdUnitConfig("INTERSTITIAL", fci.ITCachingV3Eligibility)
            if (!automationAdUnitConfig.isEmpty()) {
                adUnitConfig = automationAdUnitConfig
            }

            Logger.d("Automation:", "ab infra inter config after automation change = $adUnitConfig")
        }

        if (adUnitCount == -1) {
            AdmonMediation.instance.mediation.mediationData.interstitialAdUnit = adUnitConfig!!
        } else {
            AdmonMediation.instance.mediation.mediationData.interstitialAdUnit = adUnitConfig!!.take(adUnitCount)
        }
    }

    /**
     * Picks this app's config object out of the runtime array by clientId and hands it to
     * MaxConfig for parsing; any exception is logged and leaves maxConfig with whatever it held
     * before.
     */
    private fun updateMaxConfig(configArray: JsonArray?) {
        Logger.d("Config:", "MediationConfig: updateMaxConfig")

        try {
            // The size check keeps the index in range; with clientId 2 the array needs at least
            // three entries and the third one is parsed.
            if (MediationUtil.isValidJSONArray(configArray) && configArray!!.size > AdmonMediation.instance.applicationData.clientId) {
                maxConfig!!.parseJson(configArray[AdmonMediation.instance.applicationData.clientId].jsonObject)
            }
        } catch (e: Exception) {
            // Parse failures are swallowed so variant resolution in updateConfig still runs,
            // falling back to whatever maxConfig already holds.
            Logger.e("Config:", "MediationConfig: Could not parse client config", e)
        }
    }

    /**
     * Builds the rewarded-video backfill list from the interstitial config's "Rvb" getters, keyed
     * by the video variant and video user type; it never writes the user type back, so a fallback
     * here does not change what the video method sees.
     */
    private fun updateRvBackfillAdUnitConfig() {
        // rv backfill is gated by the interstitial mediation flag
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }

        Logger.d("Config:", "MediationConfig: updateRvBackfillAdUnitConfig")
        val videoVariant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        // Read before updateVideoAdUnitConfig runs, so this is the type from
        // checkAndUpdateVideoUserType, not any downgraded value.
        var videoUserType = AdmonMediation.instance.mediation.mediationData.userConfig.videoUserType

        var adUnitConfig: List<String>? = null
        // check and validate by user type
        when (videoUserType) {
            "d_dt" -> adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbDefaultDTConfig(videoVariant))
            "bd_dt", "bd" -> {
                if (videoUserType == "bd_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbBaseDefaultDTConfig(videoVariant))
                }
                // Falls back to the base-default list without recording a downgrade, unlike the
                // other ad types.
                if (adUnitConfig == null) {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbBaseDefaultConfig(videoVariant))
                }
            }
            "ec_dt", "ec" -> {
                if (videoUserType == "ec_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbEarlyCohortDTConfig(videoVariant))
                }
                if (adUnitConfig == null) {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbEarlyCohortConfig(videoVariant))
                }
            }
        }

        // check and validate by default adUnits types
        if (adUnitConfig == null) {
            adUnitConfig = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbDefaultConfig(videoVariant))
        }

        if (!MediationUtil.isValidList(adUnitConfig)) {
            adUnitConfig = ArrayList(listOf(GameSpecificUtil.maxDefaultRvBackfillAdUnit()))
        }

        var adUnitCount = -1
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            // Backfill is dropped entirely at phase 2 and up, or at phase 1 with strength at least
            // 3; phase 1 needs a higher strength here than the strength of 2 that caps the other
            // types.
            if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.getPhase1Strength() >= 3 || phase >= 2) {
                adUnitCount = 0
            }
        }

        // if automation is running, check and update the adUnit config according to automation
        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d("Automation:", "ab infra rv backfill config = $adUnitConfig")

            val automationAdUnitConfig = AutomationData.instance.getAdUnitConfig("RV_BACKFILL", false)
            if (!automationAdUnitConfig.isEmpty()) {
                adUnitConfig = automationAdUnitConfig
            }

            Logger.d("Automation:", "ab infra rv backfill config after automation change = $adUnitConfig")
        }

        // Here take only ever receives 0, which empties the list.
        if (adUnitCount == -1) {
            AdmonMediation.instance.mediation.mediationData.rvBackfillAdUnit = adUnitConfig!!
        } else {
            AdmonMediation.instance.mediation.mediationData.rvBackfillAdUnit = adUnitConfig!!.take(adUnitCount)
        }
    }

    /**
     * Each variant above 0 is reset to 0 when its config has no minimum build (-1) or requires a
     * newer build than the app's; variant 0 is never reset.
     */
    private fun updateUserVariant() {
        Logger.d("Config:", "MediationConfig: updateUserVariant")

        val buildNumber = AdmonMediation.instance.applicationData.buildNumber

        // update the variant of the user according to the build number config
        var variant = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant
        val bannerMinBuildNumber = maxConfig!!.bannerConfig.getBuildNum(variant)
        Logger.d("Feature:", "Banner: VarMinBuild: $bannerMinBuildNumber , BuildNumber: $buildNumber")
        // For example variant 2 with a minimum build of 150 on build 140 is reset to 0, while the
        // same variant on build 160 is kept.
        if (variant > 0 && (bannerMinBuildNumber == -1 || bannerMinBuildNumber > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.bannerVariant = 0
        }

        variant = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant
        val interMinBuildNumber = maxConfig!!.interstitialConfig.getBuildNum(variant)
        Logger.d("Feature:", "Interstitial: VarMinBuild: $interMinBuildNumber , BuildNumber: $buildNumber")
        if (variant > 0 && (interMinBuildNumber == -1 || interMinBuildNumber > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.interstitialVariant = 0
        }

        variant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        val rewardedMinBuildNumber = maxConfig!!.videoConfig.getBuildNum(variant)
        Logger.d("Feature:", "Rewarded: VarMinBuild: $rewardedMinBuildNumber , BuildNumber: $buildNumber")
        if (variant > 0 && (rewardedMinBuildNumber == -1 || rewardedMinBuildNumber > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.videoVariant = 0
        }

        variant = AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant
        val appOpenMinBuildNumber = maxConfig!!.appOpenConfig.getBuildNum(variant)
        Logger.d("Feature:", "AppOpen: VarMinBuild: $appOpenMinBuildNumber , BuildNumber: $buildNumber")
        if (variant > 0 && (appOpenMinBuildNumber == -1 || appOpenMinBuildNumber > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.appOpenVariant = 0
        }
    }

    /**
     * Selects the rewarded-video list like the banner path but without price-ceiling or
     * double-banner cases, with a two-unit hard default and a cap that never goes below one unit.
     */
    private fun updateVideoAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) {
            return
        }

        Logger.d("Config:", "MediationConfig: updateVideoAdUnitConfig")
        val videoVariant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        var videoUserType = AdmonMediation.instance.mediation.mediationData.userConfig.videoUserType

        var adUnitConfig: List<String>? = null
        // check and validate by user type
        when (videoUserType) {
            "d_dt" -> adUnitConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getDefaultDTConfig(videoVariant))
            "bd_dt", "bd" -> {
                if (videoUserType == "bd_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getBaseDefaultDTConfig(videoVariant))
                }
                if (adUnitConfig == null) {
                    videoUserType = "bd"
                    AdmonMediation.instance.mediation.mediationData.videoUserType = videoUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getBaseDefaultConfig(videoVariant))
                }
            }
            "ec_dt", "ec" -> {
                if (videoUserType == "ec_dt") {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getEarlyCohortDTConfig(videoVariant))
                }
                if (adUnitConfig == null) {
                    videoUserType = "ec"
                    AdmonMediation.instance.mediation.mediationData.videoUserType = videoUserType
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getEarlyCohortConfig(videoVariant))
                }
            }
        }

        // check and validate by default adUnits types
        if (adUnitConfig == null) {
            videoUserType = "d"
            AdmonMediation.instance.mediation.mediationData.videoUserType = videoUserType
            adUnitConfig = validateAdUnitConfig(maxConfig!!.videoConfig.getDefaultConfig(videoVariant))
        }

        if (!MediationUtil.isValidList(adUnitConfig)) {
            // The hard default carries two units, so with a cap of 1 the list is cut to the first
            // of them.
            adUnitConfig = listOf(GameSpecificUtil.maxDefaultRewardedVideo1AdUnit(), GameSpecificUtil.maxDefaultRewardedVideo2AdUnit())
        }

        var adUnitCount = -1
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            // Unlike the other types there is no zero case, so rewarded video keeps at least one
            // unit in every phase.
            if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.getPhase1Strength() >= 2 || phase >= 2) {
                adUnitCount = 1
            }
        }

        // track crash bounce and limited adtype experiment tracking
        val crashesOnFirstAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackO()
        val crashesOnSecondAdRequest = AdmonMediation.instance.featureController.limitedAdTypesInit.getTrackS()
        val initedAdTypeCount = "$adUnitCount@$videoVariant"
        // With a cap of 1 and the two-unit default on variant 4, this reports "1@4" initialized
        // and "1@4" deferred.
        val defInitedAdTypeCount = (adUnitConfig!!.size - adUnitCount).toString() + "@" + videoVariant
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "w2e", "selective_de_init", crashesOnFirstAdRequest, initedAdTypeCount, defInitedAdTypeCount, crashesOnSecondAdRequest)

        // if automation is running, check and update the adUnit config according to automation
        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d("Automation:", "ab infra video config = $adUnitConfig")

            val automationAdUnitConfig = AutomationData.instance.getAdUnitConfig("VIDEO_1", false)
            if (!automationAdUnitConfig.isEmpty()) {
                adUnitConfig = automationAdUnitConfig
            }

            Logger.d("Automation:", "ab infra video config after automation change = $adUnitConfig")
        }

        if (adUnitCount == -1) {
            AdmonMediation.instance.mediation.mediationData.videoAdUnit = adUnitConfig
        } else {
            AdmonMediation.instance.mediation.mediationData.videoAdUnit = adUnitConfig.take(adUnitCount)
        }
    }

    /**
     * Normalizes invalid lists to null so every caller can use a single null check as the signal
     * to try the next fallback.
     */
    private fun validateAdUnitConfig(list: List<String>?): List<String>? {
        return if (!MediationUtil.isValidList(list)) {
            null
        } else list
    }

    /**
     * The getters read straight from mediationData, so they stay usable after maxConfig is
     * released and reflect the last values updateSessionConfig stored.
     */
    val appOpenAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.appOpenAdUnit

    val bannerAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.bannerAdUnit

    val bannerVariant: Int
        get() = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant

    val interstitialAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.interstitialAdUnit

    val interstitialVariant: Int
        get() = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant

    val rvBackfillAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.rvBackfillAdUnit

    val videoAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.videoAdUnit

    val videoVariant: Int
        get() = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant

    /**
     * First of the two required calls: parses the config, then resolves variants;
     * updateSessionConfig depends on both having been done on this instance.
     */
    fun updateConfig(configDownloadManager: ConfigDownloadManager) {
        Logger.d("Config:", "MediationConfig: updateConfig")
        // The "maxAds" runtime array goes through updateMaxConfig, which only parses it when the
        // array is valid and long enough for this clientId.
        updateMaxConfig(configDownloadManager.getRuntimeArray("maxAds"))
        checkAndUpdateUserVariant()
    }

    /**
     * Second stage: picks the user types, then the unit lists from them, logs the chosen pairs and
     * frees the parsed config.
     */
    fun updateSessionConfig(fci: FeatureControllerInterface?) {
        // With no feature controller nothing is selected and maxConfig is kept, so a later call
        // with a controller can still run.
        if (fci == null) {
            return
        }

        // update the user type and adUnit config according to the user variant
        checkAndUpdateUserType(fci)
        updateAdUnitConfig(fci)

        Logger.d("Config:", "MediationConfig: Config Selected: bannerVariant: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant + ", bannerUserType: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.bannerUserType)
        Logger.d("Config:", "MediationConfig: Config Selected: interstitialVariant: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant + ", interstitialUserType: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.interstitialUserType)
        Logger.d("Config:", "MediationConfig: Config Selected: videoVariant: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant + ", videoUserType: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.videoUserType)
        Logger.d("Config:", "MediationConfig: Config Selected: appOpenVariant: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant + ", appOpenUserType: " +
                AdmonMediation.instance.mediation.mediationData.userConfig.appOpenUserType)

        // Released here because every unit list has been copied into mediationData; from now on
        // only the getters and the health check read the results.
        maxConfig = null
        // The health check receives the final user config, including any user types downgraded
        // during unit selection.
        ConfigHealth.checkConfigOpted(AdmonMediation.instance.mediation.mediationData.userConfig)
    }
}
