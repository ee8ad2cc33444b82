/*
 * Loads and shows an interstitial for AdMob mediation through the shared ECA event manager. loadAd
 * reads the label and ad unit id from the server parameters into fields and makes sure the manager
 * exists via PsAdmobCustomAdapter. It then starts the load with a listener from
 * EcaInterstitialAdListener, built from this object and AdMob's load callback. showAd, called
 * later by AdMob, reuses those stored fields, so it depends on loadAd having run first. Load
 * problems go to the callback with codes 1 to 3, while show problems are only logged.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaInterstitialAdListener
import `in`.mellavo.admon.util.Logger

class AdmobInterstitialAd(
    private val adConfiguration: MediationInterstitialAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {

    /**
     * Kept from loadAd so that showAd targets the same placement; both stay empty until loadAd
     * runs.
     */
    private var label: String = ""
    private var adUnitId: String = ""

    fun loadAd() {
        try {
            Logger.d("customAdapter: ", "AdMob Interstitial: loadAd started")

            label = adConfiguration.serverParameters.getString("label") ?: ""
            adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""

            Logger.d("customAdapter: ", "AdMob Interstitial: Server params - Label: $label, AdUnit: $adUnitId")

            // An empty id, for example when the "parameter" key is absent, fails fast with code 1
            // before any manager work.
            if (adUnitId.isEmpty()) {
                Logger.d("customAdapter: ", "AdMob Interstitial: Invalid ad unit ID")
                callback.onFailure(AdError(1, "Invalid ad unit ID", "ADMON"))
                return
            }

            var eventManager = PsAdmobCustomAdapter.ecaEventManager

            // Creates the shared manager lazily when AdMob's initialize has not done so. The
            // re-read picks up the companion field that this call sets.
            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Interstitial: ECA manager not initialized, initializing now")
                PsAdmobCustomAdapter.initializeEventManager(adConfiguration.context)
                eventManager = PsAdmobCustomAdapter.ecaEventManager
            }

            // A field that is still null after the creation attempt is reported as code 2.
            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Interstitial: Failed to initialize ECA manager")
                callback.onFailure(AdError(2, "ECA Event Manager not available", "ADMON"))
                return
            }

            val interstitialAdListener = EcaInterstitialAdListener.getInterstitialAdListener(this, callback)

            Logger.d("customAdapter: ", "AdMob Interstitial: Calling ECA loadInterstitialAd")
            eventManager.loadInterstitialAd(interstitialAdListener,
                label,
                adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Interstitial: Exception in loadAd: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            callback.onFailure(AdError(3, "Exception loading ad: ${e.message}", "ADMON"))
        }
    }

    /**
     * There is no callback to report through here, so a missing manager or an exception only ends
     * in a log entry.
     */
    override fun showAd(context: Context) {
        try {
            Logger.d("customAdapter: ", "AdMob Interstitial: showAd called")
            val eventManager = PsAdmobCustomAdapter.ecaEventManager

            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Interstitial: ECA manager not available for show")
                return
            }

            Logger.d("customAdapter: ", "AdMob Interstitial: Calling ECA showInterstitialAd")
            // Passes the EcaInterstitialAdListener object itself, with the label and id stored by
            // loadAd.
            eventManager.showInterstitialAd(EcaInterstitialAdListener,
                label,
                adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Interstitial: Exception in showAd: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}
