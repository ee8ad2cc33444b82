/*
 * Routes banner ad events from a network adapter to whichever mediation host asked for the ad: an
 * AppLovin MAX view listener or Google AdMob load and banner callbacks. One shared object holds
 * the current target, and each getBannerAdListener overload binds one host and clears the other's
 * listener, so events go to the most recent request. On the AdMob path a successful load hands the
 * View to the PaidEventCallback, and later lifecycle events reach AdMob only after
 * setAdmobBannerAdCallback supplies a MediationBannerAdCallback. Each event method logs, then
 * forwards through null-safe calls, so an unbound host is skipped without error.
 */
package `in`.mellavo.admon.feature.customAdapter.adTypeListeners

import android.os.Bundle
import android.view.View
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import `in`.mellavo.admon.util.Logger

/**
 * Receives the loaded banner View; it is invoked only from onAdViewAdLoaded, and only when the
 * loaded object is a View.
 */
typealias PaidEventCallback = (View) -> Unit

object EcaBannerAdListener : `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener {

    /**
     * Volatile makes a write to this field visible to other threads at once.
     */
    @Volatile private var maxAdViewListener: MaxAdViewAdapterListener? = null
    private var admobLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>? = null
    private var admobBannerCallback: PaidEventCallback? = null
    /**
     * Set only through setAdmobBannerAdCallback, and cleared only by the MAX overload of
     * getBannerAdListener.
     */
    private var admobBannerAdCallback: MediationBannerAdCallback? = null

    @JvmStatic
    fun getBannerAdListener(maxAdViewListener: MaxAdViewAdapterListener?): EcaBannerAdListener {
        Logger.d("customAdapter: ", "ECA: Banner: getBannerAdListener for Max mediation")
        this.maxAdViewListener = maxAdViewListener
        // Clearing the AdMob fields stops an earlier AdMob request from receiving events meant for
        // this MAX request.
        this.admobLoadCallback = null
        this.admobBannerAdCallback = null
        this.admobBannerCallback = null
        return this
    }

    override fun onAdViewAdClicked() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdClicked")
        // One click becomes three AdMob calls in a fixed order: report the click, open, then leave
        // the application.
        maxAdViewListener?.onAdViewAdClicked(); admobBannerAdCallback?.reportAdClicked(); admobBannerAdCallback?.onAdOpened(); admobBannerAdCallback?.onAdLeftApplication()
    }

    fun onAdViewAdCollapsed() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdCollapsed")
        maxAdViewListener?.onAdViewAdCollapsed(); admobBannerAdCallback?.onAdClosed()
    }

    override fun onAdViewAdDisplayFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayFailed with errorCode: $errorCode")
        // Only MAX hears of display failures; no AdMob callback is called here.
        maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode))
    }

    override fun onAdViewAdDisplayed() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayed")
        maxAdViewListener?.onAdViewAdDisplayed(); admobBannerAdCallback?.reportAdImpression()
    }

    fun onAdViewAdExpanded() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdExpanded")
        maxAdViewListener?.onAdViewAdExpanded(); admobBannerAdCallback?.onAdOpened()
    }

    override fun onAdViewAdHidden() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdHidden")
        maxAdViewListener?.onAdViewAdHidden(); admobBannerAdCallback?.onAdClosed()
    }

    fun onAdViewAdDisplayFailed(errorCode: Int, bundle: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayFailed with errorCode: $errorCode and bundle")
        // The Bundle overload is used only when a bundle is present; otherwise the plain MAX call
        // is made.
        if (bundle != null) maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode), bundle)
        else maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode))
    }

    fun onAdViewAdCollapsed(bundle: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdCollapsed with bundle")
        if (bundle != null) maxAdViewListener?.onAdViewAdCollapsed(bundle)
        else maxAdViewListener?.onAdViewAdCollapsed()
        // AdMob has no collapse event, so a collapse is reported to AdMob as a close.
        admobBannerAdCallback?.onAdClosed()
    }

    fun onAdViewAdDisplayed(bundle: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayed with bundle")
        if (bundle != null) maxAdViewListener?.onAdViewAdDisplayed(bundle)
        else maxAdViewListener?.onAdViewAdDisplayed()
        admobBannerAdCallback?.reportAdImpression()
    }

    fun onAdViewAdExpanded(bundle: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdExpanded with bundle")
        if (bundle != null) maxAdViewListener?.onAdViewAdExpanded(bundle)
        else maxAdViewListener?.onAdViewAdExpanded()
        admobBannerAdCallback?.onAdOpened()
    }

    fun onAdViewAdHidden(bundle: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdHidden with bundle")
        if (bundle != null) maxAdViewListener?.onAdViewAdHidden(bundle)
        else maxAdViewListener?.onAdViewAdHidden()
        admobBannerAdCallback?.onAdClosed()
    }

    fun onAdViewAdClicked(bundle: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdClicked with bundle")
        if (bundle != null) maxAdViewListener?.onAdViewAdClicked(bundle)
        else maxAdViewListener?.onAdViewAdClicked()
        admobBannerAdCallback?.reportAdClicked(); admobBannerAdCallback?.onAdOpened(); admobBannerAdCallback?.onAdLeftApplication()
    }

    @JvmStatic
    fun getBannerAdListener(
        loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
        admobCallback: PaidEventCallback
    ) : EcaBannerAdListener {
        Logger.d("customAdapter: ", "ECA: Banner: getBannerAdListener for AdMob mediation")
        // Binding both callbacks here also sets the target for later load results; the banner
        // callback comes later through setAdmobBannerAdCallback.
        this.admobLoadCallback = loadCallback
        this.admobBannerCallback = admobCallback
        // This clears only the MAX listener, so an admobBannerAdCallback left from an earlier
        // AdMob request stays set until it is replaced.
        this.maxAdViewListener = null
        return this
    }

    override fun onAdViewAdLoadFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdLoadFailed with errorCode: $errorCode")
        maxAdViewListener?.onAdViewAdLoadFailed(MaxAdapterError(errorCode))
        // Each overload of getBannerAdListener clears the other host's listener, so after either
        // has been called at most one of these two calls takes effect.
        admobLoadCallback?.onFailure(AdError(errorCode, "Failed to load banner ad", "ADMON"))
    }

    override fun onAdViewAdLoaded(adView: Any?, extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdLoaded")
        // The is check already rejects null, so any non-View object, or none, takes the failure
        // branch.
        if (adView != null && adView is View) {
            // Each map entry is copied into the Bundle as a string; for example, {"k" to "v"}
            // yields a Bundle with k set to v. A null or empty map uses the overload without a
            // Bundle.
            if (!extraInfo.isNullOrEmpty()) {
                val bundle = Bundle()
                for ((key, value) in extraInfo) bundle.putString(key, value)
                maxAdViewListener?.onAdViewAdLoaded(adView, bundle)
            } else maxAdViewListener?.onAdViewAdLoaded(adView)
            // AdMob learns of the success through this callback, not through admobLoadCallback.
            admobBannerCallback?.invoke(adView)
        } else {
            // The loaded ad is not a View, so it cannot be shown as a banner
            maxAdViewListener?.onAdViewAdLoadFailed(MaxAdapterError(-5001))
            // The same code goes to both hosts, so the failure is reported the same way whichever
            // host is bound.
            admobLoadCallback?.onFailure(AdError(-5001, "Invalid view", "ADMON"))
        }
    }

    /**
     * Until a non-null callback is set here, AdMob gets no impression, click, open or close
     * events.
     */
    fun setAdmobBannerAdCallback(admobBannerAdCallback: MediationBannerAdCallback?) {
        this.admobBannerAdCallback = admobBannerAdCallback
    }
}
