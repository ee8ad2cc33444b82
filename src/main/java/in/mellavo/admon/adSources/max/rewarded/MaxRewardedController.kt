/*
 * Keeps one MaxRewardedModel per ad unit name, sends load and show requests to it, and passes ad
 * events on to MaxAds. A model is created on the first load and reused after that. Closing, a
 * display failure and a load failure destroy the model's ad but leave the model in the map, so
 * isAdAvailable reports false until the next load. Load and show return false on any exception
 * instead of throwing.
 */
package `in`.mellavo.admon.adSources.max.rewarded

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxRewardedController(private val maxAds: MaxAds) {
    /**
     * Keyed by AdUnit.name rather than adUnitId, so two units with the same name share one model.
     */
    private val rewardedAds = mutableMapOf<String, MaxRewardedModel>()

    private fun destroyRewardedAd(adUnitName:String){
        try{
            val rewardedModel = rewardedAds[adUnitName]
            rewardedModel?.destroyRewardedAd()
            Logger.d("MultiMediation:","max: rewardedController: destroyed rewarded ad: $adUnitName")
        }catch(e:Exception){
            Logger.e("MultiMediation:", "interstitial: max", e)
        }
    }
    fun isAdAvailable(adUnitName:String):Boolean{
        // False both when no model exists for the name and when its model holds no ready ad.
        return rewardedAds[adUnitName]?.isRewardedAdLoaded()?:false
    }
    fun loadRewardedAd(adUnit : AdUnit):Boolean{
        try{
            Logger.d("MultiMediation:","max: rewarded: sending load call: ${adUnit.name}")
            var rewardedModel = rewardedAds[adUnit.name]
            if(rewardedModel == null){
                rewardedModel = MaxRewardedModel(this, maxAds, adUnit.name)
            }
            // Putting back an existing model changes nothing; the map keeps one entry per name.
            rewardedAds[adUnit.name] = rewardedModel

            // 3 identifies the rewarded ad type
            ExternalCustomAdapterController.instance.processLoadAdEvent(adUnit.adUnitId, 3)
            // True only means the load was queued on the UI thread; whether the ad loads is
            // reported separately through onAdLoaded or onAdFailedToLoad.
            return rewardedModel.loadRewardedAd(adUnit)
        }catch(e:Exception){
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }
    fun onUserEarnedReward(adUnitName:String){
        maxAds.onUserEarnedReward(adUnitName)
    }
    fun onAdClicked(adUnitName:String){
        maxAds.onAdClicked(adUnitName)
    }
    fun onAdImpression(adUnitName: String, adData: AdData, partnerRev:Double){
        maxAds.onAdImpression(adUnitName,adData,partnerRev)
    }
    fun onAdClosed(adUnitName: String){
        // Releases the finished ad, so a later show needs a new loadRewardedAd call.
        destroyRewardedAd(adUnitName)
        maxAds.onAdClosed(adUnitName)
    }
    fun onAdDisplayFailed(adUnitName:String,errorString:String){
        // The failed ad is released as well, so isAdAvailable stops reporting it once the destroy
        // has run.
        destroyRewardedAd(adUnitName)
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }
    fun onAdFailedToLoad(adUnitName: String,errorString:String){
        destroyRewardedAd(adUnitName)
        maxAds.onAdFailedToLoad(adUnitName,errorString)
    }
    fun onAdLoaded(adUnitName:String,adData:AdData, revenue:Double){
        val logger = Logger
        logger.d("MultiMediation:","maxRewardedController: rewarded: onAdLoaded")
        //call success listener
        maxAds.onAdLoaded(adUnitName, adData,revenue)
    }
    /**
     * Returns false when the unit was never loaded, its ad is not ready, or an exception occurs;
     * true means the show was passed to the UI thread.
     */
    fun showAd(adUnit: AdUnit):Boolean{
        try{
            Logger.d("MultiMediation:","max: rewarded: showAd: ${adUnit.name}")
            val rewardedModel = rewardedAds[adUnit.name]
            if(rewardedModel != null){
                if(rewardedModel.isRewardedAdLoaded()){
                    Logger.d("MultiMediation:","admob: rewardedController: sending show call to rewardedModel")
                    val ret = rewardedModel.showRewardedAd()
                    Logger.d("MultiMediation:", "admob: rewardedController: showAd: $ret, ${adUnit.name}")
                    return ret
                }
            }
        }catch(e:Exception){
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }
}
