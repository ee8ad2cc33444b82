/*
 * Wraps one SDK rewarded audio icon unit for one ad unit name: it builds the SDK unit, shows it on
 * the UI thread, and answers availability and CPM queries. A single listener, created with the
 * model and reused by every SDK unit it builds, turns SDK events into controller callbacks. The
 * listener also keeps the eCPM field current: it sets the value when an ad becomes available and
 * resets it to 0.0 when an ad closes or a show fails. loadAudioAd must succeed before the query
 * and close methods, which dereference the unit with !!.
 */
package `in`.mellavo.admon.multiMediation.audio.odeeo.rewardedAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoCachingGamePosition
import `in`.mellavo.admon.util.Logger
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

class OdeeoRewardedModel(private val odeeoRewardedController: OdeeoRewardedController, odeeoAds: OdeeoAds, private val adUnitName: String) {
    /**
     * Built once, at construction, so every SDK unit made by repeated loads reports through the
     * same listener instance.
     */
    private var audioListener: AdListener = getAudioListener()
    private var eCPM: Double = 0.0
    private var adunit: AdUnit? = null
    /**
     * -1 forces the logo position to be set on the first show; for example, showing with variant 2
     * sets the position and stores 2, and a later show with 2 skips the call.
     */
    private var currentUiVariant = -1

    /**
     * Each call replaces any earlier SDK unit with a new one. A true result only reports that
     * construction succeeded; whether an ad became available arrives later through
     * onAvailabilityChanged. A missing activity makes the !! throw, which is logged and answered
     * with false.
     */
    fun loadAudioAd(adUnit: `in`.mellavo.admon.model.adUnitModel.AdUnit?): Boolean {
        if(adUnit == null) {
            Logger.d("Audio: Caching", "OdeeoRewardedModel.android: loadAudioAd: adUnit is null")
            return false
        }
        try {
            Logger.d("Audio: Caching", "OdeeoRewardedModel.android trying to create")
            this.adunit = AdUnit(AdmonMediationSettings.instance.activity!!, AdUnit.PlacementType.RewardedAudioIconAd, audioListener, adUnit.adUnitId)
            Logger.d("Audio: Caching", "OdeeoRewardedModel.android adunit created")
            return true
        } catch (e: Exception) {
            Logger.d("Audio: Caching", "OdeeoRewardedModel.android loadAudioAd: error = $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Availability is checked on the calling thread, while positioning and showAd run in a block
     * posted to the activity's UI thread. Errors inside that block are logged there and cannot
     * change the true already returned.
     */
    fun showAudioAd(uiVariant: Int): Boolean {
        Logger.d("Audio: Caching", "OdeeoRewardedModel.android showAudioAd")
        if (adunit != null && adunit!!.isAdAvailable) {
            AdmonMediationSettings.instance.activity?.runOnUiThread {
                try {
                    if(currentUiVariant != uiVariant) {
                        OdeeoCachingGamePosition.setLogoPosition(adunit!!, AdmonMediation.instance.admonConfig.gameId(), uiVariant)
                        currentUiVariant = uiVariant
                    }
                    adunit?.showAd()
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
            return true
        }
        Logger.d("Audio: Caching", "OdeeoRewardedModel.android showAudioAd either adunit is null or ad not available returning")
        return false
    }

    /**
     * Throws when no SDK unit has been built yet; the controller's catch turns that into false.
     */
    fun isAudioAdAvailable(): Boolean {
        return adunit!!.isAdAvailable
    }

    fun forceCloseAd() {
        Logger.d("Audio: Caching", " OdeeoRewardedModel.Android: forceCloseAd adUnitName = $adUnitName")
        adunit!!.removeAd()
    }

    fun getExpectedCPM(): Double {
        return eCPM
    }

    fun isAudioPlaying(): Boolean {
        return adunit!!.isPlaying
    }

    private fun getAudioListener(): AdListener {
        class OdeeoRewardedListener : AdListener {
            /**
             * Both outcomes reach the controller. An ad that was available and then turns
             * unavailable is also reported as a load failure, while the stored eCPM keeps its last
             * value.
             */
            override fun onAvailabilityChanged(available: Boolean, adData: AdData) {
                Logger.d("Audio: Caching", "OdeeoRewardedModel.android onAvailabilityChanged status = $available")
                when (available) {
                    true -> {
                        eCPM = adData.eCPM
                        odeeoRewardedController.onAdLoaded(adUnitName, adData.eCPM)
                    }

                    false -> {
                        odeeoRewardedController.onAdLoadFailed(adUnitName)
                    }
                }
            }

            override fun onClick() {
                Logger.d("Audio: Caching", " OdeeoRewardedModel: onClick:")
                odeeoRewardedController.onAdClicked(adUnitName)
            }

            /**
             * The CPM is cleared after notifying the controller, so getExpectedCPM answers 0.0
             * until the next availability callback.
             */
            override fun onClose(adResultData: AdUnit.CloseReason) {
                odeeoRewardedController.onAdClosed(adUnitName)
                eCPM = 0.0
            }

            /**
             * Revenue is reported with the impression's payableAmount as the CPM value, separately
             * from the eCPM stored at availability time.
             */
            override fun onImpression(data: ImpressionData) {
                odeeoRewardedController.onAdRevenuePaid(adUnitName, data.payableAmount)
                Logger.d("Audio: Caching", " OdeeoRewardedModel: ImpressionData: cpm = ${data.payableAmount}")
            }

            override fun onMute(muted: Boolean) {
                Logger.d("Audio: Caching", " OdeeoRewardedModel: onMute:")
            }

            /**
             * The SDK reason is sent as its toString text; resume, mute, reward and popup events
             * below are only logged and reach no controller callback.
             */
            override fun onPause(pauseReason: AdUnit.StateChangeReason) {
                Logger.d("Audio: Caching", " OdeeoRewardedModel: OnPause: reason = $pauseReason")
                odeeoRewardedController.onAdPaused(adUnitName, pauseReason.toString())
            }

            override fun onResume(resumeReason: AdUnit.StateChangeReason) {
                Logger.d("Audio: Caching", " OdeeoRewardedModel: onResume: reason = $resumeReason")
            }

            override fun onReward(value: Float) {
                Logger.d("Audio: Caching", " OdeeoRewardedModel: onReward: value = $value")
            }

            override fun onRewardedPopupAppear() {
                Logger.d("Audio: Caching", " OdeeoRewardedModel: onRewardedPopupAppear:")
            }

            override fun onRewardedPopupClosed(closeReason: AdUnit.CloseReason) {
                Logger.d("Audio: Caching", " OdeeoRewardedModel: onRewardedPopupClosed:")
            }

            override fun onShow() {
                odeeoRewardedController.onAdStarted(adUnitName)
            }

            /**
             * Any show failure, whatever the reason, is reported as a view failure and clears the
             * stored eCPM, just as a close does.
             */
            override fun onShowFailed(
                placementID: String,
                reason: AdUnit.ErrorShowReason,
                errorMessage: String?
            ) {
                odeeoRewardedController.onAdViewFailed(adUnitName)
                eCPM = 0.0
            }
        }
        return OdeeoRewardedListener()
    }
}
