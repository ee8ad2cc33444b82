/*
 * Loads banner caching settings into bannerCachingRuntimes, turns the feature on only for users
 * whose payer group and calendar day qualify, and then serves per-unit refresh and reload
 * intervals. loadBannerCaching must run first, because every getter reads runtime values that it
 * fills in. bannerCachingEnabled and isPcbEligible are set only inside that load path.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class BannerCaching {

    var bannerCachingEnabled = false
    var isPcbEligible = false

    val bannerCachingRuntimes = BannerCachingRuntimes()


    /**
     * A minimum of -1 for the user's payer group disables the feature for that group. Otherwise
     * the user qualifies once calendarDay reaches that group's minimum; for example, a non-payer
     * on day 3 with nonPayerMinDiff 2 passes.
     */
    private fun checkEligibility(): Boolean {
        val payerStatus = AdmonMediation.instance.applicationData.payerStatus
        val calendarDay = AdmonMediation.instance.applicationData.calendarDay

        if ((payerStatus && bannerCachingRuntimes.payerMinDiff == -1) || (!payerStatus && bannerCachingRuntimes.nonPayerMinDiff == -1)) {
            return false
        }

        // Check if user's calendar day meets the minimum day requirement
            return ((payerStatus && calendarDay >= bannerCachingRuntimes.payerMinDiff) ||
                    (!payerStatus && calendarDay >= bannerCachingRuntimes.nonPayerMinDiff))
    }

    /**
     * If reading the runtime or application data throws, the exception is logged and isPcbEligible
     * keeps its previous value.
     */
    private fun checkPCBEligibility() {
        try {
            // Get user's calendar day
            val userCalendarDay = AdmonMediation.instance.applicationData.calendarDay

            // Get PCB minimum day requirement from runtime
            val pcbMinDiff = bannerCachingRuntimes.bannerPriceCeiling.minDiff

            Logger.d("MultiMediation:", "bannerCaching: checkPCBEligibility: userCalendarDay: $userCalendarDay, pcbMinDiff: $pcbMinDiff")

            // Check if user is eligible for PCB
            isPcbEligible = pcbMinDiff <= userCalendarDay

            Logger.d("MultiMediation:", "bannerCaching: checkPCBEligibility: isEligible: $isPcbEligible")

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerCaching: checkPCBEligibility: error checking eligibility", e)
        }
    }

    fun getAdUnitsToInit() : List<String> {
        return bannerCachingRuntimes.adUnitsToInit
    }

    fun getEarliestLoadedShowFlag() : Boolean{
        return bannerCachingRuntimes.showEarliestLoadedFlag
    }


    /**
     * A network entry for the loaded network wins when its first value is not -1; its second value
     * is not checked. Otherwise the unit's position in adUnitsToInit picks the refresh and reload
     * values at the same index. For example, a unit at index 1 with refreshInterval [30,45] and
     * reloadInterval [10,20] gets (45,20).
     */
    fun getRefreshReloadForAdUnit(adUnit : AdUnit) : Pair<Int, Int>{
        try{
        if(bannerCachingRuntimes.networksToConsider.containsKey(adUnit.loadedNetwork)){
            val networkIntervals = bannerCachingRuntimes.networksToConsider.get(adUnit.loadedNetwork)
            if(networkIntervals != null && networkIntervals.first != -1){
                return networkIntervals
            }

        }

            // Use the original ad unit index
            val index = bannerCachingRuntimes.adUnitsToInit.indexOf(adUnit.name)

            if(index != -1){
                if(bannerCachingRuntimes.refreshInterval.size > index && bannerCachingRuntimes.reloadInterval.size >index){
                    return Pair(bannerCachingRuntimes.refreshInterval[index].toInt(),bannerCachingRuntimes.reloadInterval[index].toInt())
                }
            }

            }catch (e : Exception){
                Logger.e("MultiMediation:","exception in banner caching", e)
            }

        // (-1,-1) means no intervals were found and is also returned after an exception.
        return Pair(-1,-1)
    }

    fun getTimeToInitialize() : Int{
        return bannerCachingRuntimes.timeToInitialize
    }

    fun loadBannerCaching(playerSegExpIndex: Int): Boolean {

        Logger.d("MultiMediation:","bannerCaching: loading runtimes")
        val runtimeSet1 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_banner_set1")
        val runtimeSet2 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_banner_set2")
        val runtimeSet3 = AdmonMediation.instance.admonConfig.getRuntime("admon_multi_banner_set3")


        // The three runtime sets are joined with "#" into one string and parsed together with
        // playerSegExpIndex. The method returns true only when that parse succeeds and the user is
        // eligible, and only then is PCB eligibility checked.
        if(bannerCachingRuntimes.loadRuntimes(runtimeSet1+"#"+runtimeSet2+"#"+runtimeSet3,playerSegExpIndex)){
            Logger.d("Mediation:","bannerCaching: runtime loading success, checking eligibility")
            if (checkEligibility()){
                Logger.d("Mediation:","bannerCaching: userEligible, marking feature on,")
                bannerCachingEnabled = true

                // Check PCB eligibility
                checkPCBEligibility()

                return true
            }else{
                Logger.d("Mediation:","bannerCaching:user not eligible")
                return false
            }
        }else{
           return false
        }
    }

}
