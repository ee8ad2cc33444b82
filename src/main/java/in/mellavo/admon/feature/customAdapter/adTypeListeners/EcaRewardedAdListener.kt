/*
 * Forwards rewarded-ad events from one ad source to either an AppLovin MAX adapter listener or
 * Google AdMob mediation callbacks, whichever getRewardedAdListener overload was called last. Each
 * overload stores the target for its own mediation path and clears the other path's fields, and
 * every event method uses safe calls on both sides, so events go only to the side that is set. On
 * the AdMob side, the per-ad MediationRewardedAdCallback is obtained only when a load succeeds, by
 * handing the stored ad to the load callback's onSuccess. Display, click, reward and close events
 * reach AdMob only after that step. All state lives in this single shared object, so a later
 * getRewardedAdListener call redirects events for any ad already in progress.
 */
package `in`.mellavo.admon.feature.customAdapter.adTypeListeners

import android.os.Bundle

import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardItem

import `in`.mellavo.admon.util.Logger

/**
 * A singleton with the same simple name as the interface it implements, which is why that
 * interface is written with its full package name.
 */
object EcaRewardedAdListener : `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener {
    /**
     * Only this field is marked volatile; the three AdMob fields below are plain vars.
     */
    @Volatile
    private var maxRewardedAdapterListener: MaxRewardedAdapterListener? = null

    /**
     * Set by the AdMob overload and used once, on load success or load failure.
     */
    private var admobLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>? = null
    private var admobMediationRewardedAd: MediationRewardedAd? = null
    /**
     * Filled only by a successful load; the AdMob overload of getRewardedAdListener does not reset
     * it.
     */
    private var admobRewardedAdCallback: MediationRewardedAdCallback? = null

    @JvmStatic
    fun getRewardedAdListener(
        listener: MaxRewardedAdapterListener?
    ): EcaRewardedAdListener {
        Logger.d("customAdapter: ", "ECA: Rewarded: getRewardedAdListener for Max mediation")
        maxRewardedAdapterListener = listener
        // Clearing the AdMob fields keeps leftover AdMob state from a previous ad from also
        // receiving events routed to MAX.
        admobLoadCallback = null
        admobRewardedAdCallback = null
        admobMediationRewardedAd = null
        return this
    }

    @JvmStatic
    fun getRewardedAdListener(
        mediationRewardedAd: MediationRewardedAd?,
        loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ): EcaRewardedAdListener {
        Logger.d("customAdapter: ", "ECA: Rewarded: getRewardedAdListener for AdMob mediation")
        admobMediationRewardedAd = mediationRewardedAd
        admobLoadCallback = loadCallback
        // Dropping the MAX listener means MAX receives nothing while the AdMob path is active.
        maxRewardedAdapterListener = null
        return this
    }

    override fun onRewardedAdClicked() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdClicked")
        maxRewardedAdapterListener?.onRewardedAdClicked()
        admobRewardedAdCallback?.reportAdClicked()
    }

    override fun onRewardedAdDisplayFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayFailed with errorCode: $errorCode")
        // The raw integer code is wrapped as a MaxAdapterError, and the same code goes into the
        // AdMob AdError with the domain "ADMON".
        maxRewardedAdapterListener?.onRewardedAdDisplayFailed(MaxAdapterError(errorCode))
        admobRewardedAdCallback?.onAdFailedToShow(
            AdError(
                errorCode,
                "Failed to show rewarded ad",
                "ADMON"
            )
        )
    }

    override fun onRewardedAdDisplayed(extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayed")
        // A null or empty map uses the no-argument MAX callback. Otherwise each entry is copied as
        // a string into a Bundle: for example, a map with two entries yields a Bundle holding
        // those two keys.
        if (extraInfo.isNullOrEmpty()) {
            maxRewardedAdapterListener?.onRewardedAdDisplayed()
        } else {
            val extraInfoBundle = Bundle()
            extraInfo.forEach { (key, value) ->
                extraInfoBundle.putString(key, value)
            }
            maxRewardedAdapterListener?.onRewardedAdDisplayed(extraInfoBundle)
        }
        // AdMob is told about the impression, the open and the video start together at display
        // time, in this order.
        admobRewardedAdCallback?.reportAdImpression()
        admobRewardedAdCallback?.onAdOpened()
        admobRewardedAdCallback?.onVideoStart()
    }

    override fun onRewardedAdHidden() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdHidden")
        maxRewardedAdapterListener?.onRewardedAdHidden()
        // AdMob gets onVideoComplete here as well as in onRewardedAdVideoCompleted, so a completed
        // video can report it twice before onAdClosed.
        admobRewardedAdCallback?.onVideoComplete()
        admobRewardedAdCallback?.onAdClosed()
    }

    override fun onRewardedAdLoaded(extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoaded")
        if (extraInfo.isNullOrEmpty()) {
            maxRewardedAdapterListener?.onRewardedAdLoaded()
        } else {
            val extraInfoBundle = Bundle()
            extraInfo.forEach { (key, value) ->
                extraInfoBundle.putString(key, value)
            }
            maxRewardedAdapterListener?.onRewardedAdLoaded(extraInfoBundle)
        }
        // Both the stored ad and the load callback must be present. The callback returned by
        // onSuccess becomes the target for every later AdMob event of this ad.
        admobMediationRewardedAd?.let { ad ->
            admobLoadCallback?.let { callback ->
                admobRewardedAdCallback = callback.onSuccess(ad)
            }
        }
    }

    override fun onRewardedAdLoadFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoadFailed with errorCode: $errorCode")
        maxRewardedAdapterListener?.onRewardedAdLoadFailed(MaxAdapterError(errorCode))
        // Load failures go to the AdMob load callback; admobRewardedAdCallback is left unchanged.
        admobLoadCallback?.onFailure(
            AdError(
                errorCode,
                "Failed to load rewarded ad",
                "ADMON"
            )
        )
    }

    override fun onRewardedAdVideoCompleted() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdVideoCompleted")
        admobRewardedAdCallback?.onVideoComplete()
    }

    override fun onRewardedAdVideoStarted() {
        // Intentionally does nothing beyond logging, so AdMob does not receive a second video
        // start.
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdVideoStarted")
        // AdMob's onVideoStart is reported from onRewardedAdDisplayed.
    }

    override fun onUserRewarded(amount: Int?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onUserRewarded with amount: $amount")
        // The amount argument is not used here; MAX receives a reward whose amount is always 0.
        val maxReward = object : MaxReward {
            override fun getLabel(): String = ""

            override fun getAmount(): Int = 0
        }
        maxRewardedAdapterListener?.onUserRewarded(maxReward)
        // AdMob receives the library's default reward item instead of the reported amount.
        admobRewardedAdCallback?.onUserEarnedReward(RewardItem.DEFAULT_REWARD)
    }

    /**
     * This and the other Bundle-taking overloads below are not part of the implemented interface.
     * A null Bundle falls back to the MAX callback without extras, and the AdMob calls match the
     * interface versions.
     */
    fun onRewardedAdClicked(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdClicked with bundle")
        if (extraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdClicked(extraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdClicked()
        }
        admobRewardedAdCallback?.reportAdClicked()
    }

    /**
     * Same AdMob error as the interface version; only the MAX call gains the optional extras.
     */
    fun onRewardedAdDisplayFailed(errorCode: Int, extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayFailed with errorCode: $errorCode and bundle")
        if (extraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdDisplayFailed(MaxAdapterError(errorCode), extraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdDisplayFailed(MaxAdapterError(errorCode))
        }
        admobRewardedAdCallback?.onAdFailedToShow(
            AdError(
                errorCode,
                "Failed to show rewarded ad",
                "ADMON"
            )
        )
    }

    /**
     * The no-argument form behaves like the interface version when it is given an empty map.
     */
    fun onRewardedAdDisplayed() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayed")
        maxRewardedAdapterListener?.onRewardedAdDisplayed()
        admobRewardedAdCallback?.reportAdImpression()
        admobRewardedAdCallback?.onAdOpened()
        admobRewardedAdCallback?.onVideoStart()
    }

    fun onRewardedAdDisplayed(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayed with bundle")
        if (extraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdDisplayed(extraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdDisplayed()
        }
        admobRewardedAdCallback?.reportAdImpression()
        admobRewardedAdCallback?.onAdOpened()
        admobRewardedAdCallback?.onVideoStart()
    }

    fun onRewardedAdHidden(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdHidden with bundle")
        if (extraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdHidden(extraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdHidden()
        }
        admobRewardedAdCallback?.onVideoComplete()
        admobRewardedAdCallback?.onAdClosed()
    }

    /**
     * Unlike the interface version, this one passes the given amount through to MAX, for example 5
     * becomes a reward with getAmount() returning 5. AdMob still gets the default reward.
     */
    fun onUserRewarded(amount: Int, extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onUserRewarded with amount: $amount and bundle")
        val maxReward = object : MaxReward {
            override fun getLabel(): String = ""

            override fun getAmount(): Int = amount
        }
        if (extraInfo != null) {
            maxRewardedAdapterListener?.onUserRewarded(maxReward, extraInfo)
        } else {
            maxRewardedAdapterListener?.onUserRewarded(maxReward)
        }
        admobRewardedAdCallback?.onUserEarnedReward(RewardItem.DEFAULT_REWARD)
    }

    /**
     * Calling any onRewardedAdLoaded variant again on the AdMob path calls onSuccess again and
     * replaces the stored callback.
     */
    fun onRewardedAdLoaded() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoaded")
        maxRewardedAdapterListener?.onRewardedAdLoaded()
        admobMediationRewardedAd?.let { ad ->
            admobLoadCallback?.let { callback ->
                admobRewardedAdCallback = callback.onSuccess(ad)
            }
        }
    }

    /**
     * Same AdMob success handling as the other load variants; a null Bundle uses the MAX callback
     * without extras.
     */
    fun onRewardedAdLoaded(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoaded with bundle")
        if (extraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdLoaded(extraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdLoaded()
        }
        admobMediationRewardedAd?.let { ad ->
            admobLoadCallback?.let { callback ->
                admobRewardedAdCallback = callback.onSuccess(ad)
            }
        }
    }
}
