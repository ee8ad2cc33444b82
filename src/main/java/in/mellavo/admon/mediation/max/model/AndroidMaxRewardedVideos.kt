/*
 * Keeps MAX rewarded-ad objects and placement lookups in three process-wide maps owned by a
 * singleton object. createAdObj must run for an ad unit before load, show, isReady or
 * videoSetDynamicBids, since each looks up the ad object by ad unit id and logs and returns false
 * when it is missing. An ad unit counts as initialised only when its name maps to a non-null
 * AdUnitRv whose id also has an ad object.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Rewarded video related functions for max mediation
 */
object AndroidMaxRewardedVideos {
    /**
     * Filled only by updateAdUnitIdToNameMap; getAdUnitForAdUnitId goes through it to reach
     * nameToAdUnitMap.
     */
    private val adUnitIdToNameMap = HashMap<String, String>()       // Adunit id to adunit name map - access using getNameForAdUnitId
    private val nameToAdUnitMap = HashMap<String, AdUnitRv?>()      // name to adunit object map - access using getAdUnitForName
    private val adUnitIdToAdObjMap = HashMap<String, MaxRewardedAd>()   // To save the rewarded ad obj - access using getAdObjForAdUnitId

    /**
     * Returns null when no object was created for the id or destroy has removed it.
     */
    private fun getAdObjForAdUnitId(adUnitId: String): MaxRewardedAd? {
        if (!adUnitIdToAdObjMap.containsKey(adUnitId)) return null
        return adUnitIdToAdObjMap[adUnitId]
    }

    /**
     * Passing null deletes the entry rather than storing null, so getAdObjForAdUnitId then reports
     * the unit as not created.
     */
    private fun updateAdUnitIdToAdObjMap(adUnitId: String, adObj: MaxRewardedAd?) {
        // Remove present adUnitId from map if it exists
        if (adObj == null) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }

        adUnitIdToAdObjMap[adUnitId] = adObj

