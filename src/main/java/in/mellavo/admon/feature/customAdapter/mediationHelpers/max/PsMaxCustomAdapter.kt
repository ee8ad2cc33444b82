/*
 * Connects AppLovin MAX mediation to ECAEventManager for banner or ad-view, interstitial and
 * rewarded ads. MAX calls initialize with an Activity, and the adapter reports the manager's
 * boolean result as a MAX initialization status. Each load or show call reads the third-party
 * placement id and the MAX ad unit id, wraps the MAX listener in the matching Eca listener, and
 * hands all three to the manager. From there, results reach MAX through the wrapped listener.
 * Exceptions thrown during the call itself are logged and reported once to the MAX listener as
 * INTERNAL_ERROR, as a load or display failure to match the method.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.max

import android.app.Activity

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

import `in`.mellavo.admon.feature.customAdapter.ECAEventManager
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaRewardedAdListener
import `in`.mellavo.admon.util.Logger

class PsMaxCustomAdapter(
    applovinSdk: AppLovinSdk
) : MediationAdapterBase(applovinSdk), MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {

    /**
     * Created once per adapter instance and shared by initialize and every load and show call, so
     * all of them reach the same manager.
     */
    private val ecaEventManager = ECAEventManager()

    companion object {
        // Both constants are returned unchanged by getAdapterVersion and getSdkVersion, which are
        // what MAX reads when it asks for this adapter's versions.
        private const val ADAPTER_VERSION = "1.0.0.0"
        private const val SDK_VERSION = "1.0.0.0"
    }

    override fun getAdapterVersion(): String = ADAPTER_VERSION

    override fun getSdkVersion(): String = SDK_VERSION

    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        // Every path calls onCompletion exactly once: success or failure from the manager's
        // boolean, or failure from a thrown exception.
        try {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initializing")

            if (ecaEventManager.initialize(activity)) {
                Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initialization successful")
                // A null message is passed on success, since there is nothing to explain.
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            } else {
                Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initialization failed")
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "ECAEventManager initialization failed")
            }
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initialization error: ${e.message}")
            // The exception's message is passed through as is, so the status text may be null when
            // the exception carries no message.
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, e.message)
        }
    }

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        // The try only covers the synchronous part of the call. A failure the manager reports
        // later must come back through ecaListener rather than this catch.
        try {
            val placementId = parameters.getThirdPartyAdPlacementId()
            val adUnitId = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadInterstitialAd for placement: $placementId, adUnit: $adUnitId")
            
            // The manager never sees the MAX listener directly. It reports to this Eca wrapper,
            // which is what MAX receives callbacks through.
            val ecaListener = EcaInterstitialAdListener.getInterstitialAdListener(listener)
            ecaEventManager.loadInterstitialAd(ecaListener, placementId, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadInterstitialAd error: ${e.message}")
            // INTERNAL_ERROR is used for any exception here, so the specific cause appears only in
            // the log line above.
            listener.onInterstitialAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        // Show obtains its own wrapper from the listener MAX passes to show, rather than reusing
        // the one built during load.
        try {
            val placementId = parameters.getThirdPartyAdPlacementId()
            val adUnitId = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showInterstitialAd for placement: $placementId, adUnit: $adUnitId")
            
            val ecaListener = EcaInterstitialAdListener.getInterstitialAdListener(listener)
            ecaEventManager.showInterstitialAd(ecaListener, placementId, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showInterstitialAd error: ${e.message}")
            // A failure while showing is reported as a display failure, not a load failure, which
            // matches the stage MAX is waiting on.
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        // This follows the same path as the interstitial load, but uses the rewarded listener
        // wrapper and the rewarded manager entry point.
        try {
            val placementId = parameters.getThirdPartyAdPlacementId()
            val adUnitId = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadRewardedAd for placement: $placementId, adUnit: $adUnitId")
            
            val ecaListener = EcaRewardedAdListener.getRewardedAdListener(listener)
            ecaEventManager.loadRewardedAd(ecaListener, placementId, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadRewardedAd error: ${e.message}")
            listener.onRewardedAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }

    /**
     * As with interstitials, show builds a wrapper from the show-time listener and reports
     * exceptions as a display failure.
     */
    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        try {
            val placementId = parameters.getThirdPartyAdPlacementId()
            val adUnitId = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showRewardedAd for placement: $placementId, adUnit: $adUnitId")
            
            val ecaListener = EcaRewardedAdListener.getRewardedAdListener(listener)
            ecaEventManager.showRewardedAd(ecaListener, placementId, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showRewardedAd error: ${e.message}")
            listener.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }

    /**
     * Banner-type listener wrapping is applied to whatever adFormat MAX passes, because the format
     * value is not forwarded to the manager.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener
    ) {
        try {
            val placementId = parameters.getThirdPartyAdPlacementId()
            val adUnitId = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadAdViewAd for placement: $placementId, adUnit: $adUnitId")
            
            val ecaListener = EcaBannerAdListener.getBannerAdListener(listener)
            ecaEventManager.loadAdView(ecaListener, placementId, adUnitId)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadAdViewAd error: ${e.message}")
            // Exceptions become a load failure, since MAX is waiting on the ad-view load at this
            // point.
            listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }

    /**
     * This only logs. Nothing is released from ecaEventManager here.
     */
    override fun onDestroy() {
        Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: onDestroy called")
    }
}
