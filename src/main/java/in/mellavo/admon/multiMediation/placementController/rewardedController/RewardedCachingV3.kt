/*
 * Adapts the decision maker's rewarded-ad model to the full-screen caching interface, so a caching
 * controller can look up, count, load and reset rewarded ad units. Lookups, counts and
 * availability read the rewarded model directly, while initialisation and ad requests are launched
 * through ExecutorUtil.launchDefault and return before that work finishes. The runtime-data
 * getters join three config values with "##" only when all three are valid. The controller
 * reference is lateinit, so setCachingController has to run before anything reads it.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.caching.FullScreenAdsCachingController
import `in`.mellavo.admon.feature.caching.FullScreenAdsCachingInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.HashMap

class RewardedCachingV3(val decisionMaker: MultiMediationDecisionMaker) :
    FullScreenAdsCachingInterface {
    /**
     * Reading this before setCachingController has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fullScreenAdsCachingController: FullScreenAdsCachingController

    /**
     * Does not release the ad itself; it zeroes revenue, clears the loaded flag and writes the
     * unit back, which is dropped if it is not an AdUnitRv.
     */
    override suspend fun destroyAd(unit: AdUnit, reason: String) {
        unit.revenue = 0.0
        unit.loaded = false
        updateNameToAdUnitMap(unit.name, unit)
    }

    override fun getAdTypeRuntimeData(): String? {
        val set1 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_rv_ad_type_set1")
        val set2 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_rv_ad_type_set2")
        val set3 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_rv_ad_type_set3")

        // Any one invalid set makes the whole result null; valid values a, b and c give "a##b##c".
        if (MediationUtil.isValidString(set1) && MediationUtil.isValidString(set2) && MediationUtil.isValidString(
                set3
            )
        ) {
            return "$set1##$set2##$set3"
        }
        return null
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // An unknown id yields null, and any exception from the lookup is logged and also ends in
        // null.
        try {
            val adUnitName =
                decisionMaker.rewardedModel.getNameForAdUnitId(adUnitId)
            if (adUnitName != null) {
                return getAdUnitForName(adUnitName)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }

        return null
    }

    override fun getAdUnitForName(adUnitName: String): AdUnit? {
        return decisionMaker.getAdUnitForAdUnitName(adUnitName)
    }

    override fun getAdUnitNamesToInit(adUnitsToInit: List<String>): List<String> {
        val adUnitNamesList = mutableListOf<String>()
        val userMultiMedVariant = MultiMediationEligibility.instance.userMultiMedVariant
        // The entry for the user's variant holds the ad unit names joined by "_"
        if (userMultiMedVariant > 0 && userMultiMedVariant < adUnitsToInit.size) {
            val names = adUnitsToInit[userMultiMedVariant]
            val adUnitNames = names.split("_")
            for (adUnitName in adUnitNames) {
                if (MediationUtil.isValidString(adUnitName)) {
                    adUnitNamesList.add(adUnitName)
                }
            }
        } else {
            return mutableListOf()
        }
        return adUnitNamesList
    }

    override fun getAdUnitNamesToTimeoutDestroy(): List<String> {
        // Keys come from a fresh copy of the model's map, so removals during timeout destruction
        // cannot disturb this list.
        return nameToAdUnitMap.keys.toList()
    }

    override fun getLoadedAdUnitCount(): Int {
        var count = 0
        val keys = decisionMaker.rewardedModel.getNameToAdUnitMap().values
        for (adUnit in keys) {
            if (adUnit.loaded) {
                count++
            }
        }
        return count
    }

    override val nameToAdUnitMap: HashMap<String, AdUnit> get() {
        // Each access builds a new copy; changes to it never reach the model, so writes must go
        // through updateNameToAdUnitMap.
        return HashMap(decisionMaker.rewardedModel.getNameToAdUnitMap())
    }

    override fun getNumberOfAdUnitsInitialised(): Int {
        // Counts every initialised unit, loaded or not, unlike getLoadedAdUnitCount.
        return decisionMaker.rewardedModel.getNameToAdUnitMap().size
    }

    override fun getPlacementRuntimeData(): String? {
        val set1 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_rv_game_placement_set1")
        val set2 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_rv_game_placement_set2")
        val set3 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_rv_game_placement_set3")

        if (MediationUtil.isValidString(set1) && MediationUtil.isValidString(set2) && MediationUtil.isValidString(
                set3
            )
        ) {
            return "$set1##$set2##$set3"
        }

        return null
    }

    override fun initializeAdUnit(adUnitName: String, trackingData: String, forceInit: Boolean) {
        // Runs in the background, so the unit may not yet be in the model when this returns.
        ExecutorUtil.launchDefault {
            decisionMaker.rewardedModel.initAdUnit(adUnitName, 30)
        }
    }


    override fun isAvailable(adUnitName: String): Boolean {
        val unit = getAdUnitForName(adUnitName)
        return if (unit == null) {
            false
        } else decisionMaker.isAdAvailable(unit)
    }

    override fun setCachingController(fullScreenAdsCachingController: FullScreenAdsCachingController) {
        this.fullScreenAdsCachingController = fullScreenAdsCachingController
    }

    override fun setDynamicBidsAndLoadAd(adUnitName: String, reason: String): Boolean {
        // The request is only launched here, so true is returned whether or not a load later
        // succeeds.
        ExecutorUtil.launchDefault {
            decisionMaker.sendRequestForAdUnit(adUnitName, reason)
        }
        return true
    }

    override fun updateNameToAdUnitMap(name: String, unit: AdUnit?) {
        // Null units and AdUnit types other than AdUnitRv are silently ignored.
        val adUnitRv = if (unit is AdUnitRv) unit else null
        if (adUnitRv == null) return
        decisionMaker.rewardedModel.updateNameToAdUnitMap(name, adUnitRv)
    }
}
