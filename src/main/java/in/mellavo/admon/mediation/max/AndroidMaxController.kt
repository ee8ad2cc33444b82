/*
 * Connects the AppLovin MAX SDK to the Admon mediation layer: it initializes the SDK, sets the
 * privacy flags and user identifier, and implements the MAX ad, ad view, rewarded, revenue, review
 * and request listener interfaces. Each SDK callback is turned into a MaxAdInfo or MaxErrorInfo by
 * createMaxAdInto or createMaxErrorInfo. The result is forwarded to the maxController reached
 * through AdmonMediation.instance.mediation.singleMediationDecisionMaker. Both converters flatten
 * the waterfall's network responses into one string. The companion object is itself an instance,
 * so the class name can serve as a shared listener. initialize needs the settings activity to be
 * set before it is called.
 */
package `in`.mellavo.admon.mediation.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRequestListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkSettings

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.Locale

open class AndroidMaxController : MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {
    /**
     * Read once when the instance is built and used as the SDK key for both initialization
     * builders.
     */
    private val maxKey: String = GameSpecificUtil.maxAppKey()

    /**
     * Placement comes from the MAX ad, or else from the name of the configured ad unit with this
     * id, or else "". A trailing "_FL" marks a floor unit: "level_end_FL" becomes placement
     * "level_end" with isFloor true.
     */
    fun createMaxAdInto(maxAd: MaxAd): MaxAdInfo {
        var placement = maxAd.placement
        if (placement.isNullOrEmpty()) {
            val admonMediation = AdmonMediation.instance
            val admonMediationSettings = admonMediation.mediation
            val adUnitStr = maxAd.adUnitId
            val unit = admonMediationSettings.getAdUnitForAdUnitId(adUnitStr)
            placement = unit?.name ?: ""
        }
        var isFloor = false
        if (placement.endsWith("_FL")) {
            placement = placement.removeSuffix("_FL")
            isFloor = true
        }

        var waterfallName: String = ""
        var waterfallTestName: String = ""
        var networkResponses: String = ""
        var waterfallLatencyMillis: Long = -1
        var loadLatencyMillis: Long = -1
        // Any exception while reading the waterfall is logged, and the fields keep what they held
        // at that point, so networkResponses may hold only the entries built before the failure.
        try {
            waterfallName = maxAd.waterfall?.name ?: ""
            waterfallTestName = maxAd.waterfall?.testName ?: ""
            // Latencies stay -1 when the waterfall has no network responses
            if (maxAd.waterfall?.networkResponses != null) {
                for (networkResponse in maxAd.waterfall?.networkResponses!!) {
                    val ad_platform = networkResponse.mediatedNetwork.name
                    val ad_placement = networkResponse.credentials["placement_id"]
                    // Milliseconds become seconds with five decimals. Locale.US keeps a dot
                    // separator, so 1234 ms gives "1.23400".
                    val latencyStr = String.format(Locale.US, "%.5f", networkResponse.latencyMillis.toDouble() / 1000)
                    val status = networkResponse.adLoadState.ordinal
                    // Each entry is "network@placement_id@seconds@stateOrdinal#", and every entry,
                    // the last included, ends with '#'. A missing placement_id credential prints
                    // as "null".
                    networkResponses += "$ad_platform@$ad_placement@$latencyStr@$status#"
                    if (networkResponse.adLoadState === MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
                        // If more than one response is AD_LOADED, the last one in the list sets
                        // the load latency.
                        loadLatencyMillis = networkResponse.latencyMillis
                    }
                }
                // This is set only after the loop, so an exception inside the loop leaves the
                // waterfall latency at -1.
                waterfallLatencyMillis = maxAd.waterfall?.latencyMillis ?: -1
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Exception in createMaxAdInfo", e)
        }
        // The -1 default formats as "-0.00100", so consumers see that string when no latency was
        // recorded.
        val waterfallLatencyMsString = String.format(Locale.US, "%.5f", waterfallLatencyMillis.toDouble() / 1000)
        val loadLatencyMsString = String.format(Locale.US, "%.5f", loadLatencyMillis.toDouble() / 1000)

        val format = maxAd.format.label
        val adUnitId = maxAd.adUnitId
        val networkName: String = maxAd.networkName
        val networkPlacement: String = maxAd.networkPlacement ?: ""
        // The encrypted CPM is passed on as nullable, with no "" fallback, unlike
        // networkPlacement.
        val encryptedCpm: String? = maxAd.getAdValue("encrypted_cpm")
        val adReviewCreativeId: String? = maxAd.adReviewCreativeId
        val revenue: Double = maxAd.revenue
        // Ad size is converted to Double to match the MaxAdInfo fields.
        val width: Double = maxAd.size.width.toDouble()
        val height: Double = maxAd.size.height.toDouble()
        return MaxAdInfo(
            format,
            adUnitId,
            networkName,
            networkPlacement,
            placement,
            waterfallName,
            waterfallTestName,
            waterfallLatencyMsString,
            loadLatencyMsString,
            networkResponses,
            encryptedCpm,
            adReviewCreativeId,
            revenue,
            isFloor,
            width,
            height
        )
    }

    /**
     * Builds the failure counterpart of createMaxAdInto. The reported load latency is the whole
     * waterfall's latency rather than that of a loaded network, and no placement or floor handling
     * is done.
     */
    fun createMaxErrorInfo(error: MaxError): MaxErrorInfo {
        var errorMessage = ""
        var waterfallName = ""
        var waterfallTestName = ""
        var loadLatencyMillis: Long = -1
        var networkResponses: String = ""
        try {
            errorMessage = error.message
            waterfallTestName = ""
            waterfallName = ""
            if (error.waterfall != null) {
                waterfallName = error.waterfall?.name ?: ""
                waterfallTestName = error.waterfall?.testName ?: ""
            }
            // The latency stays -1 when the error has no waterfall; that value formats below as
            // "-0.00100".
            loadLatencyMillis = error.waterfall?.latencyMillis ?: -1
            // This is true only when the waterfall and its response list are both non-null.
            if (error.waterfall?.networkResponses?: null != null) {
                for (networkResponse in error.waterfall?.networkResponses!!) {
                    val placement = networkResponse.mediatedNetwork.name
                    val placementID = networkResponse.credentials["placement_id"]
                    val latencyStr = String.format(Locale.US, "%.5f", networkResponse.latencyMillis.toDouble() / 1000)
                    val status = networkResponse.adLoadState.ordinal

                    // Entries use the same network@placement_id@seconds@state# layout as
                    // createMaxAdInto, so both strings can be parsed the same way.
                    networkResponses += "$placement@$placementID@$latencyStr@$status#"
                }
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Exception in createMaxErrorInfo", e)
        }

        val loadLatencyMsString = String.format(Locale.US, "%.5f", loadLatencyMillis.toDouble() / 1000)

        return MaxErrorInfo(
            errorMessage,
            waterfallName,
            waterfallTestName,
            loadLatencyMsString,
            networkResponses
        )
    }

    /**
     * Consent and do-not-sell are always set as a pair: granting consent clears do-not-sell, and
     * revokeConsent does the reverse.
     */
    fun grantConsent() {
        AppLovinPrivacySettings.setHasUserConsent (true)
        AppLovinPrivacySettings.setDoNotSell (false)
    }

    fun hasUserConsent(): Boolean {
        return AppLovinPrivacySettings.hasUserConsent()
    }

    /**
     * Verbose logging and the creative debugger both follow the Admon test mode. A null or empty
     * adUnitIds list sends no ad unit ids to the SDK builder.
     */
    fun initialize(adUnitIds: List<String>?) {
        val sdkSetting: AppLovinSdkSettings =
            AppLovinSdk.getInstance(AdmonMediationSettings.Companion.instance.activity!!).getSettings()
        sdkSetting.setVerboseLogging(AdmonMediation.Companion.instance.admonConfig.testMode())
        AppLovinSdk.getInstance(AdmonMediationSettings.Companion.instance.activity!!).getSettings()
            .setCreativeDebuggerEnabled(AdmonMediation.Companion.instance.admonConfig.testMode())

        // Initialize the SDK
        val builder = if (adUnitIds.isNullOrEmpty()) {
            AppLovinSdkInitializationConfiguration.builder(maxKey)
                .setMediationProvider("max")
                .build()
        }
        else {
            AppLovinSdkInitializationConfiguration.builder(maxKey)
                .setMediationProvider("max")
                .setAdUnitIds(adUnitIds)
                .build()
        }
        // The completion callback ignores the returned configuration and only notifies the
        // controller. That controller must exist by then, or the !! throws inside the SDK
        // callback.
        AppLovinSdk.getInstance(AdmonMediationSettings.Companion.instance.activity!!)
            .initialize(builder) { sdkConfiguration: AppLovinSdkConfiguration? ->
                AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onInitialized()
            }
    }

    fun isDoNotSell(): Boolean {
        return AppLovinPrivacySettings.isDoNotSell()
    }

    /**
     * Every listener override follows the same shape: convert the SDK object and forward it to the
     * decision maker's maxController. A null decision maker or controller throws at that point.
     */
    override fun onAdClicked(maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdClicked(
            createMaxAdInto(maxAd))
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdCollapsed(
            createMaxAdInto(maxAd))
    }

    /**
     * For display failures only the error message is forwarded, not a full MaxErrorInfo.
     */
    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdDisplayFailed(
            createMaxAdInto(maxAd),
            error.message)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdDisplayed(
            createMaxAdInto(maxAd))
    }

    override fun onAdExpanded(maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdExpanded(
            createMaxAdInto(maxAd))
    }

    override fun onAdHidden(maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdHidden(
            createMaxAdInto(maxAd))
    }

    /**
     * Load failures carry no MaxAd, so the ad unit id and the converted error are forwarded
     * instead.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdLoadFailed(
            adUnitId,
            createMaxErrorInfo(error)
        )
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdLoaded(
            createMaxAdInto(maxAd))
    }

    /**
     * Only the ad unit id is available when a request starts, so no conversion is done.
     */
    override fun onAdRequestStarted(adUnitId: String) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdRequestStarted(adUnitId)
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdRevenuePaid(
            createMaxAdInto(maxAd))
    }

