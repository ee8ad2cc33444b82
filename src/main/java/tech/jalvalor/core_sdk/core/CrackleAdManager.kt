package tech.jalvalor.core_sdk.core

import ads.cache.AdStatsTracker
import ads.cache.BidRetryTask
import ads.cache.CachedAd
import ads.cache.BooleanSupplierAdapter
import ads.cache.ConfigStore
import ads.cache.CrackleConfig
import ads.cache.DefaultSspList
import ads.cache.ErrorReporter
import ads.cache.GamParametersSerializer
import ads.cache.IgnoreIntCallback
import ads.cache.LaunchOnProcessLifecycle
import ads.cache.NetworkConnectivityMonitor
import ads.cache.PayloadCodec
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.annotation.Keep
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * [CrackleAdManager] is the internal singleton object that holds shared ad state of the SDK:
 * the cached ad queue, mediation data, the country code and the launching of full-screen ads.
 */
@Keep
object CrackleAdManager {

    @Keep
    var tag = ""

    /**
     * Concurrent map, because background tasks and callers may write to it at the same time.
     */
    internal val mediationDataMap = ConcurrentHashMap<String, MediationInfo>()
    internal val a get() = mediationDataMap
    /** The host's tag, sent with requests and keeping banner refreshes silent once set. */
    internal val b get() = tag

    @Keep
    fun canDestroyBanner(): Boolean {
        return try {
            // The flag is inverted: when it is set, banners are kept.
            !CrackleConfig.config.w
        } catch (e: Throwable) {
            val stackTrace = e.stackTraceToString()
            ErrorReporter.reportError(stackTrace, "DESTROY_BANNER_IN_GMA_MEDIATION_EXCEPTION")
            // When the config cannot be read, the banner is kept rather than destroyed.
            false
        }
    }

    @Keep
    fun isAbTestEnabled(): Boolean {
        return CrackleConfig.config.ab
    }

    /**
     * Decodes the given payload in the background, stores the resulting GAM parameters and,
     * when they ask for it, initializes error reporting and starts interaction reporting.
     *
     * @param context Context used for reporting.
     * @param payload Encoded parameters.
     */
    @Keep
    fun updateGamInteraction(context: Context, payload: String) {
        // Decoding and JSON parsing run off the calling thread. Failures are reported instead of
        // thrown.
        TaskExecutor.runBackgroundTask {
            try {
                val decoded = PayloadCodec.decode(payload) ?: return@runBackgroundTask
                val parts = PayloadCodec.split(decoded)
                // Both halves of the split payload are needed to decode the config.
                if (parts.first.isEmpty() || parts.second.isEmpty()) {
                    return@runBackgroundTask
                }
                val configJson = CrackleConfig.decodeConfig(parts.second, parts.first)
                // "{}" means nothing usable was decoded, so the current GAM parameters are kept.
                if (configJson == "{}") {
                    return@runBackgroundTask
                }
                CrackleConfig.gamParameters = ConfigStore.json.decodeFromString(GamParametersSerializer, configJson)
                // The flags are nullable, so only an explicit true turns them on.
                if (CrackleConfig.gamParameters.a == true) {
                    ErrorReporter.initialize(context)
                }
                val reportAll = CrackleConfig.gamParameters.b == true
                // Without the flag, reporting only starts when some tracked entry has a non-zero count
                if (!reportAll && AdStatsTracker.stats.a.b.none { it.b != 0 || it.c != 0 }) {
                    return@runBackgroundTask
                }
                // Reporting starts when the sender is constructed. The instance is not kept.
                NetworkConnectivityMonitor(context, LaunchOnProcessLifecycle(context, reportAll, false))
            } catch (throwable: Throwable) {
                val stackTrace = throwable.stackTraceToString()
                ErrorReporter.reportError(stackTrace, "INTERACTION_GAM_EXCEPTION")
            }
        }
    }

    /**
     * Calculates an exponential back-off delay (in milliseconds) for the given number of attempts.
     *
     * The delay increases exponentially with each attempt but is capped to prevent excessively long waits.
     * Formula: minOf(2^attempts, 64) * 1000 milliseconds
     *
     * Example:
     * - Attempt 0 → 1000ms (1s)
     * - Attempt 1 → 2000ms (2s)
     * - Attempt 2 → 4000ms (4s)
     * - Capped at Attempt 6+ → 64000ms (64s)
     *
     * @param attempts Number of retry attempts so far (0-based index).
     * @return Delay in milliseconds until the next retry attempt.
     */
    @Keep
    fun computeBackoffDelay(attempts: Int): Long {
        // Cap attempts at 6 to avoid very large delays
        val exponent = min(6, attempts)

        // Exponential growth: 2^exponent seconds
        val delaySeconds = 2.0.pow(exponent.toDouble()).toLong()

        // Convert seconds to milliseconds
        return delaySeconds * 1000
    }

