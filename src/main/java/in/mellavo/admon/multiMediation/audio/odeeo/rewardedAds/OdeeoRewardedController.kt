/*
 * Keeps one OdeeoRewardedModel per ad unit name, routes load, show, availability, expected-CPM and
 * force-close requests to it, and relays its lifecycle callbacks to the shared OdeeoAds. Only
 * loadRewardedAd creates a model, so every other request for a name not yet loaded answers false
 * or 0.0. Thrown exceptions are passed to logException and become that same false or 0.0 answer.
 */
package `in`.mellavo.admon.multiMediation.audio.odeeo.rewardedAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.util.Logger

class OdeeoRewardedController (private val odeeoAds: OdeeoAds) {
    /**
     * Keyed by AdUnit.name rather than adUnitId, so units sharing a name share one model; nothing
     * here ever removes an entry.
     */
    private val audioAds: MutableMap<String, OdeeoRewardedModel> = mutableMapOf()

    fun loadRewardedAd(adUnit: AdUnit?): Boolean {
        if(adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoRewardedController: loadRewardedAd: adUnit is null")
            return false
        }
        Logger.d("Audio: Caching", " OdeeoRewardedController: loadRewardedAd adUnitName = ${adUnit.name}")
        try {
            // Repeat loads for a name reuse the existing model, so its listener, stored eCPM and
            // last UI variant carry over between loads.
            val model = audioAds.getOrPut(adUnit.name) { OdeeoRewardedModel(this, odeeoAds, adUnit.name) }
            audioAds[adUnit.name] = model
            return model.loadAudioAd(adUnit)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }

    fun showAd(adUnit: AdUnit?, uiVariant: Int): Boolean {
        if(adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoRewardedController: showAd: adUnit is null")
            return false
        }
        try {
            Logger.d("Audio: Caching", " OdeeoRewardedController: showAd adUnitName = ${adUnit.name} uiVariant = $uiVariant")
            // The order matters: a model must exist and report an available ad before the view
            // request is tracked, so unloaded or unavailable units are never counted as view
            // requests.
            val model = audioAds[adUnit.name] ?: return false
            if(!model.isAudioAdAvailable()) return false
            AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
            // The model returns true before the SDK show call has run; the actual start arrives
            // later through onAdStarted.
            return model.showAudioAd(uiVariant)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    fun getIsAdAvailable(adUnit: AdUnit?): Boolean {
        if(adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoRewardedController: getIsAdAvailable: adUnit is null")
            return false
        }
        try{
            val model = audioAds[adUnit.name] ?: return false
            // If the model never built its SDK unit, this call throws, and the catch below turns
            // that into false.
            return model.isAudioAdAvailable()
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    fun getExpectedCPM(adUnit: AdUnit?): Double {
        if(adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoRewardedController: getExpectedCPM: adUnit is null")
            return 0.0
        }
        try {
            val model = audioAds[adUnit.name] ?: return 0.0
            // This is the eCPM stored by the model's last availability callback; it is 0.0 before
            // any ad became available and after a close or failed show.
            return model.getExpectedCPM()
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return 0.0
    }

    fun forceCloseAd(adUnit: AdUnit?): Boolean {
        if(adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoRewardedController: forceCloseAd: adUnit is null")
            return false
        }
        try {
            val model = audioAds[adUnit.name] ?: return false
            model.forceCloseAd()
            // True only means a model existed and its removeAd call returned without throwing.
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * These forwarders are invoked by the models' listeners and pass the unit name, plus the CPM
     * or pause reason where given, to OdeeoAds unchanged.
     */
    fun onAdStarted(adUnitName: String) {
        odeeoAds.onAdStarted(adUnitName)
    }

    fun onAdRevenuePaid(adUnitName: String, cpm: Double) {
        odeeoAds.onAdRevenuePaid(adUnitName, cpm)
    }

    fun onAdPaused(adUnitName: String, pauseReason: String) {
        odeeoAds.onAdPaused(adUnitName, pauseReason)
    }

    fun onAdLoaded(adUnitName: String, cpm: Double) {
        odeeoAds.onAdLoaded(adUnitName, cpm)
    }

    fun onAdClicked(adUnitName: String) {
        odeeoAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        odeeoAds.onAdClosed(adUnitName)
    }

    fun onAdLoadFailed(adUnitName: String) {
        odeeoAds.onAdLoadFailed(adUnitName)
    }

    fun onAdViewFailed(adUnitName: String) {
        odeeoAds.onAdViewFailed(adUnitName)
    }
}
