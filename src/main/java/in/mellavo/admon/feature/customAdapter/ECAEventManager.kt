package `in`.mellavo.admon.feature.customAdapter

import android.app.Activity
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.Logger

/**
 * Entry of the mediation adapters (MAX, AdMob) into the custom adapter: a load asks the ad type's
 * waterfall for its best loaded ad at the placement's cpm, a show shows it. An ad type without the
 * external flow answers 204 (no fill); a show without a loaded ad answers -5602.
 */
class ECAEventManager {
    private var isInitialized = false

    /**
     * Ready once the host activity is alive; the waterfalls themselves start with the mediation.
     */
    fun initialize(activity: Activity): Boolean {
        isInitialized = !activity.isFinishing
        Logger.d("customAdapter: ", "ECA: initialize: $isInitialized, external flow running: " +
            CustomAdapterController.instance.isAnyExternalFlowLogicRunningForUser)
        return isInitialized
    }

    fun loadInterstitialAd(listener: EcaInterstitialAdListener, placementId: String?, adUnitId: String) {
        val waterfall = if (CustomAdapterController.instance.isExternalFlowRunningForInterstitial)
            PSCustomAdapterInterstitialAdListener.getInstance() else null
        if (waterfall == null) return listener.onInterstitialAdLoadFailed(204)
        waterfall.processLoadRequest(listener, placementId ?: "", adUnitId)
    }

    fun showInterstitialAd(listener: EcaInterstitialAdListener, placementId: String?, adUnitId: String) {
        val waterfall = PSCustomAdapterInterstitialAdListener.getInstance()
            ?: return listener.onInterstitialAdDisplayFailed(-5602)
        waterfall.processDisplayRequest(listener, placementId ?: "", adUnitId)
    }

    fun loadRewardedAd(listener: EcaRewardedAdListener, placementId: String?, adUnitId: String) {
        val waterfall = if (CustomAdapterController.instance.isExternalFlowRunningForRewarded)
            PSCustomAdapterRewardedAdListener.getInstance() else null
        if (waterfall == null) return listener.onRewardedAdLoadFailed(204)
        waterfall.processLoadRequest(listener, placementId ?: "", adUnitId)
    }

    fun showRewardedAd(listener: EcaRewardedAdListener, placementId: String?, adUnitId: String) {
        val waterfall = PSCustomAdapterRewardedAdListener.getInstance()
            ?: return listener.onRewardedAdDisplayFailed(-5602)
        waterfall.processDisplayRequest(listener, placementId ?: "", adUnitId)
    }

    /**
     * Banners show as soon as they load, so a load is all a banner needs.
     */
    fun loadAdView(listener: EcaBannerAdListener, placementId: String?, adUnitId: String) {
        val waterfall = if (CustomAdapterController.instance.isExternalFlowRunningForBanners)
            PSCustomAdapterBannerAdListener.getInstance() else null
        if (waterfall == null) return listener.onAdViewAdLoadFailed(204)
        waterfall.processMaxLoadRequest(listener, placementId ?: "", adUnitId)
    }
}
