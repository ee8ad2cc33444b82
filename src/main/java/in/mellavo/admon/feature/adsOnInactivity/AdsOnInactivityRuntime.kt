/*
 * Holds the settings for showing ads after a period of user inactivity, starting from built-in
 * defaults. loadRuntime overwrites them from one colon-separated string, then turns the excluded
 * network abbreviations into full names through MediationConstants. updateEligibleAdUnits later
 * renames the raw ad unit codes and adds uppercase aliases, some of which depend on the
 * rewarded-video caching feature reached through AdmonMediation. That rename runs at most once per
 * instance, so it acts on whatever list is present at its first call.
 */
package `in`.mellavo.admon.feature.adsOnInactivity

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.util.Logger

class AdsOnInactivityRuntime {
    var isEligibleAdUnitsUpdated = false
    var payerMinDiff: List<Int> = listOf(-1, 14)
    var minPuzzle: Int = 50;
    var inactivityTime: Int = 90
    var screenGap: Int = 0
    var dailyCap: Int = 1000
    var toasterTime: Int = 3
    /**
     * Each pair comes from one a_b token in field 6 of the runtime string.
     */
    var timeBetweenAds: List<Pair<Int, Int>> = listOf(Pair(30, 2), Pair(15,-1))
    var forceCloseTime: List<Int> = listOf(30, 45)
    var excludeNetworks: List<String> = listOf("-1")
    var eligibleAdUnits: MutableList<String> = arrayListOf()
    var appOpenMultiplier: Double = 1.0
    var rvMultiplier: Double = 0.6
    var viMultiplier: Double = 1.0
    var uiSwitch: Int = 1
    /**
     * Fields print in the order loadRuntime reads them, but lists print in Kotlin's bracket form,
     * not the underscore and @ form that loadRuntime parses.
     */
    override fun toString() =
        "$payerMinDiff:$minPuzzle:$inactivityTime:$screenGap:$dailyCap:$toasterTime:$timeBetweenAds:$forceCloseTime:$excludeNetworks:$eligibleAdUnits:$appOpenMultiplier:$rvMultiplier:$viMultiplier:$uiSwitch"
    fun updateEligibleAdUnits() {
        if(isEligibleAdUnitsUpdated) return
        val eligibleAdUnitsCount = eligibleAdUnits.size
        for (i in 0 until eligibleAdUnitsCount) {
            // Plain substring replacement, so IT0 becomes interstitial_0 and RV1 becomes video_1,
            // while VI holds none of the three codes and passes through unchanged.
            eligibleAdUnits[i] = eligibleAdUnits[i].replace("IT", "${"INTERSTITIAL".lowercase()}_").replace("RV", "${"VIDEO".lowercase()}_").replace("AO", "${"APP_OPEN".lowercase()}_")
        }
        // Only an exact VI entry is swapped, and RV_BACKFILL is appended at the end of the list
        // rather than put in VI's place.
        if(eligibleAdUnits.contains("VI")) {
            eligibleAdUnits.add("RV_BACKFILL")
            eligibleAdUnits.remove("VI")
        }

        val maxRewardedVideoFeatureController =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController?.maxFeatureControllerInstance?.maxRewardedVideoFeatureController
        val rvCachingV3 = maxRewardedVideoFeatureController?.rvCachingV3
        // The uppercase aliases are added only when the caching feature object exists and is
        // disabled; if any step of the controller chain yields null, nothing is added.
        if (rvCachingV3 != null && !rvCachingV3.isFeatureEnabled) {
            if (eligibleAdUnits.contains("video_1")) {
                eligibleAdUnits.add("VIDEO_1")
            }
            if (eligibleAdUnits.contains("video_2")) {
                eligibleAdUnits.add("VIDEO_2")
            }
        }
        if(eligibleAdUnits.contains("interstitial_0")) {
            eligibleAdUnits.add("INTERSTITIAL")
        }
        if(eligibleAdUnits.contains("app_open_0")) {
            eligibleAdUnits.add("APP_OPEN")
        }
        isEligibleAdUnitsUpdated = true
    }

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdsOnInactivity: loadRuntime: runtimeData - $runtimeData")
        try {
            val splitRuntime = runtimeData.split(":")
            // Fields past the fourteenth are ignored, and fewer than fourteen return false before
            // any setting changes.
            if (splitRuntime.size < 14) {
                return false
            }
            // Each field is assigned as soon as it parses, so a failure in a later field returns
            // false with the earlier fields already overwritten.
            payerMinDiff = splitRuntime[0].split("_").map { it.toInt() }
            minPuzzle = splitRuntime[1].toInt()
            inactivityTime = splitRuntime[2].toInt()
            screenGap = splitRuntime[3].toInt()
            dailyCap = splitRuntime[4].toInt()
            toasterTime = splitRuntime[5].toInt()
            // Pairs are separated by @ and halves by _, so 30_2@15_-1 gives [(30, 2), (15, -1)]; a
            // token with no second half throws and is caught below.
            timeBetweenAds = splitRuntime[6].split("@").map {
                val split = it.split("_")
                Pair(split[0].toInt(), split[1].toInt())
            }
            forceCloseTime = splitRuntime[7].split("_").map { it.toInt() }
            excludeNetworks = splitRuntime[8].split("@")
            // IT0_RV1_VI gives three raw codes here, which updateEligibleAdUnits later renames.
            eligibleAdUnits = splitRuntime[9].split("_").toMutableList()
            appOpenMultiplier = splitRuntime[10].toDouble()
            rvMultiplier = splitRuntime[11].toDouble()
            viMultiplier = splitRuntime[12].toDouble()
            uiSwitch = splitRuntime[13].toInt()

            updateExcludeNetworks()

            Logger.d("Feature:", "AdsOnInactivity: payerMinDiff: $payerMinDiff")
            Logger.d("Feature:", "AdsOnInactivity: minPuzzle: $minPuzzle")
            Logger.d("Feature:", "AdsOnInactivity: inactivityTime: $inactivityTime")
            Logger.d("Feature:", "AdsOnInactivity: screenGap: $screenGap")
            Logger.d("Feature:", "AdsOnInactivity: dailyCap: $dailyCap")
            Logger.d("Feature:", "AdsOnInactivity: toasterTime: $toasterTime")
            Logger.d("Feature:", "AdsOnInactivity: timeBetweenAds: $timeBetweenAds")
            Logger.d("Feature:", "AdsOnInactivity: forceCloseTime: $forceCloseTime")
            Logger.d("Feature:", "AdsOnInactivity: excludeNetworks: $excludeNetworks")
            Logger.d("Feature:", "AdsOnInactivity: eligibleAdUnits: $eligibleAdUnits")
            Logger.d("Feature:", "AdsOnInactivity: appOpenMultiplier: $appOpenMultiplier")
            Logger.d("Feature:", "AdsOnInactivity: rvMultiplier: $rvMultiplier")
            Logger.d("Feature:", "AdsOnInactivity: viMultiplier: $viMultiplier")
            Logger.d("Feature:", "AdsOnInactivity: uiSwitch: $uiSwitch")

        } catch (e: Exception) {
            Logger.e("Feature:", "AdsOnInactivity: Could not parse runtime", e)
            return false
        }
        return true
    }

    // Maps the excluded network abbreviations back to their full network names
    private fun updateExcludeNetworks() {
        val updatedExcludeNetworks = mutableListOf<String>()
        // Keys are added in the map's iteration order, not the input order, and abbreviations with
        // no entry in the map are dropped.
        for ((key, value) in MediationConstants.NETWORK_NAMES_ABBREVIATIONS) {
            if(excludeNetworks.contains(value)) {
                updatedExcludeNetworks.add(key)
            }
        }
        excludeNetworks = updatedExcludeNetworks
    }
}