    /**
     * Adds an ad to the in-memory cache and schedules its expiry.
     *
     * Ads from SSP "13" are appended at the end; for a list response their [InHouseInfo]
     * is looked up by the id at index 1. Other ads are inserted before the first cached ad
     * with a lower eCPM, so ads with higher eCPM come earlier in the list.
     *
     * @param SSP          The SSP (Supply-Side Platform) id.
     * @param adType       The [AdFormat] of the ad.
     * @param bidResponse  The raw ad object returned from the SSP SDK.
     * @param adExpiryTime Duration in minutes after which this ad should no longer be used.
     * @param adUnitId     The ad unit identifier used to track its origin.
     * @param crackleAd    Auction data of the ad, including its eCPM.
     * @param adRequestId  Id of the request the ad belongs to.
     */
    @Keep
    fun addAdToQueue(context: Context,
                     SSP: String,
                     adType: AdFormat,
                     bidResponse: Any,
                     adExpiryTime: Int,
                     adUnitId: String,
                     crackleAd: CrackleAd,
                     adRequestId: String,
    ) {
        try {
            val createdAt = System.currentTimeMillis()
            // Minutes to milliseconds; a 30-minute expiry gives createdAt + 1,800,000.
            val expiresAt = createdAt + adExpiryTime * 60 * 1000
            val isInHouse = SSP == "13"
            // The size check must come before reading index 1, where a list response carries the
            // in-house id.
            val isInhouseResponse = bidResponse is List<*> && bidResponse.size >= 2


            // Stays null unless both the SSP is "13" and the response is a list with an id.
            val inhouse = if (isInHouse && isInhouseResponse) {
                val id = (bidResponse as List<*>)[1]
                val inHouseInfo = CrackleConfig.expiryConfig.b.b.firstOrNull {
                    it.c == id
                }
                inHouseInfo
            } else null

            val adUnit = CrackleConfig.findAdUnitInfo(adType, adUnitId)
            val cachedAd = CachedAd(SSP, adUnit, bidResponse, expiresAt, crackleAd, inhouse, adRequestId, adType)
            if (SSP != "13") {
                var priorityIndex = -1
                for (i in CrackleConfig.cachedAds.indices) {
                    // Strict less-than keeps ties in arrival order: with eCPMs [5, 3, 3], a new 3
                    // is appended and a new 4 goes in at index 1.
                    if (CrackleConfig.cachedAds[i].crackleAd.eCpm < cachedAd.crackleAd.eCpm) {
                        priorityIndex = i
                        break
                    }
                }

                // No cheaper ad was found, so the new ad has the lowest eCPM and goes last.
                if (priorityIndex == -1) {
                    CrackleConfig.cachedAds.add(cachedAd)
                } else {
                    CrackleConfig.cachedAds.add(priorityIndex, cachedAd)
                }
            } else {
                CrackleConfig.cachedAds.add(cachedAd)
            }
            // This runs after insertion so the new ad is covered by the expiry schedule.
            CrackleConfig.scheduleExpiry(context)
        } catch (throwable: Throwable) {
            val stackTrace = throwable.stackTraceToString()
            ErrorReporter.reportError(stackTrace, "GETTING_AD_EXCEPTION")
        }
    }

    @Keep
    fun removeImpressionAds(bidRetryAttempt: String) {
        // An empty id returns early, so ads with an empty request id are never removed here.
        if(bidRetryAttempt.isEmpty()){
            return
        }
        TaskExecutor.runBackgroundTask{
            try {
                // Matches are collected first and removed afterwards, so the list is not changed
                // while it is being filtered.
                val adsToRemove = CrackleConfig.servedAds.filter { ad ->
                    ad.adRequestId == bidRetryAttempt
                }
                if (adsToRemove.isNotEmpty()) {
                    CrackleConfig.servedAds.removeAll(adsToRemove)
                }
            } catch (throwable: Throwable) {
                val stackTrace = throwable.stackTraceToString()
                ErrorReporter.reportError(stackTrace, "IMPRESSION_AD_EXCEPTION")
            }
        }
    }

    @Keep
    fun updateCountryCode(context: Context,newCode: String) {
        if (newCode.isEmpty()) return

        val current = CrackleConfig.countryCode
        // The check ignores case, but the stored value keeps the caller's case. Error reporting
        // restarts only when the code changes to one in the list.
        if (current.get().lowercase() != newCode.lowercase() && DefaultSspList.list.contains(newCode.lowercase())) {
            current.set(newCode)
            ErrorReporter.initialize(context)
        }
    }

    @Keep
    fun cacheNativeAdFromSsp(crackleAdLoader: CrackleAdLoader, crackleNativeAd: CrackleNativeAd) {
        try {
            CrackleGamNativeAdView.cacheNativeAd.add(crackleAdLoader to crackleNativeAd)
        } catch (throwable: Throwable) {
            val stackTrace = throwable.stackTraceToString()
            ErrorReporter.reportError(stackTrace, "GAM_NATIVE_AD_FROM_SSP_EXCEPTION")
        }
    }

    /**
     * Takes a network response's info: when it carries GAM parameters they are applied, as by
     * [updateGamInteraction].
     */
    fun processGamInteraction(context: Context, responseInfo: String) = updateGamInteraction(context, responseInfo)

