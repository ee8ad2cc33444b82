/*
 * Adapts the Chartboost SDK to the mediation layer for banner, interstitial and rewarded ads,
 * passing SDK events on to the shared PSCustomAdapter listeners. Each load method checks its
 * listener, the SDK start state, the placement id and a current activity, then pushes consent and
 * builds the ad with an inner callback class. It records the request time and calls cache(); the
 * result comes back later through that class's onAdLoaded. The companion's initialize must have
 * started the SDK before any load or show can succeed. A destroy method nulls the ad and its
 * listener, after which that format's loads return false and its callbacks are dropped.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * One instance serves one waterfall request, identified by the constructor id. It holds at most
 * one ad per format, and any later load of that format replaces the ad object.
 */
@Suppress("DEPRECATION", "SameParameterValue")
class ChartboostAdsManager(private val currentWFRid: Int) : NetworkInterface {
	/**
	 * Copy of the constructor id, passed unchanged into every load success and failure callback.
	 */
	private val requestId = currentWFRid

	/**
	 * Starts as the shared listener instance and is set to null only by the matching destroy
	 * method. The field is volatile because destroyBanner clears it from a posted runnable.
	 */
	@Volatile
	private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

	@Volatile
	private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()

	@Volatile
	private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

	// Chartboost Ad objects
	private var bannerAd: Banner? = null
	/**
	 * Replaced on each loadInterstitialAd call; show and destroy act on whichever ad was created
	 * last.
	 */
	private var interstitialAd: Interstitial? = null
	private var rewardedAd: Rewarded? = null

	// time related variables
	private var loadRequestTime: Long = 0
	/**
	 * Stamped in onAdLoaded on success and exposed only through getLoadSuccessTime; the callbacks
	 * themselves report loadRequestTime.
	 */
	private var loadSuccessTime: Long = 0

	// Miscellaneous / other variables
	private var notShowCount: Int = 0
	/**
	 * Set by onRewardEarned and read on dismiss, which resets it to false.
	 */
	private var hasGrantedReward = false
	/**
	 * Holds the creative_id from the last impression with a non-empty ad id, across all three
	 * formats. It stays null until the first such impression.
	 */
	private var extraInfo: Bundle? = null

	override fun getNotShowCount(): Int {
		return notShowCount
	}

	override fun incrementNotShownCount() {
		notShowCount++
	}

	override fun setLoadRequestTime() {
		loadRequestTime = MediationUtil.getCurrentTimestamp()
	}

	override fun getLoadRequestTime(): Long {
		return loadRequestTime
	}

	override fun setLoadSuccessTime() {
		loadSuccessTime = MediationUtil.getCurrentTimestamp()
	}

	override fun getLoadSuccessTime(): Long {
		return loadSuccessTime
	}

	/**
	 * Turns the bundle into a map and drops keys whose value is not a string. It returns an empty
	 * map before any impression has stored an id.
	 */
	override fun getExtraInfo(): Map<String, String> {
		extraInfo?.let { extra ->
			return extra.keySet().mapNotNull { key ->
				extra.getString(key)?.let { key to it }
			}.toMap()
		} ?: run {
			return emptyMap()
		}
	}

	/**
	 * Maps a Chartboost cache error to a mediation-style label followed by the raw code and the
	 * error text. For example, NO_AD_FOUND gives a string that starts with "NO_FILL (" and then
	 * holds the numeric code and the error.
	 */
	private fun toMaxError(chartboostError: CacheError): String {
		val maxErrorCode: String
		// INTERNET_UNAVAILABLE and NETWORK_FAILURE both map to NO_CONNECTION, and any code not
		// listed falls through to UNSPECIFIED.
		when (chartboostError.code) {
			CacheError.Code.INTERNET_UNAVAILABLE -> maxErrorCode = "NO_CONNECTION"
			CacheError.Code.NO_AD_FOUND -> maxErrorCode = "NO_FILL"
			CacheError.Code.SESSION_NOT_STARTED -> maxErrorCode = "NOT_INITIALIZED"
			CacheError.Code.NETWORK_FAILURE -> maxErrorCode = "NO_CONNECTION"
			CacheError.Code.SERVER_ERROR -> maxErrorCode = "SERVER_ERROR"
			CacheError.Code.INTERNAL -> maxErrorCode = "INTERNAL_ERROR"
			else -> maxErrorCode = "UNSPECIFIED"
		}

		return maxErrorCode + " (" + chartboostError.code.errorCode + ": " + chartboostError + ")"
	}

