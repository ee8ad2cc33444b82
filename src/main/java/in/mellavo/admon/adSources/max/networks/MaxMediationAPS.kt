/*
 * Decides which ad types may use APS bidding and starts the APS platform once. init() runs
 * loadAdmonAPSEligibleVariants(), which reads three underscore-separated variant lists from the
 * Admon config through loadAPSRuntimes(). It turns on a flag for each ad type whose current
 * MultiMediationDecisionMaker variant appears in its list. Only if at least one flag is on and
 * GameSpecificUtil supplies a non-empty app ID does init() call initAPSPlatform() and set
 * initDone. The banner, interstitial and rewarded bid classes check initDone on the instance from
 * getInstance(), and they load without a bid until it is true.
 */
package `in`.mellavo.admon.adSources.max.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxMediationAPS {

    /**
     * Becomes true only after initAPSPlatform() returns without throwing. Any early return or
     * exception leaves it false, so a later init() call runs the whole check again.
     */
    var initDone: Boolean = false
        private set

    /**
     * Each of these three flags is only ever set to true, by loadAdmonAPSEligibleVariants().
     * Nothing here resets them, so a repeated init() can turn more on but none off.
     */
    private var isBannerApsEnabled = false
    private var isInterApsEnabled = false
    private var isW2eApsEnabled = false

    // Call This method to check for the eligibility of amazon banner bidding controller
    val isAmazonBannerAdsEnabled: Boolean
        get() = isBannerApsEnabled

    // Call This method to check for the eligibility of amazon video interstitial bidding controller
    val isAmazonVIAdsEnabled: Boolean
        get() = isInterApsEnabled

    // Call This method to check for the eligibility of amazon W2E (rewarded) bidding controller
    val isAmazonRVAdsEnabled: Boolean
        get() = isW2eApsEnabled

    /**
     * for loading runtime variants from the Admon config for MaxMediationAPS
     * ("_" separated list of variant numbers)
     */
    private fun loadAPSRuntimes(runtimeName: String): MutableList<Int> {
        // Any failure returns what was parsed so far. A missing or placeholder value gives an
        // empty list, and a bad entry is logged and skipped: "3_x_7" gives [3, 7], and "2__5"
        // gives [2, 5] because the empty piece fails toInt().
        val runtimeList: MutableList<Int> = ArrayList<Int>()
        try {
            val variantFromNewAdmon: String =
                AdmonMediation.instance.admonConfig.getRuntime(runtimeName)
            // The strings "null" and "-1" are treated like an empty value, so such a runtime
            // enables no variant.
            if (variantFromNewAdmon.isEmpty() || variantFromNewAdmon == "null" || variantFromNewAdmon == "-1" || !MediationUtil.isValidString(
                    variantFromNewAdmon
                )
            ) {
                return runtimeList
            }
            Logger.d(
                "MultiMediation:",
                "maxAPS: Checking runtime data for $runtimeName: $variantFromNewAdmon"
            )
            val runtimeArray: List<String> =
                variantFromNewAdmon.split("_")
            if (runtimeArray.isEmpty()) {
                return runtimeList
            }


            for (runtime in runtimeArray) {
                try {
                    runtimeList.add(runtime.toInt())
                } catch (e: NumberFormatException) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return runtimeList
    }

    /**
     * A private method to load eligibility status from New Admon
     */
    private fun loadAdmonAPSEligibleVariants() {
        val bannerCurrentVariant: Int = MultiMediationDecisionMaker.instance
            .bannerController.getVariant()
        val interstitialCurrentVariant: Int = MultiMediationDecisionMaker.instance
            .interstitialController.variant
        val w2eCurrentVariant: Int = MultiMediationDecisionMaker.instance
            .rewardedController.variant

        val apsBannerVariants: MutableList<Int> =
            loadAPSRuntimes("aapsev_bn_psg")

        // An empty list from loadAPSRuntimes() contains nothing, so the flag keeps its previous
        // value.
        if (apsBannerVariants.contains(bannerCurrentVariant)) {
            isBannerApsEnabled = true
        }

        val apsInterstitialVariants: MutableList<Int> =
            loadAPSRuntimes("aapsev_it_psg")

        if (apsInterstitialVariants.contains(interstitialCurrentVariant)) {
            isInterApsEnabled = true
        }

        val apsRVideoVariants: MutableList<Int> =
            loadAPSRuntimes("aapsev_rv_psg")

        if (apsRVideoVariants.contains(w2eCurrentVariant)) {
            isW2eApsEnabled = true
        }

        Logger.d("MultiMediation:", "maxAPS: bannerStatus: $isBannerApsEnabled")
        Logger.d("MultiMediation:", "maxAPS: InterstitialStatus: $isInterApsEnabled")
        Logger.d("MultiMediation:", "maxAPS: w2eStatus: $isW2eApsEnabled")
    }

    /**
     * method to init the amazon platform SDK
     */
    fun init() {
        try {
            if (initDone) {
                return
            }

            // Runs on every call that gets past the initDone guard, so each retry after an early
            // return reads the config again.
            loadAdmonAPSEligibleVariants()

            Logger.d(
                "MultiMediation:",
                "maxAPS: Runtimes Loaded - BN: " + isBannerApsEnabled + ", IT: " + isInterApsEnabled + ", W2E: " + isW2eApsEnabled
            )

            // Returning here leaves initDone false, so the ad-type classes load without bids and a
            // later init() retries.
            if (!isBannerApsEnabled && !isInterApsEnabled && !isW2eApsEnabled) {
                Logger.d("MultiMediation:", "maxAPS: No adTypes Enabled for APS, skipping init")
                return
            }

            val gameId: Int = AdmonMediation.instance.admonConfig.gameId()
            val apsAppId: String = GameSpecificUtil.maxApsAppId()

            if (apsAppId.isEmpty()) {
                Logger.d(
                    "MultiMediation:",
                    "maxAPS: ApsAppId is null for gameId: $gameId, returning.."
                )
                return
            }

            Logger.d(
                "MultiMediation:",
                "maxAPS: Initializing APS with AppId: " + apsAppId + " for gameId: " + gameId
            )
            // If this throws, the catch below logs it and initDone stays false.
            initAPSPlatform(apsAppId)

            initDone = true
            Logger.d("MultiMediation:", "maxAPS: APS SDK init done successfully")
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "maxAPS: APS init failed with exception: " + e.message)
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    companion object {
        private var instance: MaxMediationAPS? = null

        /**
         * will return the instance of amazon platform for further usage
         */
        fun getInstance(): MaxMediationAPS {
            // Created on the first call; every later call returns the same object, so the flags
            // and initDone are shared by all callers.
            if (instance == null) {
                instance = MaxMediationAPS()
            }
            return instance!!
        }
    }
}
