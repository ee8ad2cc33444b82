/*
 * Owns the single audio-icon AdUnit and its lifecycle. initLogoAds builds and places it once, and
 * show, availability and close calls act on it. destroyAd releases it and clears the initialized
 * flag, so initLogoAds can build a fresh one.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit

class OdeeoLogo {
    private var adUnit: AdUnit? = null
    private val odeeoGamePosition = OdeeoGamePosition()
    private var isInitialized = false

    fun getIsInitialized(): Boolean {
        return isInitialized
    }

    fun initLogoAds(listener: AdListener?, gameId: Int, uiVariant: Int) {
        // Repeat calls are no-ops until destroyAd succeeds.
        if (isInitialized) {
            return
        }
        val placementId = if (AdmonMediation.instance.admonConfig.testMode()) GameSpecificUtil.odeeoPlacementIdStaging() else GameSpecificUtil.odeeoPlacementIdProd()
        // An invalid placement id leaves the logo uninitialized, so a later init call tries again.
        if (!MediationUtil.isValidString(placementId)) {
            return
        }

        adUnit = AdUnit(
                AdmonMediationSettings.instance.activity!!,
                AdUnit.PlacementType.AudioIconAd,
                listener,
                placementId)
        odeeoGamePosition.setLogoPosition(adUnit!!, gameId, uiVariant)
        // Set once the AdUnit is built and placed, so a failed build may be retried.
        isInitialized = true
    }


    fun isAdAvailable(): Boolean {
        return if (adUnit == null) {
            false
        } else adUnit!!.isAdAvailable
    }

    fun updateLogoAds(gameId: Int, uiVariant: Int) {
        // Requires a prior initLogoAds, since the AdUnit is asserted non-null.
        odeeoGamePosition.setLogoPosition(adUnit!!, gameId, uiVariant)
    }

    fun showAd() {
        val activity = AdmonMediationSettings.instance.activity
        if (activity != null) {
            activity.runOnUiThread {
                if (adUnit != null) {
                    adUnit!!.showAd()
                }
            }
        }
    }

    fun forceCloseAd() {
        Logger.d("Audio:", "Odeeo: forceCloseAd (logo)")
        // Only removes the ad; the AdUnit stays built, unlike in destroyAd, which also releases
        // it.
        adUnit!!.removeAd()
    }

    // returns if any ad was destroyed
    fun destroyAd(): Boolean {
        if (adUnit == null) {
            return false
        }
        Logger.d("Audio:", "Odeeo: destroyAd (logo)")
        try {
            adUnit!!.removeAd()
            adUnit!!.release()
            adUnit = null
            isInitialized = false
            return true
        } catch (e: Exception) {
            Logger.e("Audio:", "Odeeo: exception while destroying ad", e)
        }
        return false
    }
}
