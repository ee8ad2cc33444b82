/*
 * Decides whether a screen transition ad can be shown and, if it can, picks and orders the
 * candidate ad units before asking the max controller to show one. Candidate names start as one
 * colon-joined string, which is then filtered by loaded state, by configured multipliers and by an
 * average revenue from historicalClient, then sorted by adjusted revenue. The only state kept is a
 * flag that is true while an ad break screen precedes a show call. Every lookup goes through
 * singleMediationDecisionMaker and maxController with !!, so both must be set before these methods
 * run.
 */
package `in`.mellavo.admon.mediation.max.feature.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MediationStaHandler {

    /**
     * Set in showAnyAdAvailable only on the reward flow path, and cleared after the show call or
     * in the scheduling error callback.
     */
    private var adBreakScreenVisibleForSta = false

    /**
     * With the comparison switch on, appends each valid interstitial name and then RV_BACKFILL
     * after colons, e.g. "APP_OPEN" with names [X_INTERSTITIAL, ""] and an RV_BACKFILL unit
     * becomes "APP_OPEN:X_INTERSTITIAL:RV_BACKFILL"; with the switch off the base comes back
     * unchanged.
     */
    private fun appendScreenTransitionAdUnitNames(appendString: String): String {
        var tempName = appendString
        if (getItCompareSwitch()) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                .getInterstitialAdTypeNames().forEach { adUnit ->
                    if (MediationUtil.isValidString(adUnit)) tempName += ":$adUnit"
                }
            // RV_BACKFILL is added only when the controller has a unit under that name; whether it
            // is loaded is not checked here.
            if (AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                    .getAdUnitForName("RV_BACKFILL") != null) tempName += ":" + "RV_BACKFILL"
        }
        return tempName
    }

    /**
     * Returns an empty string when the feature is not eligible; callers pass the result through
     * isValidString or split it on colons.
     */
    private fun getEligibleAdUnitNames(): String {
        return if (AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility) {
            appendScreenTransitionAdUnitNames("APP_OPEN")
        } else ""
    }

    private fun getItCompareMultipliers(): DoubleArray {
        return AdmonMediation.instance.featureController.screenTransitionAds.getItCompareMultipliers()
    }

    private fun getItCompareSwitch(): Boolean {
        return AdmonMediation.instance.featureController.screenTransitionAds.getItAdsEligibility()
    }

    /**
     * Splits the names on colons and returns true at the first one whose unit exists and is
     * loaded; otherwise returns false.
     */
    private fun isAnyAdUnitAvailable(adUnitString: String): Boolean {
        if (!MediationUtil.isValidString(adUnitString)) return false
        val adUnitArr = adUnitString.split(":")
        for (adUnit in adUnitArr) {
            val mAdUnit = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                .getAdUnitForName(adUnit)
            if (mAdUnit != null && mAdUnit.loaded) return true
        }
        return false
    }

    /**
     * Returns multipliers[0] only for a unit with gamePlacement 7 whose name contains
     * "interstitial" in any case or equals RV_BACKFILL, with at least two multipliers configured,
     * the switch on and an app open unit loaded; every other case gives 1.0. Example: multipliers
     * [0.8, 1.2] with one app open loaded gives 0.8.
     */
    fun getCpmComparisonMultiplier(adUnit: AdUnit): Double {
        var finalCpm: Double = 1.0
        if (adUnit.gamePlacement == 7) {
            val tempName = adUnit.name
            if (tempName.lowercase().contains("INTERSTITIAL".lowercase()) || tempName == "RV_BACKFILL") {
                val multipliers = getItCompareMultipliers()
                if (multipliers.size < 2) {
                    return finalCpm
                }
                if (getItCompareSwitch()) {
                    val itAdsEligibility = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                        .numberOfAppOpenAdUnitsLoaded()
                    if (itAdsEligibility > 0) finalCpm = multipliers[0]
                }
            }
        }
        return finalCpm
    }

    fun isAdBreakScreenVisibleForSta(): Boolean {
        return adBreakScreenVisibleForSta
    }

    fun isAnyAdAvailable(): Boolean {
        if (!AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility) return false
        return isAnyAdUnitAvailable(getEligibleAdUnitNames())
    }

    /**
     * Returns true as soon as a delayed show is scheduled, before its outcome is known; on the
     * immediate path it returns the controller's result.
     */
    suspend fun showAnyAdAvailable(): Boolean {
        if (!AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility || !isAnyAdAvailable()) return false

        // The list is not filtered by loaded state here; units that are missing get revenue 0.0 in
        // the comparisons below.
        var adUnitData = getEligibleAdUnitNames().split(":").toMutableList()
        val comparisonLogicValues = getItCompareMultipliers()
        val multiplier1: Double
        val multiplier2: Double
        // Exactly two values are required here, while getCpmComparisonMultiplier accepts two or
        // more; any other size makes both multipliers 1.0.
        if (comparisonLogicValues.size == 2) {
            multiplier1 = comparisonLogicValues[0]
            multiplier2 = comparisonLogicValues[1]
        } else {
            multiplier1 = 1.0
            multiplier2 = 1.0
        }

        val isAppOpenAvailable =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                .numberOfAppOpenAdUnitsLoaded() > 0
        if (isAppOpenAvailable) {
            // A multiplier1 of zero or below drops every interstitial and RV_BACKFILL name, so
            // only app open candidates remain.
            if (multiplier1 <= 0) {
                adUnitData.removeAll { adUnit ->
                    adUnit.lowercase().contains("INTERSTITIAL".lowercase())
                            || adUnit == "RV_BACKFILL"
                }
                Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: app open available, removed all it placements since multiplier1 is 0 $adUnitData")
            }

            if (adUnitData.isEmpty()) {
                Logger.w("Feature:", "sta: showAnyPlacementAvailableNative: app open available, but adUnitData is empty $adUnitData")
                return false
            }
        } else {
            // App Open is not available, compare with multiplier2
            val avgOfLast25ImpressionOfSta = AdmonMediation.instance.featureController.historicalClient
                .getAvgRevenue(-1, 7, -1, 0, 25, 1).toDouble()
            Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: app open not available, avgOfLast25ImpressionOfSta - multiplier2: $avgOfLast25ImpressionOfSta - $multiplier2")
            // Removes APP_OPEN names and each unit whose revenue is at or below the average times
            // multiplier2. Example: average 0.002 and multiplier2 1.5 give a bar of 0.003, so
            // revenue 0.003 is removed and 0.004 is kept.
            val iterator = adUnitData.iterator()
            while (iterator.hasNext()) {
                val temp = iterator.next()
                val mAdUnit = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                    .getAdUnitForName(temp)
                val cpm = mAdUnit?.revenue ?: 0.0
                Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: current adUnit cpm $temp $cpm")
                if (temp.lowercase().contains(
                            "APP_OPEN".lowercase()
                    ) || (cpm <= avgOfLast25ImpressionOfSta * multiplier2)) {
                    iterator.remove()
                }
            }
            Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: updated adUnits data post comparison with avg $adUnitData")
            if (adUnitData.isEmpty()) {
                Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: none of the adUnit is available because of avg * multiplier2 is greater than or equal to all adUnits cpm ${avgOfLast25ImpressionOfSta * multiplier2}")
                val adUnits = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                    .getInterstitialAdTypeNames().joinToString(separator = "@") + "@RV_BACKFILL"
                val adUnitNames = adUnits.split("@")
                val adUnitCPMs = StringBuilder()
                adUnitNames.forEach { adUnitName ->
                    val mAdUnit = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                        .getAdUnitForName(adUnitName)
                    val eCPM = mAdUnit?.revenue?.times(1000) ?: 0.0
                    adUnitCPMs.append(MediationUtil.formatStringDouble(eCPM, "%.2f")).append("@")
                }
                // Drops the trailing "@" left by the loop.
                if (adUnitCPMs.isNotEmpty()) adUnitCPMs.deleteCharAt(adUnitCPMs.length - 1)

                AdmonMediation.instance.mediation.trackAd(
                    "screen_transition",
                    "multiplier2_fail_condition", "",
                    "$multiplier2@${avgOfLast25ImpressionOfSta * 1000}",
                    adUnitCPMs.toString(), ""
                )

                return false
            }
        }

        // Initialize adUnitNames array with adUnitData
        val adUnitNames: Array<String> = adUnitData.toTypedArray()

        // Determine the multiplier based on whether app open ads are available
        val finalMultiplier = if (getItCompareSwitch() && isAppOpenAvailable) multiplier1 else 1.0
        Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: multiplier1 value used for comparison $finalMultiplier")
        // Sort the adUnitNames based on their eCPM values, from highest to lowest
        adUnitNames.sortWith { adUnit1, adUnit2 ->
            val cpm1 = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                            .getAdUnitForName(adUnit1)?.revenue ?: 0.0

            val cpm2 = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                            .getAdUnitForName(adUnit2)?.revenue ?: 0.0

            val eCPM1 = if (adUnit1.lowercase().contains("INTERSTITIAL".lowercase()) || adUnit1 == "RV_BACKFILL") cpm1 * finalMultiplier else cpm1
            val eCPM2 = if (adUnit2.lowercase().contains("INTERSTITIAL".lowercase()) || adUnit2 == "RV_BACKFILL") cpm2 * finalMultiplier else cpm2

            eCPM2.compareTo(eCPM1)
        }

        // Collected only for the log line below, using the same adjustment as the sort.
        val adUnitCPMs = mutableListOf<String>()
        adUnitNames.forEach { adUnit ->
            val mAdUnit = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                .getAdUnitForName(adUnit)
            val eCPM = mAdUnit?.revenue?.times(
                    if (adUnit.lowercase().contains(
                                "INTERSTITIAL".lowercase()
                        ) || adUnit == "RV_BACKFILL"
                    ) finalMultiplier else 1.0
            ) ?: 0.0
            adUnitCPMs.add(eCPM.toString())
        }
        Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: final adUnitNames: ${adUnitNames.contentToString()}")
        Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: final adUnitCPMs: $adUnitCPMs")

        val splashScreenSwitch = AdmonMediation.instance.featureController.screenTransitionAds.getSplashScreenSwitch()
        val rewardFlowSwitch = AdmonMediation.instance.featureController.screenTransitionAds.getRewardFlowSwitch()
        val rewardValue = AdmonMediation.instance.featureController.screenTransitionAds.getRewardValue()
        var showCallDelayVal = AdmonMediation.instance.featureController.screenTransitionAds.getShowCallDelayVal()

        Logger.d("Feature:", "sta: showAnyPlacementAvailableNative: splashScreenSwitch: $splashScreenSwitch, rewardFlow: $rewardFlowSwitch, rewardValue: $rewardValue, showCallDelay: $showCallDelayVal")
        // If rewardFlowSwitch and splashScreenSwitch are on and rewardValue is positive, proceed with reward flow
        if (rewardFlowSwitch && splashScreenSwitch && rewardValue > 0) {
            // Mark the ad break screen as visible
            adBreakScreenVisibleForSta = true
            // Invoke callback to show ad break screen as the first step of reward flow
            val listener = AdmonMediation.instance.featureListeners
            listener?.showScreenTransitionAdBreakScreen(showCallDelayVal, rewardValue, "SCREEN_TRANSITION")
        } else {
            // if any of the required values are not available
            showCallDelayVal = 0
        }

        // If showCallDelay is greater than zero, schedule the showAnyStaAvailable call
        if (showCallDelayVal > 0) {
            // The delay is in seconds and becomes milliseconds; the flag is cleared after the show
            // call or in the error callback.
            ExecutorUtil.scheduleTask(
                {
                    val mAdmobController = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
                    mAdmobController.showAnyStaAvailable(adUnitNames)
                    // Set the flag to false after the delay
                    adBreakScreenVisibleForSta = false
                },
                showCallDelayVal * 1000L,
                { e ->
                    adBreakScreenVisibleForSta = false // Reset the flag in case of an error
                    Logger.e("Feature:", "sta, error while scheduling show call", e)
                }
            )
            return true
        } else {
            // If showCallDelay is zero or negative, call showAnyStaAvailable directly
            val mAdmobController = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!
            // The immediate path returns the controller's result and clears the flag right after.
            val shown = mAdmobController.showAnyStaAvailable(adUnitNames)
            adBreakScreenVisibleForSta = false
            return shown
        }
    }

}