        // Recheck if write was successful
        if (adUnitIdToAdObjMap[adUnitId] == null || adUnitIdToAdObjMap[adUnitId]!! !== adObj)
            Logger.e("Mediation: Max:", "MaxRewardedVideos: Video updateAdUnitIdToAdObjMap could not write to map")
    }


    /**
     * A second call for the same id keeps the first object and its listeners.
     */
    fun createAdObj(adUnit: AdUnitRv) {
        // Create only if it does not exist already
        if (getAdObjForAdUnitId(adUnit.adUnitId) != null) return

        // Throws if the settings hold no activity, because the activity is forced non-null.
        val adObj = MaxRewardedAd.getInstance(adUnit.adUnitId, AdmonMediationSettings.instance.activity!!)
        // All four listeners are the same controller, so every revenue, display, review and
        // request callback for this ad unit is handled there.
        adObj.setRevenueListener(AndroidMaxController)
        adObj.setListener(AndroidMaxController)
        adObj.setAdReviewListener(AndroidMaxController)
        adObj.setRequestListener(AndroidMaxController)
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, adObj)
    }

    /***
     * Just to run destroy method on adObj
     */
    fun destroy(adUnit: AdUnitRv) {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in reloadRewardedVideo")
            return
        }

        Logger.d("Mediation: Max:", "MaxRewardedVideos: destroying adObj - " + adObj.adUnitId)
        adObj.destroy()
        // Removing the entry after destroy makes a later createAdObj build a new object instead of
        // finding the destroyed one.
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, null)
    }

    /***
     * Looks up the adunit object for an adunit id via its name
     */
    @Suppress("unused")
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Null if either the id has no name or the name has no ad unit.
        val adUnitName = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(adUnitName)
    }

    fun getAdUnitForName(name: String): AdUnitRv? {
        return if (!nameToAdUnitMap.containsKey(name)) null else nameToAdUnitMap[name]
    }

    fun getInitializedPlacementNames(): List<String> {
        val initializedPlacements = ArrayList<String>()

        // Example: entries a with an ad object, b mapped to null and c without an object give
        // ["a"]; getVideoNumberOfAdUnitsInitialised gives 1 for the same map.
        for ((key, adUnitRv) in getNameToAdUnitMap()) {
            if (adUnitRv != null && getAdObjForAdUnitId(adUnitRv.adUnitId) != null)
                initializedPlacements.add(key)
        }

        return initializedPlacements
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (!adUnitIdToNameMap.containsKey(adUnitId)) null else adUnitIdToNameMap[adUnitId]
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect every lookup here.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv?> {
        return nameToAdUnitMap
    }

    fun getVideoNumberOfAdUnitsInitialised(): Int {
        var numAdUnits = 0

        for ((_, adUnitRv) in getNameToAdUnitMap()) {
            if (adUnitRv != null && getAdObjForAdUnitId(adUnitRv.adUnitId) != null)
                numAdUnits++
        }

        return numAdUnits
    }

    fun isReady(adUnit: AdUnitRv): Boolean {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in isAvailable")
            return false
        }

        // Readiness comes from the MAX ad object itself; a missing object counts as not ready.
        return adObj.isReady
    }

    fun load(adUnit: AdUnitRv, shouldCallAmazon: Boolean): Boolean {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in load " + adUnit.name)
            return false
        }

        // With Amazon the ad object goes to AndroidMaxAmazon instead of loadAd being called here,
        // and the ad unit is stored under its name; the plain path leaves the name map unchanged.
        if (shouldCallAmazon) {
            AndroidMaxAmazon.getAmazonRewardedVideoBids(adObj, adUnit)
            updateNameToAdUnitMap(adUnit.name, adUnit)
        } else
            adObj.loadAd()

        // true only means the ad object was found; load results reach the listeners set in
        // createAdObj.
        return true
    }

    fun show(adUnit: AdUnitRv): Boolean {
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in load")
            return false
        }

        adObj.showAd(adUnit.name, AdmonMediationSettings.instance.activity!!)
        return true
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name

        // Recheck if write was successful
        if (!MediationUtil.isValidString(adUnitIdToNameMap[adUnitId]) || adUnitIdToNameMap[adUnitId] != name)
            Logger.e("Mediation: Max:", "MaxRewardedVideos: Video updateAdUnitIdToNameMap could not write to map")
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitRv?) {
        nameToAdUnitMap[name] = adUnit

        // Recheck if write was successful
        if (nameToAdUnitMap[name] == null || nameToAdUnitMap[name] !== adUnit)
            Logger.e("Mediation: Max:", "MaxRewardedVideos: Video updateNameToAdUnitMap could not write to map")
    }

    fun videoSetDynamicBids(adUnit: AdUnitRv, flr: String?, sflr: String?, unique: Boolean): Boolean {
        // set dynamic bids
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for video in set dynamic bids " + adUnit.name)
            return false
        }

        // Empty strings are replaced before the validity checks, so flr "" becomes "1000.0" and
        // sflr "" becomes "0.0" and both extra parameters are then set.
        var flr1 = flr
        var sflr1 = sflr
        if (flr1 == "")
            flr1 = "1000.0"       // if flr is empty, use 1000.0
        if (sflr1 == "")
            sflr1 = "0.0"      // if sflr is empty, use 0.0

        if (MediationUtil.isValidString(flr1))
            adObj.setExtraParameter("mCv4b", flr1)
        if (MediationUtil.isValidString(sflr1))
            adObj.setExtraParameter("jC7Fp", sflr1)
        // This setting goes on the SDK instance for the activity, not on this ad object, with this
        // ad unit id as its value.
        if (unique)
            AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).settings.setExtraParameter("disable_b2b_ad_unit_ids", adUnit.adUnitId)

        updateAdUnitIdToAdObjMap(adUnit.adUnitId, adObj)
        return true
    }
}
