/*
 * Keeps one MAX app open ad object per ad unit id, linked by three maps: ad unit id to placement
 * name, name to AdUnitAo, and ad unit id to the SDK object. createAdObj must run for a unit before
 * isReady, load or show can act on it; otherwise they log an error and return false. Every ad
 * object reports its events to AndroidMaxController's companion.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxAppOpenAd
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxAppOpen {

    /**
     * Filled by updateAdUnitIdToNameMap and read as the first step of getAdUnitForAdUnitId.
     */
    private val adUnitIdToNameMap: HashMap<String, String> = HashMap<String, String>()
    val nameToAdUnitMap: HashMap<String, AdUnitAo?> = HashMap<String, AdUnitAo?>()
    private val adUnitIdToAdObjMap: HashMap<String, MaxAppOpenAd> = HashMap<String, MaxAppOpenAd>()

    private fun getAdObjForAdUnitId(adUnitId: String): MaxAppOpenAd? {
        return if (adUnitIdToAdObjMap.containsKey(adUnitId)) {
            adUnitIdToAdObjMap.get(adUnitId)
        } else {
            null
        }
    }

    /**
     * A null ad removes the entry rather than storing null, so later lookups for that id return
     * null. After a write, the entry is read back and an error is logged if it is not the same
     * instance.
     */
    private fun updateAdUnitIdToAdObjMap(adUnitId: String, ad: MaxAppOpenAd?) {
        if (ad == null) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }
        adUnitIdToAdObjMap[adUnitId] = ad
        if (adUnitIdToAdObjMap[adUnitId] !== ad) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToAdObjMap could not write to map")
        }
    }

    /**
     * Returns early if an object already exists for this id, so repeat calls keep the first object
     * and its listeners. The !! on the settings activity throws if no activity is set.
     */
    fun createAdObj(adUnit: AdUnitAo) {
        val currentAd = getAdObjForAdUnitId(adUnit.adUnitId)
        if (currentAd != null) {
            return
        }
        val ad = MaxAppOpenAd(
            adUnit.adUnitId, AdmonMediationSettings.instance.activity!!
        )
        ad.setRevenueListener(AndroidMaxController.Companion)
        ad.setListener(AndroidMaxController.Companion)
        ad.setAdReviewListener(AndroidMaxController.Companion)
        ad.setRequestListener(AndroidMaxController.Companion)
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, ad)
    }

    /**
     * Resolves in two steps, id to placement name and then name to AdUnit; a miss in either map
     * gives null.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        val placementName = getNameForAdUnitId(adUnitId)
        return if (placementName == null) {
            null
        } else {
            getAdUnitForName(placementName)
        }
    }

    fun getAdUnitForName(name: String): AdUnitAo? {
        return if (nameToAdUnitMap.containsKey(name)) {
            nameToAdUnitMap[name]
        } else {
            null;
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (adUnitIdToNameMap.containsKey(adUnitId)) {
            adUnitIdToNameMap[adUnitId]
        } else {
            null
        }
    }

    fun isReady(adUnit: AdUnitAo): Boolean {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        return if (ad == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in isAvailable")
            false
        } else ad.isReady
    }

    /**
     * True only means loadAd was requested; the load outcome arrives later through the controller
     * listener.
     */
    fun load(adUnit: AdUnitAo): Boolean {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        if (ad == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load ${adUnit.name}")
            return false
        }
        ad.loadAd()
        return true
    }

    fun show(adUnit: AdUnitAo): Boolean {
        val ad = getAdObjForAdUnitId(adUnit.adUnitId)
        if (ad == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load")
            return false
        }
        // The unit's name is passed as the placement for this show.
        ad.showAd(adUnit.name)
        return true
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name
        // Logs an error if the stored name fails MediationUtil's check or differs from the one
        // given.
        if (!MediationUtil.isValidString(adUnitIdToNameMap[adUnitId]) || adUnitIdToNameMap[adUnitId] != name) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToNameMap could not write to map")
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnitAo: AdUnitAo?) {
        nameToAdUnitMap[name] = adUnitAo
        // Storing null is allowed, but it is then logged as a failed write because the read-back
        // is null.
        if (nameToAdUnitMap[name] == null || nameToAdUnitMap[name] !== adUnitAo) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateNameToAdUnitMap could not write to map")
        }
    }
}
