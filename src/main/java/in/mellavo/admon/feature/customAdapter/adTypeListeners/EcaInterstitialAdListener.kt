/*
 * Routes interstitial ad events from one ad source to either an AppLovin MAX adapter listener or
 * Google AdMob mediation callbacks, whichever side was set up last. One of the two
 * getInterstitialAdListener overloads must run first: the MAX one clears every AdMob field, and
 * the AdMob one clears the MAX listener. Each event method logs, then calls the MAX listener and
 * the AdMob callbacks, each only if it is non-null. AdMob show, click and close callbacks only
 * become available after a load succeeds, because the callback object for them comes from
 * onSuccess.
 */
package `in`.mellavo.admon.feature.customAdapter.adTypeListeners

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import `in`.mellavo.admon.util.Logger

/**
 * A single shared instance holds all state, so each setup call replaces the previous routing and
 * only one interstitial flow is routed at a time.
 */
object EcaInterstitialAdListener : `in`.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener {
    /**
     * Volatile makes a new listener written on one thread visible to event calls on another.
     */
    @Volatile
    private var maxInterstitialListener: MaxInterstitialAdapterListener? = null
    /**
     * Assigned only from the load callback's onSuccess result, so impression, click, show-failure
     * and close events reach AdMob only after a load succeeded.
     */
    private var admobInterstitialAdCallback: MediationInterstitialAdCallback? = null
    /**
     * Load results reach AdMob only when this and admobMediationInterstitialAd are both non-null.
     */
    private var admobLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>? = null
    private var admobMediationInterstitialAd: MediationInterstitialAd? = null

    /**
     * Sets up this listener for Max mediation, clearing any AdMob state, and returns it.
     */
    @JvmStatic
    fun getInterstitialAdListener(listener: MaxInterstitialAdapterListener?): EcaInterstitialAdListener {
        Logger.d("customAdapter: ", "ECA: Interstitial: getInterstitialAdListener for Max mediation")
        // Clearing all three AdMob fields keeps events for a MAX-routed ad from also firing stale
        // AdMob callbacks.
        maxInterstitialListener = listener
        admobInterstitialAdCallback = null
        admobLoadCallback = null
        admobMediationInterstitialAd = null
        return this
    }

    /**
     * Sets up this listener for AdMob mediation, clearing the Max listener, and returns it.
     */
    @JvmStatic
    fun getInterstitialAdListener(
        admobMediationInterstitialAd: MediationInterstitialAd?,
        loadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ): EcaInterstitialAdListener {
        Logger.d("customAdapter: ", "ECA: Interstitial: getInterstitialAdListener for AdMob mediation")
        this.admobMediationInterstitialAd = admobMediationInterstitialAd
        this.admobLoadCallback = loadCallback
        // Nulling the MAX listener keeps AdMob-routed events from also reaching a previous MAX
        // listener.
        this.maxInterstitialListener = null
        return this
    }

    override fun onInterstitialAdLoaded(extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdLoaded")
        // A null or empty map falls back to the no-argument MAX call rather than sending an empty
        // Bundle.
        if (extraInfo == null || extraInfo.isEmpty()) {
            maxInterstitialListener?.onInterstitialAdLoaded()
        } else {
            // Each entry is copied as a string, so a map of "a" to "1" gives a Bundle where
            // getString("a") is "1".
            val bundle = Bundle()
            for ((key, value) in extraInfo) {
                bundle.putString(key, value)
            }
            maxInterstitialListener?.onInterstitialAdLoaded(bundle)
        }
        // onSuccess hands AdMob the loaded ad and returns the callback object that the display,
        // click and hide methods use later.
        admobMediationInterstitialAd?.let { mediationInterstitialAd ->
            admobLoadCallback?.let {
                admobInterstitialAdCallback = it.onSuccess(mediationInterstitialAd)
            }
        }
    }

