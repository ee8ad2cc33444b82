/*
 * Defines what a full-screen ad model must provide: counts, revenue and CPM data, setting up ad
 * units, and loading, showing, hiding and reloading them by name. Most ad events come as pairs of
 * hooks, one Properties variant and one Logic variant. Most hooks and both lookups by ad unit id
 * default to doing nothing or returning null, so implementers override only what they need. The
 * two rewarded hooks have no default and must be implemented.
 */
package `in`.mellavo.admon.model

import `in`.mellavo.admon.model.adUnitModel.AdUnit

interface FullScreenAdModelInterface {
    fun getLoadedAdUnitCount(): Int
    fun getNumberOfAdUnitsInitialised(): Int
    fun getMaxApplicableAdUnits(): Int
    fun getMaxLoadedRevenue(): Double
    fun getCPMDataForAllAdUnits(): String

    fun initializeAdUnits()

    fun load(adUnitName: String): Boolean

    fun show(adUnitName: String): Boolean

    fun hide(): Boolean

    fun updateAdUnit(adUnitName: String, adUnitIds: List<String>)

    /**
     * Callers may leave out the reason, in which case an empty string is passed.
     */
    fun reload(adUnitName: String, reason:String = "")

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return null
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return null
    }

    fun isAvailable(placementName: String): Boolean

    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {}

    fun resetInterpretedAdType() {}

    fun onAdClickedProperties(adUnitName: String) {
    }

    fun onAdDisplayedProperties(adUnitName: String) {
    }

    fun onAdDisplayFailedProperties(adUnitName: String) {
    }

    fun onAdHiddenProperties(adUnitName: String) {
    }

    fun onAdLoaded(adUnitName: String) {
    }

    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
    }

    fun onUserRewardedProperties(adUnitId: String)

    fun onUserRewardedLogic(adUnitId: String)

    fun onAdClickedLogic(adUnitName: String) {
    }

    fun onAdDisplayedLogic(adUnitName: String) {
    }

    fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
    }

    fun onAdHiddenLogic(adUnitName: String, waterfallName: String) {
    }
}
