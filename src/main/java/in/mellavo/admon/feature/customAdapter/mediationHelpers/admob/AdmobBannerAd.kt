/*
 * Bridges an AdMob mediation banner request to the ECA event manager and hands the resulting view
 * back to AdMob. loadAd reads the label and ad unit id from the server parameters, makes sure the
 * shared manager held by PsAdmobCustomAdapter exists, and asks it to load a view through a
 * listener built by EcaBannerAdListener. When that listener delivers a view, the view is stored
 * for getView and AdMob's load callback succeeds once. Every early exit or exception reports
 * failure to that same callback instead.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.view.View

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaBannerAdListener
import `in`.mellavo.admon.util.Logger

class AdmobBannerAd(
    private val adConfiguration: MediationBannerAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : MediationBannerAd {

    /**
     * Null until the listener delivers a view, and replaced by each later view it delivers.
     */
    private var bannerView: View? = null
    private var bannerAdCallback: MediationBannerAdCallback? = null
    /**
     * Guards the one-time onSuccess call and stays true for the life of this object.
     */
    private var isAdLoaded = false

    /**
     * AdMob receives this object only from onSuccess, which runs after setView, so the throw
     * covers only calls made before any view arrived.
     */
    override fun getView(): View {
        Logger.d("customAdapter: ", "AdMob Banner: getView called, view available: ${bannerView != null}")
        return bannerView ?: throw IllegalStateException("Banner view not available")
    }

    private fun setView(view: View) {
        this.bannerView = view
        Logger.d("customAdapter: ", "AdMob Banner: View set successfully")
    }

    fun loadAd() {
        try {
            Logger.d("customAdapter: ", "AdMob Banner: loadAd started")

            // Missing keys become empty strings. A missing "parameter" therefore fails below with
            // code 1, while an empty label is passed on as is.
            val label = adConfiguration.serverParameters.getString("label") ?: ""
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""

            Logger.d("customAdapter: ", "AdMob Banner: Server params - Label: $label, AdUnit: $adUnitId")

            if (adUnitId.isEmpty()) {
                Logger.d("customAdapter: ", "AdMob Banner: Invalid ad unit ID")
                callback.onFailure(AdError(1, "Invalid ad unit ID", "ADMON"))
                return
            }

            var eventManager = PsAdmobCustomAdapter.ecaEventManager

            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Banner: ECA manager not initialized, initializing now")
                PsAdmobCustomAdapter.initializeEventManager(adConfiguration.context)
            }

            // Re-read the companion field, because initializeEventManager sets it there and not in
            // the local variable.
            eventManager = PsAdmobCustomAdapter.ecaEventManager

            if (eventManager == null) {
                Logger.d("customAdapter: ", "AdMob Banner: Failed to initialize ECA manager")
                callback.onFailure(AdError(2, "ECA Event Manager not available", "ADMON"))
                return
            }

            // Reports success to AdMob only once, the first time a view arrives
            val bannerAdListener = EcaBannerAdListener.getBannerAdListener(callback) { view ->
                Logger.d("customAdapter: ", "AdMob Banner: Ad loaded successfully, view received")
                setView(view)

                // If the listener delivers a second view, getView returns the newer one but AdMob
                // is not told of success again. The callback returned by onSuccess is also handed
                // to EcaBannerAdListener.
                if (!isAdLoaded) {
                    isAdLoaded = true
                    bannerAdCallback = callback.onSuccess(this)
                    EcaBannerAdListener.setAdmobBannerAdCallback(bannerAdCallback)
                }
            }

            Logger.d("customAdapter: ", "AdMob Banner: Calling ECA loadAdView")
            eventManager.loadAdView(bannerAdListener, label, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Banner: Exception in loadAd: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            callback.onFailure(AdError(3, "Exception loading ad: ${e.message}", "ADMON"))
        }
    }
}
