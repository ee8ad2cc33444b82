package `in`.mellavo.admon.mediation

import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdRewardedModel
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdSkippableModel
import `in`.mellavo.admon.multiMediation.placementController.audioController.AudioCachingController

/**
 * This is the contract between mediation sources and the ad logic. sourceId names the mediation
 * source that raised an event, and adUnitId names the unit inside that source.
 */
interface MediationDecisionMaker {
    fun getInitStatusOfSource(sourceId: Int): Boolean

    fun initMediation(sourceId: Int): Boolean

    fun onMediationSdkInitialized(sourceId: Int)

    fun onAppResume(resumeFlag: Boolean)

    fun onAppPause()

    fun onRevenuePaid(sourceId: Int, adUnitId: String, revenue: Double, revenueFlag: Boolean, revenueData: String, placement: String, adFormat: String, networkName: String)

    fun onAdDisplayed(sourceId: Int, adUnitId: String, revenue: Double)

    fun onAdHidden(sourceId: Int, adUnitId: String)

    fun onAdClicked(sourceId: Int, adUnitId: String)

    fun onAdDisplayFailed(sourceId: Int, adUnitId: String, error: String)

    fun onAdLoaded(sourceId: Int, adUnitId: String, revenue: Double)

    fun onAdLoadFailed(sourceId: Int, adUnitId: String, error: String)

    fun getMaxLoadedRevenueForGamePlacement(placement: Int): Double

    fun showAnyAdAvailable(placement: Int): Boolean

    suspend fun sendRequestForAdUnit(adUnitId: String, loadReason: String): Boolean

    fun checkAndShowAd(adUnitId: String, placement: Int): Boolean

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit?

    /**
     * Lookups by id or by name may return null, so check the result before passing it to
     * isAdAvailable.
     */
    fun getAdUnitForAdUnitName(adUnitName: String): AdUnit?

    fun isAdAvailable(adUnit: AdUnit): Boolean

    fun getAdUnitIdWithBestLoadedCpm(placement: Int): String

    val audioAdRewardedModel: AudioAdRewardedModel

    val audioAdSkippableModel: AudioAdSkippableModel

    /**
     * Callers get an empty list rather than null when an ad type has no unit names.
     */
    fun getAdUnitNamesForAdType(adType: String): List<String>

    fun initAudioCachingController()

    /**
     * Nullable, so callers must handle the case where no audio caching controller exists.
     */
    val audioCachingController: AudioCachingController?
}