    fun b(context: Context, responseInfo: String) = processGamInteraction(context, responseInfo)

    fun logResponseInfo(context: Context, responseInfo: String) = processGamInteraction(context, responseInfo)

    fun logError(errorStackTrace: String, tag: String) = ErrorReporter.reportError(errorStackTrace, tag)

    fun sspReportingRequest(errorStackTrace: String, sspInfo: String) = reportSspException(errorStackTrace, sspInfo)

    @Keep
    fun reportSspException(errorStackTrace: String, sspInfo: String){
        ErrorReporter.reportError(errorStackTrace, "SSP_EXCEPTION", sspInfo, requestParams = "ab=" + isAbTestEnabled())
    }

    /**
     * Launches an interstitial or rewarded ad using the [CrackleFullScreenActivity].
     *
     * @param activity The calling activity from which the ad will be shown.
     * @param sspName The name of the ad network/SSP to use.
     * @param adViewGroup Optional container view where the ad may be displayed if applicable.
     * @param adShowCallback Optional callback handed to the ad activity.
     * @param crackleListener Optional implementation of [CrackleAdListener] to listen for ad events.
     * @param durationInSec Optional ad display duration in seconds; 0 when not given.
     * @param output Optional object handed to the ad activity for cleanup.
     * @param crackleRewardListener Optional implementation of [CrackleUserRewardListener] for rewarded ads.
     */
    @Keep
    fun showFullScreenAd(
        activity: Activity,
        sspName: String,
        adViewGroup: ViewGroup? = null,
        adShowCallback: PaidEventCallback? = null,
        crackleListener: CrackleAdListener? = null,
        durationInSec: Int? = null,
        output: Any? = null,
        crackleRewardListener: CrackleUserRewardListener? = null,
    ) {
        // The activity cannot receive these objects through the Intent, so they are set on its
        // shared fields first. Each call overwrites those set by the previous call.
        CrackleFullScreenActivity.apply {
            // The view, paid callback and cleanup object are held weakly so the activity does not
            // keep them alive. The listeners are held strongly.
            adViewGroupRef = adViewGroup?.let { WeakReference(it) }
            adShowCallbackRef = adShowCallback?.let { WeakReference(it) }
            CrackleFullScreenActivity.crackleAdListener = crackleListener
            CrackleFullScreenActivity.crackleUserRewardListener = crackleRewardListener
            CrackleFullScreenActivity.adCleanupRef = output?.let { WeakReference(it) }
            adDurationInSec = durationInSec ?: 0
            this.sspName = sspName
        }
        // This must run after the fields are set so the new activity reads this call's values.
        activity.startActivity(Intent(activity, CrackleFullScreenActivity::class.java))
    }

    /**
     * Schedules a repeating check (every 2 seconds, at most 2 attempts) driven by [condition]
     * that hands the ad to a [BidRetryTask] once it is ready.
     * Calls [failureFunc] if scheduling fails.
     *
     * @param bidRetryAttempt Id used to track this bid.
     * @param adPosition Position index at which the ad will be rendered.
     */
    @Keep
    fun waitUntilAdReady(
        bidRetryAttempt: String,
        adPosition: Int,
        condition: () -> Boolean,
        func: (Int) -> Unit,
        failureFunc: ImpressionCallback,
        loadedFunc: ImpressionCallback,
        destroyFunc: ImpressionCallback
    ) {
        try {
            // The first check runs at once and the second 2 seconds later. After that the task
            // gives up quietly, because onMax ignores the outcome.
            TaskExecutor.runRepeatingTaskUntil(
                initialDelay = 0L,
                period = 2L,
                unit = TimeUnit.SECONDS,
                maxAttempts = 2,
                condition = BooleanSupplierAdapter(condition),
                onComplete = IgnoreIntCallback,
                task = BidRetryTask(
                    bidRetryAttempt,
                    adPosition,
                    condition,
                    func,
                    loadedFunc,
                    failureFunc,
                    destroyFunc
                )
            )
        } catch (throwable: Throwable) {
            val stackTrace = throwable.stackTraceToString()
            ErrorReporter.reportError(stackTrace, "AD_READY_TO_RENDER_EXCEPTION")
            // The caller still gets a failure callback when scheduling itself throws.
            failureFunc.invoke()
        }
    }

    @Keep
    fun getMediationInfo(sspName: String): MediationInfo? {
        try {
            if(CrackleConfig.config.ac.b.contains(sspName)){
                // Only the "_ra"-suffixed key is read, so entries must be stored under that key to
                // be found here.
                return mediationDataMap["${sspName}_ra"]
            }
            return null
        } catch (throwable: Throwable) {
            // Any failure reads as "no mediation info", the same as an unlisted SSP.
            return null
        }
    }

    @Keep
    fun setMediationInfo(key: String, mediationData: MediationInfo) {
        try {
            mediationDataMap[key] = mediationData
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "AGENT_SET_EXCEPTION")
        }
    }
}
