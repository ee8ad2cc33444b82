/*
 * Routes skippable audio ad calls to one AudioMobSkippableModel per ad unit name, kept in a map.
 * Only loadSkippableAd creates entries, so closing, availability checks and showing do nothing or
 * return false for names never loaded. Each method treats a null ad unit or any exception as
 * failure: it logs and returns false or does nothing, so callers never see an exception.
 */
package `in`.mellavo.admon.multiMediation.audio.audioMobAds.skippableAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.AudioMobAds
import `in`.mellavo.admon.util.Logger

/**
 * Keeps one skippable AudioMob model per ad unit name.
 */
class AudioMobSkippableController(private val audioMob : AudioMobAds) {

    /**
     * Keyed by AdUnit.name, so two ad units with the same name share one model.
     */
    private val audioAds = mutableMapOf<String, AudioMobSkippableModel>()

    fun forceCloseAd(adUnit: AdUnit?){
        if (adUnit == null){
            Logger.d("Audio: Caching", "AudioMobSkippableController: forceCloseAd: adUnit is null")
            return
        }
        try {
            val audioAd = audioAds[adUnit.name] ?: return
            // The ad is stopped only while the SDK reports it is playing, so calling this when
            // nothing plays does nothing.
            if (audioAd.isAudioPlaying()) {
                audioAd.forceCloseAd()
            }
        } catch (e : Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    fun getIsAdAvailable(adUnit : AdUnit?): Boolean {
        if (adUnit == null){
            Logger.d("Audio: Caching", "AudioMobSkippableController: getIsAdAvailable: adUnit is null")
            return false
        }
        try {
            val audioAd = audioAds[adUnit.name] ?: return false
            return audioAd.isAudioAdAvailable()
        } catch (e : Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    fun loadSkippableAd(adUnit : AdUnit?): Boolean {
        if (adUnit == null){
            Logger.d("Audio: Caching", "AudioMobSkippableController: loadSkippableAd: adUnit is null")
            return false
        }
        try {
            Logger.d("Audio: Caching", " AudioMobSkippableController: loadSkippableAd: adUnitName = ${adUnit.name}")
            var audioAd = audioAds[adUnit.name]
            if (audioAd == null){
                audioAd = AudioMobSkippableModel(this, audioMob, adUnit.name)
            }
            // Storing the existing model again keeps one model per name across repeated loads; a
            // new model is created only on the first load.
            audioAds[adUnit.name] = audioAd
            return audioAd.loadAudioAd(adUnit)
        }catch (e: Exception){
            Logger.d("Audio: Caching", " AudioMobSkippableController: loadSkippableAd: error = $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    fun showAd(adUnit: AdUnit?, selectedUiVariant : Int): Boolean {
        if (adUnit == null){
            Logger.d("Audio: Caching", "AudioMobSkippableController: showAd: adUnit is null")
            return false
        }
        try {
            val audioAd = audioAds[adUnit.name] ?: return false
            // The view request is tracked only when an ad is available, so shows that fail for
            // lack of an ad are not counted.
            if (audioAd.isAudioAdAvailable()) {
                AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
                return audioAd.showAudioAd(selectedUiVariant)
            }
        }catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }
}