    override fun onInterstitialAdLoadFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdLoadFailed with errorCode: $errorCode")
        // The same raw code goes to MAX as a MaxAdapterError and to AdMob as an AdError with
        // domain "ADMON", so both sides see one number.
        maxInterstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError(errorCode))
        admobLoadCallback?.onFailure(AdError(errorCode, "Failed to load interstitial ad", "ADMON"))
    }

    override fun onInterstitialAdDisplayed(extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdDisplayed")
        if (extraInfo == null || extraInfo.isEmpty()) {
            maxInterstitialListener?.onInterstitialAdDisplayed()
        } else {
            val bundle = Bundle()
            for ((key, value) in extraInfo) {
                bundle.putString(key, value)
            }
            maxInterstitialListener?.onInterstitialAdDisplayed(bundle)
        }
        // The impression is reported before onAdOpened for every displayed event, whichever
        // overload is called.
        admobInterstitialAdCallback?.reportAdImpression()
        admobInterstitialAdCallback?.onAdOpened()
    }

    override fun onInterstitialAdDisplayFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdDisplayFailed with errorCode: $errorCode")

        maxInterstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError(errorCode))
        // Uses the callback from a successful load; if no load succeeded, only MAX hears of the
        // failure.
        admobInterstitialAdCallback?.onAdFailedToShow(AdError(errorCode, "Failed to show interstitial ad", "ADMON"))
    }

    override fun onInterstitialAdClicked() {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdClicked")
        maxInterstitialListener?.onInterstitialAdClicked()
        admobInterstitialAdCallback?.reportAdClicked()
    }

    override fun onInterstitialAdHidden() {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdHidden")
        maxInterstitialListener?.onInterstitialAdHidden()
        admobInterstitialAdCallback?.onAdClosed()
    }

    /**
     * Unlike the Map overload, a non-null but empty Bundle is still passed to MAX as-is; only null
     * falls back to the no-argument call.
     */
    fun onInterstitialAdLoaded(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdLoaded with bundle")
        if (extraInfo != null) {
            maxInterstitialListener?.onInterstitialAdLoaded(extraInfo)
        } else {
            maxInterstitialListener?.onInterstitialAdLoaded()
        }
        admobMediationInterstitialAd?.let { mediationInterstitialAd ->
            admobLoadCallback?.let {
                admobInterstitialAdCallback = it.onSuccess(mediationInterstitialAd)
            }
        }
    }

    /**
     * Same routing as the other load overloads, with no extra info for MAX.
     */
    fun onInterstitialAdLoaded() {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdLoaded")
        maxInterstitialListener?.onInterstitialAdLoaded()
        admobMediationInterstitialAd?.let { mediationInterstitialAd ->
            admobLoadCallback?.let {
                admobInterstitialAdCallback = it.onSuccess(mediationInterstitialAd)
            }
        }
    }

    fun onInterstitialAdDisplayed(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdDisplayed with bundle")
        if (extraInfo != null) {
            maxInterstitialListener?.onInterstitialAdDisplayed(extraInfo)
        } else {
            maxInterstitialListener?.onInterstitialAdDisplayed()
        }
        admobInterstitialAdCallback?.reportAdImpression()
        admobInterstitialAdCallback?.onAdOpened()
    }

    fun onInterstitialAdDisplayed() {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdDisplayed")
        maxInterstitialListener?.onInterstitialAdDisplayed()
        admobInterstitialAdCallback?.reportAdImpression()
        admobInterstitialAdCallback?.onAdOpened()
    }

    /**
     * The Bundle reaches MAX only; AdMob receives just the code wrapped in an AdError.
     */
    fun onInterstitialAdDisplayFailed(errorCode: Int, extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdDisplayFailed with errorCode: $errorCode and bundle")
        if (extraInfo != null) {
            maxInterstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError(errorCode), extraInfo)
        } else {
            maxInterstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError(errorCode))
        }

        admobInterstitialAdCallback?.onAdFailedToShow(AdError(errorCode, "Failed to show interstitial ad", "ADMON"))
    }

    /**
     * onAdClosed reaches AdMob whether or not a Bundle was given.
     */
    fun onInterstitialAdHidden(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdHidden with bundle")
        if (extraInfo != null) {
            maxInterstitialListener?.onInterstitialAdHidden(extraInfo)
        } else {
            maxInterstitialListener?.onInterstitialAdHidden()
        }

        admobInterstitialAdCallback?.onAdClosed()
    }

    /**
     * The click is reported to AdMob whether or not a Bundle was given, and only after a
     * successful load.
     */
    fun onInterstitialAdClicked(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Interstitial: onInterstitialAdClicked with bundle")
        if (extraInfo != null) {
            maxInterstitialListener?.onInterstitialAdClicked(extraInfo)
        } else {
            maxInterstitialListener?.onInterstitialAdClicked()
        }
        admobInterstitialAdCallback?.reportAdClicked()
    }
}
