/*
 * Keeps one MAX interstitial ad object per ad unit id and drives its creation, loading, optional
 * Amazon bidding, bid parameters, readiness, show and destroy. Three maps link ad unit id,
 * placement name, AdUnitIt and SDK object. createAdObj must come before load, show or
 * setDynamicBids. destroy removes the object, so a later create builds a new one. Several queries
 * scan the name map for units with or without a live object, and all of them skip units named
 * "RV_BACKFILL".
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxInterstitials {
    private val adUnitIdToNameMap: HashMap<String, String> = HashMap<String, String>()
    val nameToAdUnitMap: HashMap<String, AdUnitIt?> = HashMap<String, AdUnitIt?>()
    /**
     * An entry is present only while its ad object is live; destroy removes it through
     * updateAdUnitIdToAdObjMap.
     */
    private val adUnitIdToAdObjMap: HashMap<String, MaxInterstitialAd?> = HashMap()

    private fun getAdObjForAdUnitId(adUnitId: String): MaxInterstitialAd? {
        return if (adUnitIdToAdObjMap.containsKey(adUnitId)) {
            adUnitIdToAdObjMap.get(adUnitId)
        } else {
            null;
        }
    }

    private fun updateAdUnitIdToAdObjMap(adUnitId: String, ad: MaxInterstitialAd?) {
        if (ad == null) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }
        adUnitIdToAdObjMap.put(adUnitId, ad)
        if (adUnitIdToAdObjMap.get(adUnitId) !== ad) {
            Logger.e("Mediation: Max:", "MaxInterstitials: Interstitial updateAdUnitIdToAdObjMap could not write to map")
        }
    }

    /**
     * Keeps an existing object for this id untouched; the !! on the settings activity throws if no
     * activity is set.
     */
    fun createAdObj(adUnit: AdUnitIt) {
        val currentAd = getAdObjForAdUnitId(adUnit.adUnitId)
        if (currentAd != null) {
            return
        }
        val ad = MaxInterstitialAd(
            adUnit.adUnitId, AdmonMediationSettings.instance.activity!!
        )
        ad.setRevenueListener(AndroidMaxController.Companion)
        ad.setListener(AndroidMaxController.Companion)
        ad.setAdReviewListener(AndroidMaxController.Companion)
        ad.setRequestListener(AndroidMaxController.Companion)
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, ad)
    }

    /**
     * The SDK object is destroyed before its entry is removed. Afterwards isReady, load, show and
     * setDynamicBids return false for the unit until createAdObj runs again.
     */
    fun destroy(adUnit: AdUnitIt) {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        if (ad == null) {
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in reloadInterstitial")
            return
        }
        Logger.d("Mediation: Max:", "MaxInterstitials: destroying adObj - ${ad.adUnitId}")
        ad.destroy()
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, null)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        val placementName = getNameForAdUnitId(adUnitId)
        return if (placementName == null) {
            null
        } else {
            getAdUnitForName(placementName)
        }
    }

    fun getAdUnitForName(name: String): AdUnitIt? {
        return if (nameToAdUnitMap.containsKey(name)) {
            nameToAdUnitMap[name]
        } else {
            null
        }
    }

    /**
     * Keys are placement names sorted in reverse string order, so the search picks the greatest
     * name whose unit has a live ad object. For names "A" and "B" that both have objects, it
     * returns the unit for "B". The match is kept as its ad unit id and resolved back through
     * getAdUnitForAdUnitId.
     */
    fun getAdUnitWithLastInitializedAdObj(): AdUnitIt? {
        val keys: MutableList<String> = nameToAdUnitMap.keys.toMutableList()
        keys.sortDescending()
        var placementName: String = ""
        for (key in keys) {
            val adUnitIt = getAdUnitForName(key)
            if (adUnitIt == null) continue
            if (adUnitIt.name == "RV_BACKFILL") {
                continue
            }
            val ad = getAdObjForAdUnitId(adUnitIt.adUnitId)
            if (ad == null) {
                continue
            }
            placementName = adUnitIt.adUnitId
            break
        }
        return getAdUnitForAdUnitId(placementName) as AdUnitIt?;
    }

    /**
     * Mirrors getAdUnitWithLastInitializedAdObj with ascending order and the opposite test. If "A"
     * has no object and "B" has one, it returns the unit for "A".
     */
    fun getAdUnitWithNullAdObj(): AdUnitIt? {
        val keys: MutableList<String> = nameToAdUnitMap.keys.toMutableList()
        keys.sort()
        var placementName: String = ""
        for (key in keys) {
            val adUnitIt = getAdUnitForName(key)
            if (adUnitIt == null) continue
            if (adUnitIt.name == "RV_BACKFILL") {
                continue
            }
            val ad = getAdObjForAdUnitId(adUnitIt.adUnitId)
            if (ad != null) {
                continue
            }
            placementName = adUnitIt.adUnitId
            break
        }
        return getAdUnitForAdUnitId(placementName) as AdUnitIt?;
    }

    /**
     * Returns placement names, the map keys, of units that currently have an ad object, in HashMap
     * iteration order rather than sorted.
     */
    fun getInitializedPlacementNames(): MutableList<String> {
        val placementNames: MutableList<String> = java.util.ArrayList<String>()
        for ((key, adUnit) in nameToAdUnitMap) {
            if (adUnit == null || adUnit.name == "RV_BACKFILL") {
                continue
            }
            val adObj: MaxInterstitialAd? = getAdObjForAdUnitId(adUnit.adUnitId)
            if (adObj == null) {
                continue
            }
            placementNames.add(key)
        }
        return placementNames
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (adUnitIdToNameMap.containsKey(adUnitId)) {
            adUnitIdToNameMap.get(adUnitId)
        } else {
            null
        }
    }

    /**
     * Counts exactly the units getInitializedPlacementNames would list, so the result equals that
     * list's size.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        var i: Int = 0
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit == null || adUnit.name == "RV_BACKFILL") {
                continue
            }
            val adObj: MaxInterstitialAd? = getAdObjForAdUnitId(adUnit.adUnitId)
            if (adObj == null) {
                continue
            }
            i++
        }
        return i
    }

    fun isReady(adUnit: AdUnitIt): Boolean {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        return if (ad == null) {
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in isAvailable")
            false
        } else ad.isReady
    }

    /**
     * When shouldUseAmazon is true, loadAd is not called here; the ad object is handed to
     * AndroidMaxAmazon for bids and the unit is re-registered under its name. "RV_BACKFILL" units
     * always take the direct loadAd path.
     */
    fun load(adUnit: AdUnitIt, shouldUseAmazon: Boolean): Boolean {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        if (ad == null) {
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in load ${adUnit.name}")
            return false
        }
        if ((shouldUseAmazon) && (adUnit.name != "RV_BACKFILL")) {
            AndroidMaxAmazon.getAmazonInterstitialBids(ad, adUnit)
            updateNameToAdUnitMap(adUnit.name, adUnit)
        } else {
            ad.loadAd()
        }
        return true
    }

    /**
     * Returns false without changes if no ad object exists for the unit.
     */
    fun setDynamicBids(adUnit: AdUnitIt, amazonBidValue: String?, admobBidValue: String?, isRTB: Boolean): Boolean {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        if (ad == null) {
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in set dynamic bids ${adUnit.name}")
            return false
        }
        var tempAmazonBidValue: String? = amazonBidValue
        var tempAdmobBidValue: String? = admobBidValue

        // An empty string is replaced by a fixed default for each value. For example, "" for the
        // Amazon value becomes "1000.0". A null value stays null.
        if (tempAmazonBidValue == "") {
            tempAmazonBidValue = "1000.0"
        }
        if (tempAdmobBidValue == "") {
            tempAdmobBidValue = "0.0"
        }

        // Each value is set as an extra parameter only if MediationUtil.isValidString accepts it.
        if (MediationUtil.isValidString(tempAmazonBidValue)) {
            ad.setExtraParameter("mCv4b", tempAmazonBidValue)
        }
        if (MediationUtil.isValidString(tempAdmobBidValue)) {
            ad.setExtraParameter("jC7Fp", tempAdmobBidValue)
        }

        // When isRTB is true, this ad unit id is written into the SDK-wide settings under
        // disable_b2b_ad_unit_ids; the !! on the activity throws if none is set.
        if (isRTB) {
            AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).getSettings()
                .setExtraParameter("disable_b2b_ad_unit_ids", adUnit.adUnitId)
        }
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, ad)
        return true
    }

    fun show(adUnit: AdUnitIt): Boolean {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        if (ad == null) {
            Logger.e("Mediation: Max:", "MaxInterstitials: adObj not present for interstitial in load")
            return false
        }

        // Shows with the unit's name as the placement and the activity held in settings.
        ad.showAd(adUnit.name, AdmonMediationSettings.instance.activity!!)
        return true
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap.put(adUnitId, name)
        // Reads the entry back and logs an error if the name fails MediationUtil's check or
        // differs from the one given.
        if (!MediationUtil.isValidString(adUnitIdToNameMap.get(adUnitId)) || adUnitIdToNameMap.get(adUnitId) != name) {
            Logger.e("Mediation: Max:", "MaxInterstitials: Interstitial updateAdUnitIdToNameMap could not write to map")
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnitIt: AdUnitIt?) {
        nameToAdUnitMap.put(name, adUnitIt)
        // Passing null is stored, but it is also logged as a failed write because the read-back is
        // null.
        if (nameToAdUnitMap.get(name) == null || nameToAdUnitMap.get(name) !== adUnitIt) {
            Logger.e("Mediation: Max:", "MaxInterstitials: Interstitial updateNameToAdUnitMap could not write to map")
        }
    }
}
