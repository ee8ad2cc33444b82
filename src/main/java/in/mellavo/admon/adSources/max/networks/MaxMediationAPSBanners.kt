/*
 * Picks an APS banner slot and size for the device type, requests a bid through the Amazon DTB
 * SDK, and then loads the MAX banner with the outcome attached. getAmazonBannerBids() does all its
 * work inside a Runnable posted to the activity's UI thread. It depends on
 * MaxMediationAPS.getInstance().initDone having been set by an earlier init().
 */
package `in`.mellavo.admon.adSources.max.networks

import android.app.Activity
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxAdView
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

/**
 * Attaches an APS bid, or its error, to a MAX banner before loading it. Every path that gets past
 * the activity check ends in maxAdView.loadAd() on the UI thread, including when building the
 * request throws.
 */
class MaxMediationAPSBanners private constructor() {

    /**
     * Returns without loading the banner when no activity is set, so in that case the caller's ad
     * view is left unloaded.
     */
    fun getAmazonBannerBids(maxAdView: MaxAdView) {
        val activity: Activity? = AdmonMediationSettings.instance.activity
        if (activity == null) {
            Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
            return
        }

        activity.runOnUiThread(Runnable {
            // Until APS is initialized the banner loads at once with no bid request, so early
            // loads never wait on APS.
            if (!MaxMediationAPS.getInstance().initDone) {
                Logger.d(
                    "MultiMediation:",
                    "maxAPS: Banner - APS not initialized yet, loading without APS"
                )

                maxAdView.loadAd()
                return@Runnable
            }

            val gameId: Int = AdmonMediation.instance.admonConfig.gameId()
            val isTablet: Boolean = AndroidDeviceUtil.isTablet()

            // Tablets use the tablet slot ID and phones the phone slot ID. An empty ID for the
            // chosen device type skips bidding even if the other one is set.
            val slotId: String = if (isTablet) GameSpecificUtil.maxApsBannerTabletSlotId() else GameSpecificUtil.maxApsBannerPhoneSlotId()
            if (slotId.isEmpty()) {
                Logger.d(
                    "MultiMediation:",
                    "maxAPS: banner slot ID is null for gameId: $gameId, loading without APS"
                )
                maxAdView.loadAd()
                return@Runnable
            }

            // The size follows the same tablet check as the slot: 728x90 on tablets, 320x50 on
            // phones.
            val width = if (isTablet) 728 else 320
            val height = if (isTablet) 90 else 50

            try {
                val dtbAdRequest = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                dtbAdRequest.setSizes(DTBAdSize(width, height, slotId))
                Logger.d(
                    "MultiMediation:",
                    "maxAPS: Banner - requesting bids with slotId: $slotId, size: " + width + "x" + height + ", gameId: " + gameId
                )
                dtbAdRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        Logger.d("MultiMediation:", "maxAPS: banner on fail $adError")
                        Logger.d("MultiMediation:", "maxAPS: banner on fail " + adError.message)
                        // The bid error is stored as a local extra parameter on the ad view before
                        // loadAd(), just as onSuccess stores the response under its own key, so
                        // the load carries whichever result came back.
                        maxAdView.setLocalExtraParameter("amazon_ad_error", adError)
                        maxAdView.loadAd()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        Logger.d("MultiMediation:", "maxAPS: banner on success $dtbAdResponse")
                        maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxAdView.loadAd()
                    }
                })
            } catch (e: Exception) {
                // The exception is logged, and the banner still loads without a bid.
                AdmonMediation.instance.admonConfig.logException(e)
                maxAdView.loadAd()
            }
        })
    }

    companion object {
        private var instance: MaxMediationAPSBanners? = null

        fun getInstance(): MaxMediationAPSBanners {
            if (instance == null) {
                instance = MaxMediationAPSBanners()
            }
            return instance!!
        }
    }
}
