/*
 * Bridges the audio-ad SDK to the mediation layer as a process-wide singleton. initialize
 * registers an SDK initialization callback and builds the shared ad listener. It then starts the
 * SDK on the UI thread, but only after a consent call has marked consent as checked. When SDK
 * initialization succeeds, optional UID and sync-id attributes are pushed, and the single
 * OdeeoLogo is built with the stored listener, game id and UI variant. Every listener callback is
 * forwarded to the odeeo controller of the audio mediation. destroy, forceCloseAd, isAdAvailable
 * and show do nothing, or return false, until the logo is initialized.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.common.SdkInitializationListener

object AndroidOdeeoMediation {

    /**
     * Single logo wrapper shared by all calls; its initialized flag gates show, destroy,
     * forceCloseAd and isAdAvailable.
     */
    private val odeeoLogoObj = OdeeoLogo()
    private var odeeoListener: AdListener? = null
    /**
     * Set by either consent call. initialize's UI-thread runnable starts the SDK only if this is
     * already true, so a consent decision must come before that runnable runs.
     */
    private var consentChecked = false
    /**
     * Variant from the last initialize. destroy(reInit = true) rebuilds with this value, not with
     * a variant later passed to updateLogoAds.
     */
    private var uiVariant = 0

    /**
     * Builds a new listener on each call, replacing the previous one; the logo keeps whichever
     * instance it was built with.
     */
    private fun initAdListener() {
        odeeoListener = object : AdListener {
            override fun onAvailabilityChanged(isAvailable: Boolean, adData: AdData) {
                // Only the eCPM is passed on from the availability data.
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onAvailabilityChanged(isAvailable, adData.ecpm)
            }

            override fun onClick() {
                // Called every time an ad is clicked
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onClick()
            }

            override fun onClose(adResultData: AdUnit.CloseReason) {
                // Called every time an ad is closed
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onClose()
            }

            override fun onImpression(data: ImpressionData) {
                // Called every time an ad is shown on screen
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onImpression(data.placementID, data.placementType.toString(), data.sessionID, data.payableAmount)
            }

            override fun onMute(mute: Boolean) {
                // When this audio ad is muted
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onMute(mute)
            }

            override fun onPause(pauseReason: AdUnit.StateChangeReason) {
                // The pause reason is passed as its string form. The resume reason, close reasons,
                // reward value and show-failure details are dropped.
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onPause(pauseReason.toString())
            }

            override fun onResume(resumeReason: AdUnit.StateChangeReason) {
                // Resumed from pause
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onResume()
            }

            override fun onReward(rewardValue: Float) {
                // Called when reward should be granted
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onReward()
            }

            override fun onRewardedPopupAppear() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupAppear()
            }

            override fun onRewardedPopupClosed(closeReason: AdUnit.CloseReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupClosed()
            }

            override fun onShow() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onShow()
            }

            override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, message: String?) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onShowFailed()
            }

        }
    }

    fun destroy(reInit: Boolean): Boolean {
        // Destroy the Audio (logo) AdUnit object. Return true if success
        // After this call, show() call won't work
        // If reInit = true is passed, then re-initialize the logo ad, so ad can be shown with next call
        if (!odeeoLogoObj.getIsInitialized()) {
            return false
        }
        val res = odeeoLogoObj.destroyAd()
        // Rebuild only when removal succeeded; otherwise initLogoAds would return at once because
        // the initialized flag is still set.
        if (res && reInit) {
            odeeoLogoObj.initLogoAds(odeeoListener, AdmonMediation.instance.admonConfig.gameId(), uiVariant)
        }
        return res
    }

    fun forceCloseAd() {
        // Force close the ad
        if (!odeeoLogoObj.getIsInitialized()) {
            return
        }
        odeeoLogoObj.forceCloseAd()
    }

    fun grantConsent() {
        // Marks consent as decided and allows data sale; revokeConsent marks it decided too but
        // opts out.
        consentChecked = true
        OdeeoSDK.setDoNotSell(false)
    }

    fun initialize(key: String, uiVariant: Int) {
        AndroidOdeeoMediation.uiVariant = uiVariant
        // Registered before the SDK is started below.
        OdeeoSDK.setOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationFailed(code: Int, errorMessage: String) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onInitializationFailed(code, errorMessage)
            }

            override fun onInitializationSucceed() {
                // UIDIntegration
                val uidToken = AdmonMediation.instance.featureController.uidIntegration.getUidToken("od")
                // The token is attached as a custom attribute only when the util accepts it;
                // otherwise it is skipped silently.
                if (MediationUtil.isValidString(uidToken)) {
                    Logger.d("Audio:", "UIDIntegration: Odeeo: UID token set for Odeeo")
                    OdeeoSDK.addCustomAttribute("uidapi.com", uidToken)
                }

                // Sync Id
                val syncId = AdmonMediation.instance.admonConfig.syncId()
                if (MediationUtil.isValidString(syncId)) {
                    Logger.d("Audio:", "Odeeo: sync id set for Odeeo")
                    OdeeoSDK.setPublisherUserID(syncId)
                }

                // Init audio (logo) ads
                val gameId: Int = AdmonMediation.instance.admonConfig.gameId()
                // Uses odeeoListener, which initAdListener has already set, because the SDK is
                // only started after that call.
                odeeoLogoObj.initLogoAds(odeeoListener, gameId, uiVariant)

                AdmonMediation.instance.audioMediation.audioController.odeeoController.onInitializationFinished()
            }
        })
        // Must run before the SDK is started, so the listener passed to the logo on success is not
        // null.
        initAdListener()
        val activity = AdmonMediationSettings.instance.activity!!
        activity.runOnUiThread(Runnable {
            if (consentChecked) {
                try {
                    // A key the util rejects ends the runnable silently, without starting the SDK
                    // or reporting failure.
                    if (!MediationUtil.isValidString(key)) {
                        return@Runnable
                    }
                    Logger.d("Audio:", "Odeeo: initializing SDK")
                    val activity = AdmonMediationSettings.instance.activity!!
                    OdeeoSDK.initialize(activity, key)
                } catch (e: Exception) {
                    Logger.e("Audio:", "\u030cException in initializing Odeeo SDK", e)
                }
            }
        })
    }

    fun isAdAvailable(): Boolean {
        // Return if (logo) ad is available to show or not
        if (!odeeoLogoObj.getIsInitialized()) {
            return false
        }
        return odeeoLogoObj.isAdAvailable()
    }

    fun pauseAd() {
        // Pause the ad
        OdeeoSDK.onPause()
    }

    fun resumeAd() {
        // Resume the ad
        OdeeoSDK.onResume()
    }

    fun revokeConsent() {
        consentChecked = true
        OdeeoSDK.setDoNotSell(true)
    }

    fun show() {
        // Show the audio (logo) ad on top of currently open activity
        if (!odeeoLogoObj.getIsInitialized()) {
            return
        }
        // With a null activity the show is skipped; showAd itself posts again to the UI thread.
        val activity = AdmonMediationSettings.instance.activity
        if (activity != null) {
            activity.runOnUiThread(Runnable {
                odeeoLogoObj.showAd()
            })
        }
    }

    /**
     * No initialized check here; the logo's update requires its AdUnit to exist.
     */
    fun updateLogoAds(uiVariant: Int) {
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        odeeoLogoObj.updateLogoAds(gameId, uiVariant)
    }
}
