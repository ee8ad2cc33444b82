/*
 * Wraps a single AppLovin MAX rewarded ad for one ad unit name and creates, loads, shows and
 * destroys it on the activity's UI thread. The ad listener and the revenue listener are built once
 * per model and attached again to each new MaxRewardedAd. Every load first destroys the previous
 * ad, then builds a new one and either starts Amazon APS bidding or loads it directly.
 */
package `in`.mellavo.admon.adSources.max.rewarded

import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSRewardedVideos
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxRewardedModel(
    private val rewardedController: MaxRewardedController,
    private val maxAds: MaxAds,
    private val adUnitName:String
) {
    /**
     * Null before the first load and after each destroy; isRewardedAdLoaded and showRewardedAd
     * both treat null as not ready.
     */
    private var rewardedAd: MaxRewardedAd? = null
    private var rewardedCallback : MaxRewardedAdListener? = MaxFunctionality.getRewardedAdListener(rewardedController)
    private var revenueListener : MaxAdRevenueListener? = MaxFunctionality.getRevenueListener(maxAds)

    fun destroyRewardedAd(){
        Logger.d("MultiMediation:","max: rewarded: destroyRewardedAd")
        try {
            // With no activity set, this throws a NullPointerException, which drops into the
            // fallback below that cleans up on the current thread.
            AdmonMediationSettings.instance.activity!!.runOnUiThread {
                rewardedAd?.setListener(null)
                rewardedAd?.setRevenueListener(null)
                rewardedAd?.destroy()
                rewardedAd = null
            }
        } catch (e: Exception) {
                // Force cleanup even if threading fails
                Logger.d("MultiMediation:","max: rewarded: Error during destroy, forcing cleanup: ${e.message}")
                try {
                    rewardedAd?.setListener(null)
                    rewardedAd?.setRevenueListener(null)
                    rewardedAd?.destroy()
                    rewardedAd = null
                } catch (cleanupException: Exception) {
                    Logger.d("MultiMediation:","max: rewarded: Critical cleanup error: ${cleanupException.message}")
                    // Don't let cleanup failures crash the app - at least null the reference
                    rewardedAd = null
                }
        }

    }
    fun isRewardedAdLoaded():Boolean{
        return rewardedAd?.isReady?:false
    }
    fun loadRewardedAd(adUnit: AdUnit): Boolean{
        try{
            // The destroy is queued on the UI thread ahead of the creation block below, and
            // runOnUiThread keeps that order, so the old ad is released before the new one is
            // assigned.
            destroyRewardedAd()

            AdmonMediationSettings.instance.activity!!.runOnUiThread {
                try{
                    rewardedAd = MaxRewardedAd.getInstance(adUnit.adUnitId, AdmonMediationSettings.instance.activity)
                    rewardedAd?.setListener(rewardedCallback)
                    // The check compares strings, so a floor written another way, such as "0",
                    // counts as nonzero and is still sent.
                    if( adUnit.cpmFloor != "0.0"){
                        Logger.d("MultiMediation:", "max: loadRewardedAd: assigningFloorValue: ${adUnit.cpmFloor}")
                        rewardedAd?.setExtraParameter("jC7Fp", adUnit.cpmFloor)
                    }
                    rewardedAd?.setRevenueListener(revenueListener)
                    
                    // Check if APS is enabled for Rewarded Videos
                    val isAmazonRVAdsEnabled = MaxMediationAPS.getInstance().isAmazonRVAdsEnabled
                    
                    // With APS on, the new ad is handed to MaxMediationAPSRewardedVideos, and
                    // loadAd is not called in this branch.
                    if (isAmazonRVAdsEnabled && rewardedAd != null) {
                        Logger.d("MultiMediation:", "max: rewarded: APS enabled, loading APS bids: $adUnitName")
                        val amazonVideoBidding = MaxMediationAPSRewardedVideos.getInstance()
                        amazonVideoBidding.getAmazonRewardedVideoBids(rewardedAd!!)
                    } else {
                        rewardedAd?.loadAd()
                    }
                }catch(e:Exception){
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            }
            // Only reports that the work was queued; errors inside the UI block are logged and do
            // not change this result.
            return true
        }catch(e:Exception){
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }
    fun showRewardedAd():Boolean{
        Logger.d("MultiMediation:","max: rewarded: gotShowCall to rewarded: ${adUnitName}")
        // A show is only sent for a ready ad; otherwise the method returns false and changes
        // nothing.
        if(rewardedAd != null && rewardedAd!= null && rewardedAd!!.isReady){
            try{
                val activity = AdmonMediationSettings.instance.activity
                if (activity == null) {
                    return false
                }

                activity.runOnUiThread {
                    try{
                        Logger.d("MultiMediation:","max: rewarded: showing rewarded ad")
                        rewardedAd?.showAd(adUnitName, activity)
                    }catch(e:Exception){
                        Logger.e("MultiMediation:", "Exception occurred", e)
                    }
                }
                // True once the show is queued; a failure inside the block is only logged.
                return true
            }catch(e:Exception){
                Logger.e("MultiMediation:", "Exception occurred", e)
                return false
            }

        }
        return false
    }


}
