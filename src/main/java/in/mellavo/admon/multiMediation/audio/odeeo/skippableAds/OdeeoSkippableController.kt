/*
 * Keeps one OdeeoSkippableModel per ad unit name and routes load, availability, eCPM, show and
 * force-close requests to it. loadSkippableAd has to run first for a name. Until then, every
 * lookup misses and the method returns false or 0.0. A null adUnit, a missing model or any thrown
 * exception also gives that default, and exceptions are logged through admonConfig.logException.
 * Events flow the other way too: the model's SDK listener calls the on* methods here, and each one
 * forwards unchanged to the shared OdeeoAds.
 */
package `in`.mellavo.admon.multiMediation.audio.odeeo.skippableAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.util.Logger

class OdeeoSkippableController(
    private val odeeoAds: OdeeoAds
) {
    /**
     * Keyed by AdUnit.name, so two AdUnit objects with the same name share one model and its SDK
     * state.
     */
    private val audioAds = LinkedHashMap<String, OdeeoSkippableModel>()

    /**
     * Returns true only when a model exists for the name and its forceCloseAd ran without
     * throwing. If that model never got an SDK unit, its non-null assertion throws here, and the
     * catch turns that into false.
     */
    fun forceCloseAd(adUnit: AdUnit?): Boolean {
        return if (adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoSkippableController: forceCloseAd: adUnit is null")
            false
        } else {
            try {
                val skippableModel = audioAds.get(adUnit.name)
                if (skippableModel == null) {
                    return false
                }
                skippableModel?.forceCloseAd()
                true
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                false
            }
        }
    }

    /**
     * Gives back the eCPM the model cached from its last availability callback. An unknown name
     * gives 0.0.
     */
    fun getExpectedCPM(adUnit: AdUnit?): Double {
        return if (adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoSkippableController: getExpectedCPM: adUnit is null")
            0.0
        } else {
            try {
                val skippableModel = audioAds.get(adUnit.name)
                if (skippableModel == null) {
                    return 0.0
                }
                return skippableModel.getExpectedCPM()
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                0.0
            }
        }
    }

    /**
     * Asks the SDK unit directly rather than using cached state. This only works after a load has
     * created that unit.
     */
    fun getIsAdAvailable(adUnit: AdUnit?): Boolean {
        return if (adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoSkippableController: getIsAdAvailable: adUnit is null")
            false
        } else {
            try {
                val skippableModel = audioAds.get(adUnit.name)
                if (skippableModel == null) {
                    return false
                }
                return skippableModel?.isAudioAdAvailable()?:false
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                false
            }
        }
    }

    /**
     * Returns the model's load result, which only says whether the SDK unit was built.
     * Availability arrives later through the listener.
     */
    fun loadSkippableAd(adUnit: AdUnit?): Boolean {
        return if (adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoSkippableController: loadSkippableAd: adUnit is null")
            false
        } else {
            try {
                Logger.d("Audio: Caching", " OdeeoSkippableController: loadSkippableAd adUnitName = " + adUnit.name)
                val adName = adUnit.name
                var skippableModel = audioAds.get(adName)
                if (skippableModel == null) {
                    // Each model holds this controller so its listener can call the on* methods
                    // below.
                    skippableModel = OdeeoSkippableModel(this, this.odeeoAds, adName);
                }
                // The put runs before the load, so the model stays registered even if loadAudioAd
                // returns false or throws.
                audioAds.put(adName, skippableModel)
                return skippableModel.loadAudioAd(adUnit)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                false
            }
        }
    }

    /**
     * The on* methods are called only from the model's AdListener, with the name the model was
     * created for.
     */
    fun onAdClicked(adUnitName: String) {
        odeeoAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        odeeoAds.onAdClosed(adUnitName)
    }

    fun onAdLoadFailed(adUnitName: String) {
        odeeoAds.onAdLoadFailed(adUnitName)
    }

    fun onAdLoaded(adUnitName: String, expectedCPM: Double) {
        odeeoAds.onAdLoaded(adUnitName, expectedCPM)
    }

    fun onAdPaused(adUnitName: String, reason: String) {
        odeeoAds.onAdPaused(adUnitName, reason)
    }

    /**
     * payableAmount is the impression's payable amount from the SDK, passed through unchanged.
     */
    fun onAdRevenuePaid(adUnitName: String, payableAmount: Double) {
        odeeoAds.onAdRevenuePaid(adUnitName, payableAmount)
    }

    fun onAdStarted(adUnitName: String) {
        odeeoAds.onAdStarted(adUnitName)
    }

    fun onAdViewFailed(adUnitName: String) {
        odeeoAds.onAdViewFailed(adUnitName)
    }

    /**
     * The logo position is passed down to the model, which applies it only when it differs from
     * the last position applied to the current SDK unit.
     */
    fun showAd(adUnit: AdUnit?, odeeLogoPostion : Int): Boolean {
        try {
            return if (adUnit == null) {
                Logger.d("Audio: Caching", "OdeeoSkippableController: showAd: adUnit is null")
                false
            } else {
                val skippableModel = audioAds.get(adUnit.name)
                if (skippableModel == null) {
                    return false
                }
                val isAvailable = skippableModel?.isAudioAdAvailable()?:false
                if (isAvailable) {
                    // The view request is recorded only when an ad was available, and before the
                    // show is attempted.
                    AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
                    // True reflects availability and a current activity at call time. The show
                    // itself runs later on the UI thread.
                    return skippableModel?.showAudioAd(odeeLogoPostion)?:false
                }
                false
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
    }
}