	// Load Ad View Ads / Banner Ads
	override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
		// When any guard fails the method returns false without creating an ad, so no load
		// callback will follow for this call.
		if (bannerAdListener == null) return false
		if (!Chartboost.isSdkStarted()) return false
		if (placementInfo.placementId.isEmpty()) return false
		val activity = AdmonMediationSettings.instance.activity ?: return false

		// to print logs
		Logger.d("customAdapter: ",
			"mediation log: max: customAdapter: external banner: Chartboost: loading banner ad for placement: ${placementInfo.placementId}")

		// Consent is pushed again before every ad is created, so changes to consent or do-not-sell
		// take effect on the next load.
		updateUserPrivacySettings(activity)
		// Tablets get the larger leaderboard size and phones get the standard banner.
		val bannerSize: Banner.BannerSize = if (AndroidDeviceUtil.isTablet()) {
			Banner.BannerSize.LEADERBOARD
		} else {
			Banner.BannerSize.STANDARD
		}

		//create and assign a banner ad
		bannerAd = Banner(activity, placementInfo.placementId, bannerSize, BannerAdListener(), MEDIATION_PROVIDER)

		// set the load request time
		setLoadRequestTime()

		//load the ad
		bannerAd?.cache()

		// True only means the cache request was sent; success or failure arrives later in
		// BannerAdListener.onAdLoaded.
		return true
	}

	// banner ad callbacks
	private inner class BannerAdListener: BannerCallback {
		/**
		 * A blank ad id leaves the previous extraInfo in place, so an earlier creative id can
		 * still be reported after this impression.
		 */
		override fun onImpressionRecorded(event: ImpressionEvent) {
			if (!TextUtils.isEmpty(event.adID)) {
				extraInfo = Bundle(1).apply {
					putString("creative_id", event.adID)
				}
			}

			bannerAdListener?.onAdViewAdDisplayed()
		}

		/**
		 * Only failures are reported here, because a successful display is signalled from
		 * onImpressionRecorded.
		 */
		override fun onAdShown(event: ShowEvent, error: ShowError?) {
			error?.let {
				bannerAdListener?.onAdViewAdDisplayFailed(it.code.errorCode)
			}
		}

		/**
		 * Clicks that come with an error are ignored and never reach the listener.
		 */
		override fun onAdClicked(event: ClickEvent, error: ClickError?) {
			if (error == null) {
				bannerAdListener?.onAdViewAdClicked()
			}
		}

		override fun onAdRequestedToShow(event: ShowEvent) { }

		/**
		 * Failure reports the placement location, requestId, the stamped request time and the
		 * mapped error string. Any exception in either path is logged and not rethrown into the
		 * SDK.
		 */
		override fun onAdLoaded(event: CacheEvent, cacheError: CacheError?) {
			try {
				if (cacheError != null) {
					bannerAdListener?.onAdViewAdLoadFailed(event.ad.location, requestId,
						loadRequestTime, toMaxError(cacheError))
					return
				}

				// set ad load success time
				setLoadSuccessTime()
				// The success callback also receives loadRequestTime, not the success time that
				// was just set.
				bannerAdListener?.onAdViewAdLoaded(event.ad.location, requestId, loadRequestTime)
			} catch (e: Exception) {
				AdmonMediation.instance.admonConfig.logException(e)
			}
		}
	}

	// Load Interstitial Ads
	override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
		// Interstitials check the activity before the placement id, unlike banner and rewarded,
		// but every failed guard still returns false. The activity is used only for consent, since
		// the Interstitial constructor does not take it.
		if (interstitialAdListener == null) return false
		if (!Chartboost.isSdkStarted()) return false
		val activity = AdmonMediationSettings.instance.activity ?: return false
		if (placementInfo.placementId.isEmpty()) return false

		// to print logs
		Logger.d("customAdapter: ",
			"mediation log: max: customAdapter: external: interstitial: Chartboost: loading interstitial ad for placement: ${placementInfo.placementId}")

		updateUserPrivacySettings(activity)
		interstitialAd = Interstitial(placementInfo.placementId, InterstitialAdListener(), MEDIATION_PROVIDER)

		// set the load request time
		setLoadRequestTime()

		// load the ad
		interstitialAd?.cache()

		return true
	}

	// interstitial ad callbacks
	private inner class InterstitialAdListener: InterstitialCallback {
		override fun onImpressionRecorded(event: ImpressionEvent) {
			if (!TextUtils.isEmpty(event.adID)) {
				extraInfo = Bundle(1).apply {
					putString("creative_id", event.adID)
				}
			}

			// Values that are not strings become empty strings here, whereas getExtraInfo drops
			// them. The map is null when no impression has ever stored an id.
			val map: Map<String, String>? = extraInfo?.let { bundle ->
				bundle.keySet().associateWith { key ->
					bundle.getString(key) ?: ""
				}
			}
			interstitialAdListener?.onInterstitialAdDisplayed(map)
		}

		/**
		 * The same pattern as the banner: only a show error is forwarded, as its numeric code.
		 */
		override fun onAdShown(event: ShowEvent, error: ShowError?) {
			error?.let {
				interstitialAdListener?.onInterstitialAdDisplayFailed(it.code.errorCode)
			}
		}

		override fun onAdRequestedToShow(event: ShowEvent) {}

		override fun onAdClicked(event: ClickEvent, error: ClickError?) {
			if (error == null) {
				interstitialAdListener?.onInterstitialAdClicked()
			}
		}

		override fun onAdLoaded(event: CacheEvent, cacheError: CacheError?) {
			try {
				if (cacheError != null) {
					interstitialAdListener?.onInterstitialAdLoadFailed(event.ad.location, requestId,
						loadRequestTime, toMaxError(cacheError))
					return
				}

				// set ad load success time
				setLoadSuccessTime()
				interstitialAdListener?.onInterstitialAdLoaded(event.ad.location, requestId, loadRequestTime)
			} catch (e: Exception) {
				AdmonMediation.instance.admonConfig.logException(e)
			}
		}

		/**
		 * Copies the volatile field once so that a concurrent destroy cannot null it between the
		 * check and the call.
		 */
		override fun onAdDismiss(event: DismissEvent) {
			val interstitialAdListener = interstitialAdListener ?: return
			interstitialAdListener.onInterstitialAdHidden()
		}
	}


	// Load Rewarded Ads
	override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
		if (rewardedAdListener == null) return false
		if (!Chartboost.isSdkStarted()) return false
		if (placementInfo.placementId.isEmpty()) return false
		val activity = AdmonMediationSettings.instance.activity ?: return false

		// to print logs
		Logger.d("customAdapter: ",
			"mediation log: max: customAdapter: external rewarded: Chartboost: loading rewarded ad for placement: ${placementInfo.placementId}")

		updateUserPrivacySettings(activity)
		rewardedAd = Rewarded(placementInfo.placementId, RewardedAdListener(), MEDIATION_PROVIDER)

		// set load request time
		setLoadRequestTime()

		// load the ad
		rewardedAd?.cache()

		return true
	}

	// rewarded ad callbacks
	private inner class RewardedAdListener: RewardedCallback {
		override fun onImpressionRecorded(event: ImpressionEvent) {
			if (!TextUtils.isEmpty(event.adID)) {
				extraInfo = Bundle(1).apply {
					putString("creative_id", event.adID)
				}
			}

			val map: Map<String, String>? = extraInfo?.let { bundle ->
				bundle.keySet().associateWith { key ->
					bundle.getString(key) ?: ""
				}
			}

			rewardedAdListener?.onRewardedAdDisplayed(map)
		}

		/**
		 * Earning the reward only sets the flag; the listener is told about it on dismiss.
		 */
		override fun onRewardEarned(event: RewardEvent) {
			hasGrantedReward = true
		}

		override fun onAdShown(event: ShowEvent, error: ShowError?) {
			error?.let {
				rewardedAdListener?.onRewardedAdDisplayFailed(it.code.errorCode)
			}
		}

		override fun onAdRequestedToShow(event: ShowEvent) {}

		override fun onAdClicked(event: ClickEvent, error: ClickError?) {
			if (error == null) {
				rewardedAdListener?.onRewardedAdClicked()
			}
		}

		override fun onAdLoaded(event: CacheEvent, cacheError: CacheError?) {
			try {
				if (cacheError != null) {
					rewardedAdListener?.onRewardedAdLoadFailed(event.ad.location, requestId,
						loadRequestTime, toMaxError(cacheError))
					return
				}

				// set ad load success time
				setLoadSuccessTime()
				rewardedAdListener?.onRewardedAdLoaded(event.ad.location, requestId, loadRequestTime)
			} catch (e: Exception) {
				AdmonMediation.instance.admonConfig.logException(e)
			}
		}

		/**
		 * The reward is reported before onRewardedAdHidden, and clearing the flag stops a later
		 * dismiss without a new reward from granting a second one. Hidden is reported whether or
		 * not a reward was earned.
		 */
		override fun onAdDismiss(event: DismissEvent) {
			if (hasGrantedReward) {
				hasGrantedReward = false
				rewardedAdListener?.onUserRewarded()
			}

			rewardedAdListener?.onRewardedAdHidden()
		}
	}

	// Destroy banners
	override fun destroyBanner() {
		// Because the release is posted, bannerAd and bannerAdListener can still be non-null for a
		// short time after this method returns.
		try {
			// With no activity the release is posted to the main looper instead.
			val activity = AdmonMediationSettings.instance.activity
			val release = Runnable {
				bannerAd?.detach()
				bannerAd?.clearCache()
				bannerAd = null
				bannerAdListener = null
			}
			if (activity != null) activity.runOnUiThread(release) else Handler(Looper.getMainLooper()).post(release)
		} catch (e: Exception) {
			AdmonMediation.instance.admonConfig.logException(e)
		}
	}

	//destroy interstitial ads
	override fun destroyInterstitial() {
		try {
			// Unlike destroyBanner, this runs at once on the calling thread.
			interstitialAd?.clearCache()
			interstitialAd = null
			interstitialAdListener = null
		} catch (e: Exception) {
			AdmonMediation.instance.admonConfig.logException(e)
		}
	}

	// destroy rewarded ads
	override fun destroyRewarded() {
		try {
			rewardedAd?.clearCache()
			rewardedAd = null
			rewardedAdListener = null
		} catch (e: Exception) {
			AdmonMediation.instance.admonConfig.logException(e)
		}
	}

	// show interstitial ads
	override fun showInterstitialAd(placementId: String) {
		// in case the listener is null, don't proceed and call the callbacks
		val interstitialAdListener = interstitialAdListener ?: return

		// If the Chartboost sdk has not yet been started
		if (!Chartboost.isSdkStarted()) {
			// call the relevant callback method
			interstitialAdListener.onInterstitialAdDisplayFailed(-5603)
			// The same failure code is used when the SDK has not started and, below, when the ad
			// is not cached.
			return
		}

		// Call the relevant callback method if the Activity is null
		val activity = AdmonMediationSettings.instance.activity
		if (activity == null) {
			// A missing activity gets its own failure code and skips the cache check.
			interstitialAdListener.onInterstitialAdDisplayFailed(-5001)
			return
		}

		// If the ad is cached, show the Ad or else call the relevant callback method
		if (interstitialAd?.isCached() == true) {
			interstitialAd?.show()
		} else {
			interstitialAdListener.onInterstitialAdDisplayFailed(-5603)
		}
	}

	// Show rewarded Ads
	override fun showRewardedAd(placementId: String) {
		// in case the listener is null, don't proceed and call the callbacks
		val rewardedAdListener = rewardedAdListener ?: return

		// If the Chartboost sdk has not yet been started
		if (!Chartboost.isSdkStarted()) {
			// call the relevant callback method
			rewardedAdListener.onRewardedAdDisplayFailed(-5603)
			return
		}

		// Call the relevant callback method if the Activity is null
		val activity = AdmonMediationSettings.instance.activity
		if (activity == null) {
			rewardedAdListener.onRewardedAdDisplayFailed(-5001)
			return
		}

		// If the ad is cached, show the Ad or else call the relevant callback method
		if (rewardedAd?.isCached() == true) {
			rewardedAd?.show()
		} else {
			rewardedAdListener.onRewardedAdDisplayFailed(-5603)
		}
	}

	// send show call
	// To be called only after the ad is loaded
	override fun sendBannerShowCall() {
		// This does nothing when the banner was never created or has already been released.
		if (bannerAd != null) {
			bannerAd?.show()
		}
	}

	// returns the banner view from the  custom adapter network
	// This will be added on the screen by the mediation SDK
	override fun getBannerView(): Any? {
		// Returns the Chartboost Banner itself, typed as Any, or null once destroy has released
		// it.
		return bannerAd
	}

	companion object {
		/**
		 * The same provider descriptor is passed to every ad constructor in this class.
		 */
		private val MEDIATION_PROVIDER = Mediation("mellavoCustomMediation", "1.0.0", "1.0.0")

		/**
		 * Consent true maps to GDPR BEHAVIORAL and false to NON_BEHAVIORAL. A true do-not-sell
		 * status maps to CCPA OPT_OUT_SALE and false to OPT_IN_SALE.
		 */
		private fun updateUserPrivacySettings(activity: Activity) {
			// update the GDPR settings
			val userConsentStatus = CustomAdapterController.instance.getUserConsentStatus()
			val gdpr = if (userConsentStatus) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL
			Chartboost.addDataUseConsent(activity, GDPR(gdpr))

			// update the CCPA settings
			val doNotSellStatus = CustomAdapterController.instance.doNotSellStatus
			val ccpa = if (doNotSellStatus) CCPA.CCPA_CONSENT.OPT_OUT_SALE else CCPA.CCPA_CONSENT.OPT_IN_SALE
			Chartboost.addDataUseConsent(activity, CCPA(ccpa))
		}

		// initialize Chartboost
		fun initialize() {
			// Runs at most one start attempt per call and returns quietly if there is no activity,
			// the SDK has already started, or no app id is configured.
			try {
				val context = AdmonMediationSettings.instance.activity ?: return

				// if it has already been initialized, return from this method
				if (Chartboost.isSdkStarted()) return

				// split the configured value into app id and app signature
				val appIdConfig = CustomAdapterController.instance.customAdapterAppIdConfig ?: return
				val appIdConfigStr = appIdConfig.chartboostAppId ?: return
				// The value must hold exactly one colon. For example, "abc:def" gives app id "abc"
				// and signature "def". Both "abc" and "a:b:c" return with no tracking, and only
				// empty halves such as ":def" are tracked as no_app_id.
				val separatedIds = appIdConfigStr.split(":")

				if (separatedIds.size != 2) return
				val appId = separatedIds[0]
				val appSignature = separatedIds[1]
				if (appId.isEmpty() || appSignature.isEmpty()) {
					TrackingManager.instance.track("ad_tracking_dev", "ps_custom_adapter",
						"chartboost", "no_app_id", "", "", "")
					return
				}

				// update the GDPR and CCPA settings before initializing
				updateUserPrivacySettings(context)
				// Consent is applied just before this start call. The result is only logged and
				// tracked as success or fail, and a failed start is not retried here.
				Chartboost.startWithAppId(context, appId, appSignature) { startError ->
					if (startError != null) {
						Logger.d("customAdapter: ",
							"mediation log: max: customAdapter: external: Chartboost: init fail: $startError")
						ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "chartboost",
							"fail", "", "")
					} else {
						Logger.d("customAdapter: ",
							"mediation log: max: customAdapter: external: Chartboost: init success")
						ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback",
							"chartboost", "success", "", "")
					}
				}
			} catch (e: Exception) {
				AdmonMediation.instance.admonConfig.logException(e)
			}
		}
	}
}