    /**
     * The creative id from the review callback is forwarded alongside the converted ad info.
     */
    override fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAd) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onCreativeIdGenerated(
            creativeId,
            createMaxAdInto(maxAd))
    }

    /**
     * The MaxReward argument is not forwarded; the controller receives only the ad info.
     */
    override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
        AdmonMediation.Companion.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onUserRewarded(
            createMaxAdInto(maxAd))
    }

    fun revokeConsent() {
        AppLovinPrivacySettings.setHasUserConsent (false)
        AppLovinPrivacySettings.setDoNotSell (true)
    }

    fun showMediationDebugger() {
        AppLovinSdk.getInstance(AdmonMediationSettings.Companion.instance.activity)
            .showMediationDebugger()
    }

    /**
     * The identifier is written only when the stored one fails MediationUtil.isValidString. Once a
     * valid id is set, later syncId values are ignored.
     */
    fun updateUserIdentifier(syncId: String) {
        val oldUserIdentifier: String? =
            AppLovinSdk.getInstance(AdmonMediationSettings.Companion.instance.activity)
                .getSettings().getUserIdentifier()
        if (!MediationUtil.isValidString(oldUserIdentifier)) {
            AppLovinSdk.getInstance(AdmonMediationSettings.Companion.instance.activity)
                .getSettings().setUserIdentifier(syncId)
        }
    }

    /**
     * Because the companion extends the class, AndroidMaxController can be passed directly as a
     * listener, and its maxKey is read when the companion is first used.
     */
    companion object : AndroidMaxController()
}
