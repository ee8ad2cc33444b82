package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.model.adUnitModel.AdUnitAo

/**
 * The app-open ad units of multi mediation, by name, for the decision maker's lookups.
 */
class AppOpenModel {
    private val nameToAdUnitMap = HashMap<String, AdUnitAo>()

    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitAo) {
        nameToAdUnitMap[adUnitName] = adUnit
    }

    fun getAdUnitForName(adUnitName: String?): AdUnitAo? = nameToAdUnitMap[adUnitName]

    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitAo? = nameToAdUnitMap.values.firstOrNull { it.adUnitId == adUnitId }
}
