/*
 * Declares a contract for caching full-screen ad units that are keyed by name, where every member
 * has a default body. The defaults do nothing or return false, null or an empty value, so an
 * implementer overrides only the parts it needs. The members cover initialising, loading with
 * dynamic bids, showing and destroying units, and looking units up by name or by ad unit id.
 * Display, hide, click and reward events come in pairs: one variant takes the unit name and the
 * other takes the AdUnit. There are also tracking hooks and accessors that report counts, CPM data
 * and runtime data.
 */
package `in`.mellavo.admon.feature.caching

import `in`.mellavo.admon.model.adUnitModel.AdUnit

interface FullScreenAdsCachingInterface {

    fun initializeAdUnit(adUnitName: String, trackingData: String, forceInit: Boolean) {
    }

    /**
     * With the default, no unit is ever reported as available, so show is not reached through this
     * check unless it is overridden.
     */
    fun isAvailable(adUnitName: String): Boolean {
        return false
    }

    fun show(adUnitName: String): Boolean {
        return false
    }

    fun setDynamicBidsAndLoadAd(adUnitName: String, reason: String): Boolean {
        return false
    }

    fun setCachingController(fullScreenAdsCachingController: FullScreenAdsCachingController) {
    }

    suspend fun destroyAd(adUnit: AdUnit, reason: String) {
    }

    fun getAdUnitNamesToInit(adUnitsToInit: List<String>): List<String> {
        return ArrayList()
    }

    fun createAdUnit(name: String, adUnitId: String?): AdUnit? {
        return null
    }

    fun onAdLoaded(loadedAdUnit: AdUnit) {
    }

    fun onAdLoadFailed(adUnit: AdUnit) {
    }

    fun onAdDisplayedLogic(adUnitName: String) {
    }

    fun onAdDisplayedProperties(adUnit: AdUnit) {
    }

    fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
    }

    fun onAdDisplayFailedProperties(adUnit: AdUnit) {
    }

    fun onAdHiddenLogic(adUnitName: String) {
    }

    fun onAdHiddenProperties(adUnit: AdUnit) {
    }

    fun onAdClickedLogic(adUnitName: String) {
    }

    fun onAdClickedProperties(adUnit: AdUnit) {
    }

    fun onUserRewardedLogic(adUnitName: String) {
    }

    fun onUserRewardedProperties(adUnitName: String) {
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnit?) {
    }

    fun getAdUnitForName(adUnitName: String): AdUnit? {
        return null
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return null
    }

    fun sendInitTracking(trackF: String, trackG: String, trackS: String) {
    }

    fun sendDestroyTracking(trackO: String, trackF: String, trackG: String,
                            trackS: String) {
    }

    fun getAdUnitNamesToTimeoutDestroy(): List<String> {
        return emptyList()
    }

    /**
     * The default getter builds a new empty HashMap on each access, so entries put into it are
     * lost unless an implementer overrides the property.
     */
    val nameToAdUnitMap: HashMap<String, AdUnit>
        get() = HashMap()
    fun getNumberOfAdUnitsInitialised(): Int = 0
    fun getLoadedAdUnitCount(): Int = 0
    val cPMDataForAllAdUnits: String
        get() = ""
    fun getAdTypeRuntimeData(): String? = null
    fun getPlacementRuntimeData(): String? = null

    fun getInitializedPlacementNames(): List<String> {
        return emptyList()
    }
}
