/*
 * Loads and shows a rewarded ad for AdMob mediation through the shared ECA event manager. loadAd
 * validates the ad unit id from the server parameters and creates the manager through
 * PsAdmobCustomAdapter if needed. It then starts the load with a listener from
 * EcaRewardedAdListener, built from this object and AdMob's callback. Unlike the interstitial,
 * nothing is stored between calls: showAd reads the label and ad unit id from the same
 * configuration again. Load failures reach the callback as codes 1, 2 or 3, while show failures
 * are only logged.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaRewardedAdListener
import `in`.mellavo.admon.util.Logger

class AdmobRewardedAd(
    private val adConfiguration: MediationRewardedAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    fun loadAd() {
        try {
            Logger.d("customAdapter: ", "AdMob Rewarded: loadAd started")

            val label = adConfiguration.serverParameters.getString("label") ?: ""
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""

            Logger.d("customAdapter: ", "AdMob Rewarded: Server params - Label: $label, AdUnit: $adUnitId")

            // A missing "parameter" key turns into an empty string above and is rejected here with
            // code 1.
            if (adUnitId.isEmpty()) {
                Logger.d("customAdapter: ", "AdMob Rewarded: Invalid ad unit ID")
                callback.onFailure(AdError(1, "Invalid ad unit ID", "ADMON"))
                return
            }

            var eventManager = PsAdmobCustomAdapter.ecaEventManager

            // Covers loads that arrive before the adapter's initialize has created the manager.
            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Rewarded: ECA manager not initialized, initializing now")
                PsAdmobCustomAdapter.initializeEventManager(adConfiguration.context)
                eventManager = PsAdmobCustomAdapter.ecaEventManager
            }

            // Reported as code 2 when the creation attempt still left the field null.
            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Rewarded: Failed to initialize ECA manager")
                callback.onFailure(AdError(2, "ECA Event Manager not available", "ADMON"))
                return
            }

            val rewardedAdListener = EcaRewardedAdListener.getRewardedAdListener(this, callback)

            Logger.d("customAdapter: ", "AdMob Rewarded: Calling ECA loadRewardedAd")
            eventManager.loadRewardedAd(rewardedAdListener, label, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Rewarded: Exception in loadAd: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            callback.onFailure(AdError(3, "Exception loading ad: ${e.message}", "ADMON"))
        }
    }

    /**
     * Reads the parameters again from adConfiguration, so the show uses the same label and ad unit
     * id as the load did.
     */
    override fun showAd(context: Context) {
        try {
            Logger.d("customAdapter: ", "AdMob Rewarded: showAd called")
            val eventManager = PsAdmobCustomAdapter.ecaEventManager

            // No callback is available here, so this path and the catch below only log.
            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Rewarded: ECA manager not available for show")
                return
            }

            val label = adConfiguration.serverParameters.getString("label") ?: ""
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""

            Logger.d("customAdapter: ", "AdMob Rewarded: Calling ECA showRewardedAd")
            eventManager.showRewardedAd(EcaRewardedAdListener, label, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Rewarded: Exception in showAd: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
