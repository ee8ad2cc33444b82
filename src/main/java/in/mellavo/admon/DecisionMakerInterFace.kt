/*
 * Defines the mediation decision maker that subclasses implement: ad unit lookups by name or id,
 * per-type initialisation, CPM sorting and the ad lifecycle callbacks from load to reward and
 * revenue. Only getAdUnitRankForPlacement and getTotalLoadedAdUnits have bodies. Both read
 * getSortedCpmArray(adType, true) and split each of its entries on ':' into an ad unit name and a
 * CPM. Both catch any exception and pass it to logException on the config held by AdmonMediation's
 * instance.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.model.adTypeModel.AudioAdRewardedModel
import `in`.mellavo.admon.model.adTypeModel.AudioAdSkippableModel
import `in`.mellavo.admon.model.adTypeModel.BannerAdModel
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.networks.NetworkInterface

abstract class DecisionMakerInterFace {
    abstract fun onMediationSdkInitialized(adTypeInternal: Int)

    abstract fun getInitStatusOfSource(adTypeInternal: Int): Boolean

    abstract fun sendRequestForAdUnit(adUnitKey: String, placement: String): Boolean

    abstract fun getEligibleAdUnitNamesForPlacement(adType: Int): String

    abstract fun initMediation(adTypeInternal: Int): Boolean

    abstract fun updateAdInfo(
        adID: String?,
        x: String?,
        y: String?,
        adType: String?,
        wrapperType: String?,
        wrapperVersion: String?
    )

    /**
     * Nullable: the rank helper returns an empty string when no unit matches.
     */
    abstract fun getAdUnitForAdUnitName(adUnitNameInput: String): AdUnit?

    abstract fun getAdUnitForAdUnitId(adUnitIdInput: String): AdUnit?

    abstract val userPhaseLimitedAdTypes: Int

    abstract fun isCachingMultipleItEnabledForUser(): Boolean

    abstract fun checkAndInitAppOpenAds()

    /**
     * Returns the 1-based position of the named unit in the ascending CPM list, or an empty string
     * when the unit is unknown, the list is null or empty, its CPM is 0 or less, or parsing fails.
     * With [a:0, b:1.5, c:2.0], c gives 3 and b gives 2, since zero-CPM entries still count toward
     * the position; a gives an empty string.
     */
    fun getAdUnitRankForPlacement(adType: Int, adUnitName: String): String {
        var rank = ""
        try {
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return ""
            val sortedCpmArray = getSortedCpmArray(adType, true) ?: return ""
            if (sortedCpmArray.isEmpty()) return ""
            val totalLoadedItems = sortedCpmArray.size
            for (i in 0 until totalLoadedItems) {
                val sortedAdUnitWithCpm = sortedCpmArray[i].split(":")
                // Compares against the resolved unit's name, and skips entries that do not split
                // into exactly two parts.
                if (sortedAdUnitWithCpm.size == 2 && sortedAdUnitWithCpm[0] == adUnit.name) {
                    val cpm = sortedAdUnitWithCpm[1].toDouble()
                    if (cpm > 0) {
                        rank = (i + 1).toString()
                    }
                    // Stops at the first entry with that name, so a later duplicate is never read.
                    break
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
        return rank
    }

    /**
     * Counts entries whose CPM parses above 0; [a:0, b:1.5, c:2.0] gives 2.
     */
    fun getTotalLoadedAdUnits(adType: Int): Int {
        var totalLoadedItems = 0
        try {
            val sortedCpmArray = getSortedCpmArray(adType, true)
            if (sortedCpmArray == null || sortedCpmArray.isEmpty()) return 0
            for (i in sortedCpmArray.indices) {
                val sortedAdUnitWithCpm = sortedCpmArray[i].split(":")
                if (sortedAdUnitWithCpm.size == 2) {
                    val cpm = sortedAdUnitWithCpm[1].toDouble()
                    if (cpm > 0) {
                        totalLoadedItems++
                    }
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            // A bad CPM anywhere discards the partial count and yields 0.
            return 0
        }
        return totalLoadedItems
    }

    abstract fun getAdUnitsForAdType(adType: Int): String

    abstract fun getIsAdUnitLoadedOnNetwork(adUnitNameInput: String): Boolean

    abstract fun getCpmComparisonMultiplier(adUnit: AdUnit): Double

    /**
     * May return null; both helpers treat null like an empty array.
     */
    abstract fun getSortedCpmArray(adTypeInternal: Int, ascending: Boolean): Array<String>?

    abstract fun updateNameToAdUnitMap(adType: Int, key: String, adUnit: AdUnit?)

    abstract val bannerHiddenCount: Int

    abstract val timeFromLastBannerHide: Long

    abstract val timeFromLastBannerViewRequest: Long

    abstract fun isAnyFullScreenAdPlaying(): Boolean

    abstract fun postBidInitComplete()

    abstract fun showAnyAdUnitAvailable(placementsToCall: Array<String>, screenID: Int): Boolean

    abstract fun getMaxLoadedRevenueForGamePlacement(adType: Int): Double

    abstract fun forceCloseAudioAd()

    abstract fun onAdDisplayFailed(adType: Int, eventId: String?, adUnitNameInput: String)

    abstract fun onAdDisplayed(adType: Int, adUnitNameInput: String, revenue: Double)

    abstract fun onAdLoaded(adType: Int, adUnitNameInput: String, revenue: Double)

    abstract fun onAdLoadFailed(adType: Int, adUnitNameInput: String, errorCode: String)

    abstract fun onAdClicked(adType: Int, adUnitNameInput: String)

    abstract fun onAdHidden(adType: Int, adUnitNameInput: String)

    abstract fun onUserRewarded(adUnitNameInput: String)

    abstract fun sendDataBeforeAdLoad()

    abstract fun onRevenuePaid(
        adTypeInternal: Int, adUnitNameInput: String, revenue: Double,
        isPaidEvent: Boolean, networkName: String, format: String, adString: String,
        source: String
    )

    abstract val audioAdSkippableModel: AudioAdSkippableModel
    abstract val audioAdRewardedModel: AudioAdRewardedModel
    abstract val inmobiNativeObj: NetworkInterface
    abstract val bidmachineNativeObj: NetworkInterface
    abstract val lastBannerLoadTime: Long
    abstract val bannerModel: BannerAdModel
}
