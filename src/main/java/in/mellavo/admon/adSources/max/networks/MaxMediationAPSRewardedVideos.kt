/*
 * Gets an APS video bid for the first load of each rewarded ad unit and hands the outcome to MAX
 * before loading. The initialLoadDone map marks ad unit IDs once they have started bidding, and
 * marked units load directly on every later call. Everything after the activity check runs on the
 * UI thread through runOnUiThread, so the map is only touched there. Bids are skipped entirely
 * until MaxMediationAPS reports initDone.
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
import com.applovin.mediation.ads.MaxRewardedAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import java.util.LinkedHashMap

class MaxMediationAPSRewardedVideos private constructor() {

    // ad unit ids whose first load already went through APS bidding
    private val initialLoadDone: MutableMap<String?, Boolean?> =
        LinkedHashMap<String?, Boolean?>()

    /**
     * No activity means an immediate return with no load of the rewarded ad.
     */
    fun getAmazonRewardedVideoBids(maxRewardedAd: MaxRewardedAd) {
        val activity: Activity? = AdmonMediationSettings.instance.activity

        if (activity == null) {
            Logger.d( "MultiMediation:","maxAPS: Android context is null, cannot initialize APS")
            return
        }

        activity.runOnUiThread(Runnable {
            // This path returns before marking, so the unit's first call after APS init is still
            // treated as its first load.
            if (!MaxMediationAPS.getInstance().initDone) {
                Logger.d("MultiMediation:",
                    "maxAPS: Rewarded - APS not initialized yet, loading without APS"
                )
                maxRewardedAd.loadAd()
                return@Runnable
            }
            // Units are told apart only by this ID, so separate MaxRewardedAd objects with one ID
            // share a mark.
            val maxDSPId: String? = maxRewardedAd.adUnitId

            // Marked before the slot lookup and the bid. If the slot ID is empty, this unit never
            // gets an APS bid later. Null IDs share one map entry.
            if (initialLoadDone.get(maxDSPId) != true) {
                initialLoadDone.put(maxDSPId, true)

                val gameId: Int = AdmonMediation.instance.admonConfig.gameId()
                val slotId: String = GameSpecificUtil.maxApsRewardedVideoSlotId()

                if (slotId.isEmpty()) {
                    Logger.d("MultiMediation:",
                        "maxAPS: rewarded video slot ID is null for gameId: $gameId, loading without APS"
                    )
                    maxRewardedAd.loadAd()
                    return@Runnable
                }

                try {
                    // Same portrait 320x480 video request as for interstitials, but with the
                    // rewarded slot ID.
                    val dtbAdRequest = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                    dtbAdRequest.setSizes(DTBAdSize.DTBVideo(320, 480, slotId)) // For portrait mode
                    Logger.d( "MultiMediation:",
                        "maxAPS: Rewarded - requesting bids with slotId: " + slotId + ", gameId: " + gameId + ", adUnitId: " + maxDSPId
                    )
                    dtbAdRequest.loadAd(object : DTBAdCallback {
                        override fun onFailure(adError: AdError) {
                            Logger.d( "MultiMediation:","maxAPS: rewarded video on fail $adError")
                            Logger.d( "MultiMediation:","maxAPS: rewarded video on fail " + adError.message)
                            // Either callback sets exactly one of the two keys on the rewarded ad
                            // and then calls loadAd(), so a bid failure still ends in a load.
                            maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError)
                            maxRewardedAd.loadAd()
                        }

                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            Logger.d( "MultiMediation:","maxAPS: rewarded video on success $dtbAdResponse")
                            maxRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                            maxRewardedAd.loadAd()
                        }
                    })
                } catch (e: Exception) {
                    // Logged and unmarked, so the rewarded ad loads through MAX without a bid and
                    // a later call tries APS again.
                    AdmonMediation.instance.admonConfig.logException(e)
                    initialLoadDone.remove(maxDSPId)
                    maxRewardedAd.loadAd()
                }
            } else {
                // If unit R already bid once, this call loads R at once. A call for a new unit S
                // would instead go through the slot lookup and bid.
                maxRewardedAd.loadAd()
            }
        })
    }

    companion object {
        private var instance: MaxMediationAPSRewardedVideos? = null

        /**
         * Returns one object created on first use, so initialLoadDone keeps its marks across all
         * calls for the life of the process.
         */
        fun getInstance(): MaxMediationAPSRewardedVideos {
            if (instance == null) {
                instance = MaxMediationAPSRewardedVideos()
            }
            return instance!!
        }
    }
}
