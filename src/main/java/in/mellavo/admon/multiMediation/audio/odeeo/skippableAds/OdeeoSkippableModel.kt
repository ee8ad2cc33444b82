/*
 * Wraps one Odeeo SDK AdUnit of placement type AudioIconAd for a single ad unit name. Each
 * loadAudioAd builds a fresh SDK unit, attached to one listener the model created at construction.
 * That listener turns SDK callbacks into controller calls and keeps the latest eCPM. showAudioAd
 * checks availability on the caller's thread, then posts the logo placement and the show to the
 * activity's UI thread. The methods using non-null assertions on adunit need a successful
 * loadAudioAd first, or they throw.
 */
package `in`.mellavo.admon.multiMediation.audio.odeeo.skippableAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoCachingGamePosition
import `in`.mellavo.admon.util.Logger
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

class OdeeoSkippableModel(private val odeeoSkippableController: OdeeoSkippableController,
                          odeeoAds: OdeeoAds,
                          private val adUnitName: String) {

    /**
     * Stays null until a load succeeds. Each successful load replaces it, so callers only ever act
     * on the newest SDK unit.
     */
    private var adunit: io.odeeo.sdk.AdUnit? = null
    /**
     * Set when availability turns true and reset to 0.0 on close or show failure. It is left
     * unchanged when availability turns false.
     */
    private var eCPM: Double = 0.0
    /**
     * Every SDK unit built by this model shares this one listener, so callbacks from a replaced
     * unit still report under the same adUnitName.
     */
    private var audioListener:AdListener
    /**
     * Set to -1 for each new SDK unit so its first show applies the logo position, unless -1 itself is passed.
     */
    private var currentUiVariant = -1

    init {
        audioListener = getAudioListener()
    }
    private fun getAudioListener(): AdListener {
        return  object : AdListener {
            /**
             * For example, an available callback with eCPM 1.5 stores 1.5 and calls
             * onAdLoaded(name, 1.5). An unavailable callback reports onAdLoadFailed and leaves the
             * stored eCPM as it was.
             */
            override fun onAvailabilityChanged(isAvailable: Boolean, adData: AdData) {
                if (isAvailable) {
                    eCPM = adData.eCPM;
                    odeeoSkippableController.onAdLoaded(adUnitName, adData.eCPM)
                } else {
                    odeeoSkippableController.onAdLoadFailed(adUnitName)
                }
            }

            override fun onClick() {
                odeeoSkippableController.onAdClicked(adUnitName)
                Logger.d("Audio: Caching", " OdeeoSkippableModel: onClick:")
            }

            override fun onClose(adResultData: io.odeeo.sdk.AdUnit.CloseReason) {
                odeeoSkippableController.onAdClosed(adUnitName)
                eCPM = 0.0
            }

            /**
             * The payable amount is logged, then reported to the controller as paid revenue.
             */
            override fun onImpression(data: ImpressionData) {

                Logger.d("Audio: Caching", " OdeeoSkippableModel: ImpressionData: cpm = " + data.getPayableAmount())
                odeeoSkippableController.onAdRevenuePaid(adUnitName, data.getPayableAmount())
            }

            override fun onMute(isMuted: Boolean) {
                Logger.d("Audio: Caching", " OdeeoSkippableModel: onMute:")
            }

            /**
             * The SDK's reason is passed on as its string form.
             */
            override fun onPause(pauseReason: io.odeeo.sdk.AdUnit.StateChangeReason) {
                Logger.d("Audio: Caching", "OdeeoSkippableModel: OnPause: reason = " + pauseReason)
                odeeoSkippableController.onAdPaused(adUnitName, pauseReason.toString())

            }

            /**
             * Resume, mute, reward and rewarded-popup callbacks are only logged and reach neither
             * the controller nor eCPM.
             */
            override fun onResume(resumeReason: io.odeeo.sdk.AdUnit.StateChangeReason) {
                Logger.d("Audio: Caching", " OdeeoSkippableModel: onResume: reason = " + resumeReason)
            }

            override fun onReward(value: Float) {
                Logger.d("Audio: Caching", " OdeeoSkippableModel: onReward: value = " + value)
            }

            override fun onRewardedPopupAppear() {
                Logger.d("Audio: Caching", " OdeeoSkippableModel: onRewardedPopupAppear:")
            }

            override fun onRewardedPopupClosed(closeReason: io.odeeo.sdk.AdUnit.CloseReason) {
                Logger.d("Audio: Caching", " OdeeoSkippableModel: onRewardedPopupClosed:")
            }

            /**
             * onShow is what the controller reports as the ad starting, separate from the earlier
             * view request.
             */
            override fun onShow() {
                odeeoSkippableController.onAdStarted(adUnitName)
            }

            override fun onShowFailed(
                placementID: String,
                reason: io.odeeo.sdk.AdUnit.ErrorShowReason,
                errorMessage: String?
            ) {
                Logger.d("Audio: Caching", " OdeeoSkippableModel: onShowFailed: adUnitName " + adUnitName)
                odeeoSkippableController.onAdViewFailed(adUnitName)
                eCPM = 0.0
            }
        }
    }


    /**
     * Removes the ad from the current SDK unit. Throws if no load has set adunit yet.
     */
    fun forceCloseAd() {
        adunit!!.removeAd();
    }

    fun getExpectedCPM(): Double {
        return eCPM;
    }

    fun isAudioAdAvailable(): Boolean {
        return adunit!!.isAdAvailable;
    }

    /**
     * Like isAudioAdAvailable, this needs a prior successful load.
     */
    fun isAudioPlaying(): Boolean {
        return adunit!!.isPlaying();
    }

    /**
     * Returns true as soon as the SDK unit is constructed. Whether an ad actually filled is
     * reported later through onAvailabilityChanged.
     */
    fun loadAudioAd(adUnitDetail: `in`.mellavo.admon.model.adUnitModel.AdUnit?): Boolean {
        if (adUnitDetail == null) {
            Logger.d("Audio: Caching", "OdeeoSkippableModel.android: loadAudioAd: adUnit is null")
            return false
        }
            try {
                Logger.d("Audio: Caching", "OdeeoSkippableModel.android load audio ad")
                // A null activity throws at this assertion. The catch then returns false, and any
                // earlier adunit and currentUiVariant stay as they were.
                adunit = io.odeeo.sdk.AdUnit(AdmonMediationSettings.instance.activity!!, io.odeeo.sdk.AdUnit.PlacementType.AudioIconAd, audioListener,adUnitDetail.adUnitId)
                currentUiVariant = -1
                Logger.d("Audio: Caching", "OdeeoSkippableModel.android adunit created")
            }
            catch (e: Exception){
                Logger.d("Audio: Caching", "OdeeoSkippableModel.android loadAudioAd e = " + e)

                AdmonMediation.instance.admonConfig.logException(e)
                return false

            }
            return true
    }

    /**
     * Returns false without posting anything when there is no SDK unit or no ad available at call
     * time.
     */
    fun showAudioAd(odeoLogoPosition : Int): Boolean {

        if(adunit!= null && adunit!!.isAdAvailable){
            val activity = AdmonMediationSettings.instance.activity
            if (activity != null) {
                activity.runOnUiThread{
                    try {
                        // The logo position is reapplied only when the requested position differs
                        // from the last one applied to the current SDK unit.
                        if(currentUiVariant != odeoLogoPosition){
                            // For example, the first show with position 2 on a new unit sees -1,
                            // applies 2 and records it. A later show with 2 skips this call.
                            // Exceptions thrown here or by showAd are only logged and never reach
                            // the caller's return value.
                            OdeeoCachingGamePosition.setLogoPosition(adunit!!, AdmonMediation.instance.admonConfig.gameId(), odeoLogoPosition)
                            currentUiVariant = odeoLogoPosition
                        }
                        adunit?.showAd()
                    }catch (e: java.lang.Exception){
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }
            }
            return activity != null
        }
        return false
    }

}
