/*
 * Requests an APS video bid for an interstitial ad unit's first load and passes the result to the
 * MAX interstitial through local extra parameters. The initialLoadDone map, keyed by ad unit ID,
 * records which units have already been through bidding, and every later load of a marked unit
 * goes straight to loadAd(). All reads and writes of the map happen inside the Runnable posted to
 * the UI thread, which keeps them in one thread's order. APS bidding is attempted only after
 * MaxMediationAPS.init() has set initDone.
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
import com.applovin.mediation.ads.MaxInterstitialAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import java.util.LinkedHashMap

class MaxMediationAPSInterstitials private constructor() {

    // ad unit ids whose first load already went through APS bidding
    private val initialLoadDone: MutableMap<String?, Boolean?> =
        LinkedHashMap<String?, Boolean?>()

    /**
     * When no activity is set this returns without loading the interstitial at all.
     */
    fun getAmazonVideoInterstitialBids(maxInterstitialAd: MaxInterstitialAd) {
        val activity: Activity? = AdmonMediationSettings.instance.activity

        if (activity == null) {
            Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
            return
        }

        activity.runOnUiThread(Runnable {
            // An interstitial loaded before APS init is not marked, so its first load after init
            // still gets a bid.
            if (!MaxMediationAPS.getInstance().initDone) {
                Logger.d(
                    "MultiMediation:",
                    "maxAPS: Interstitial - APS not initialized yet, loading without APS"
                )
                maxInterstitialAd.loadAd()
                return@Runnable
            }
            // The ad unit ID is the map key, so two MaxInterstitialAd objects with the same ID
            // share one mark.
            val maxDSPId: String? = maxInterstitialAd.adUnitId


            // The unit is marked before the slot check and before the bid returns. An empty slot
            // ID or a second call while the bid is pending makes later loads skip APS. A null ad
            // unit ID shares one entry.
            if (initialLoadDone.get(maxDSPId) != true) {
                initialLoadDone.put(maxDSPId, true)

                val gameId: Int = AdmonMediation.instance.admonConfig.gameId()

                val slotId: String = GameSpecificUtil.maxApsVideoInterstitialSlotId()

                if (slotId.isEmpty()) {
                    Logger.d(
                        "MultiMediation:",
                        "maxAPS: interstitial slot ID is null for gameId: $gameId, loading without APS"
                    )
                    maxInterstitialAd.loadAd()
                    return@Runnable
                }

                try {
                    // The request targets the MAX network, with one portrait video size built from
                    // the interstitial slot ID.
                    val dtbAdRequest = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                    dtbAdRequest.setSizes(DTBAdSize.DTBVideo(320, 480, slotId)) // For portrait mode
                    Logger.d(
                        "MultiMediation:",
                        "maxAPS: Interstitial - requesting bids with slotId: " + slotId + ", gameId: " + gameId + ", adUnitId: " + maxDSPId
                    )
                    dtbAdRequest.loadAd(object : DTBAdCallback {
                        override fun onFailure(adError: AdError) {
                            Logger.d("MultiMediation:", "maxAPS: interstitial on fail $adError")
                            Logger.d(
                                "MultiMediation:",
                                "maxAPS: interstitial on fail " + adError.message
                            )
                            // Whichever callback fires, its error or response is stored under its
                            // key on the ad object right before loadAd().
                            maxInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError)
                            maxInterstitialAd.loadAd()
                        }

                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            Logger.d("MultiMediation:", "maxAPS: interstitial on success $dtbAdResponse")
                            maxInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                            maxInterstitialAd.loadAd()
                        }
                    })
                } catch (e: Exception) {
                    // Logged and unmarked, so this call loads the interstitial without APS and a
                    // later call tries APS again.
                    AdmonMediation.instance.admonConfig.logException(e)
                    initialLoadDone.remove(maxDSPId)
                    maxInterstitialAd.loadAd()
                }
            } else {
                // A first call for unit A marks A and waits for the bid before loading. The next
                // call for A lands here and loads with no bid, while a first call for unit B still
                // bids.
                maxInterstitialAd.loadAd()
            }
        })
    }

    companion object {
        private var instance: MaxMediationAPSInterstitials? = null

        fun getInstance(): MaxMediationAPSInterstitials {
            if (instance == null) {
                instance = MaxMediationAPSInterstitials()
            }
            return instance!!
        }
    }
}
