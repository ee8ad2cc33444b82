/*
 * Builds a bid request from the shared device, app, user and regulation state, sends it, and
 * reports failures and tracking pings in the background. generateBidRequest updates per-request
 * fields of the shared device under a mutex, serializes the request, and hands the body to BidApi
 * after the lock is released. logError queues entries in a synchronized list and starts an upload
 * on the process lifecycle scope; pingUrl sends a GET on that scope and passes its failures to
 * logError. BidState must be filled by collectDeviceInfo before any request is made.
 */
package bidding

import android.content.Context
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import api.BidApi
import device.info.getNetworkType
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Banner
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BannerFormat
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Impression
import tech.jalvalor.cracklertbsdk.network.ApiClient
import tech.jalvalor.cracklertbsdk.network.DataState

internal object BidService {

    /**
     * When false, logError drops new entries and starts no upload.
     */
    val loggingEnabled = AtomicBoolean(true)
    /**
     * Holds entries not yet confirmed as sent; callers add to it and upload coroutines remove from
     * it, so every change happens inside synchronized blocks.
     */
    private val errorLogs = Collections.synchronizedList(mutableListOf<ErrorLog>())

    /**
     * Serializes the writes to BidState.device and BidState.deviceExtensions so that two
     * concurrent requests cannot mix their fields into one body.
     */
    private val bidStateMutex = Mutex()

    suspend fun generateBidRequest(
        context: Context,
        adUnitId: String,
        bidFloor: Double,
        adFormat: Int,
        bannerSizes: List<AdSize>?
    ): DataState<String> {
        // Every failure other than cancellation, including the one thrown for format 0, is logged and becomes an empty
        // result.
        return try {
            // Devices whose OS version string is in this list get an empty result, and nothing is
            // sent.
            if (listOf("9", "9.1.0", "9.0", "8.1.0", "8.0.0", "7.1.2", "7.1.1", "7.1", "7", "6.0.1", "6", "5.1.1", "5.1", "5.0.2", "5.0.1", "5")
                    .contains(BidState.device.osv)
            ) {
                DataState(null, "")
            } else if (BidState.device.ifa == "00000000-0000-0000-0000-000000000000") {
                DataState(null, "")
            } else if (Build.VERSION.SDK_INT < 29) {
                // Devices below API level 29 also get an empty result.
                DataState(null, "")
            } else bidStateMutex.withLock {
                // This mutates the shared device object in place, so requests hold a lock until
                // their body is written; the send runs after the lock is released.
                BidState.device.apply {
                    connectionType = context.getNetworkType()
                    this.crackleId = AdSessionStore.crackleId.get()
                }
                BidState.deviceExtensions.apply {
                    // The impression and click counters come from the store for the requested
                    // format; unknown formats use 0 impressions and 0 clicks.
                    val (impressionDepth, clicks) = when (adFormat) {
                        // 0 stands for a missing ad format
                        0 -> throw NullPointerException()
                        1 -> AdSessionStore.bannerImpressions.get() to AdSessionStore.bannerClicks.get()
                        2 -> AdSessionStore.interstitialImpressions.get() to AdSessionStore.interstitialClicks.get()
                        3 -> AdSessionStore.rewardedImpressions.get() to AdSessionStore.rewardedClicks.get()
                        4 -> AdSessionStore.nativeImpressions.get() to AdSessionStore.nativeClicks.get()
                        else -> 0 to 0
                    }
                    this.impressionDepth = impressionDepth
                    // Guarding against zero avoids a division by zero; adCTR then keeps its
                    // previous value. For example, 3 clicks over 12 impressions gives 0.25.
                    if (this.impressionDepth != 0) {
                        adCTR = clicks.toFloat() / this.impressionDepth
                    }
                }

                // Each request takes the next requestCounter value as its impression id. The first
                // entry of bannerSizes sets the main width and height, and every entry becomes a
                // format. An empty list throws here, and that failure is logged and ends in an
                // empty result.
                val bidRequest = BidRequest(
                    device = BidState.device,
                    user = BidState.user,
                    app = BidState.app,
                    imp = Impression(
                        id = AdSessionStore.requestCounter.addAndGet(1).toString(),
                        banner = bannerSizes?.let { sizes ->
                            Banner(
                                w = sizes[0].width,
                                h = sizes[0].height,
                                format = sizes.map { BannerFormat(w = it.width, h = it.height) }
                            )
                        },
                        tagid = adUnitId,
                        bidfloor = bidFloor,
                        bidfloorcur = "USD",
                        "2.2.18"
                    ),
                    regs = BidState.regulation,
                    test = CrackleRtbSdk.testMode.get(),
                    "1.5.2",
                    cur = "USD",
                    tmax = 500
                )
                BidApi.json.encodeToString(BidRequest.serializer(), bidRequest)
            }.let { body -> BidApi.sendBidRequest(adFormat, body) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the caller's coroutine stops instead of having it
            // logged as a bid error.
            throw e
        } catch (e: Throwable) {
            // An uninitialized BidState property also ends up here, so calling this before
            // collectDeviceInfo only logs the failure.
            logError(adUnitId, "$e", "GENERATING_BID_REQUEST_EXCEPTION")
            DataState(null, "")
        }
    }

    fun logError(bidId: String, errorMessage: String, errorType: String) {
        if (!loggingEnabled.get()) return
        synchronized(errorLogs) {
            errorLogs.add(
                ErrorLog(
                    bidId = bidId,
                    bundleId = AdSessionStore.packageName.get(),
                    errorMessage = errorMessage,
                    errorType = errorType
                )
            )
        }
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The snapshot taken here is what gets sent. Entries added during the upload stay
                // in the list for the next call.
                val logsToSend = errorLogs.toList()
                // Entries are removed only when the response carries data; on failure they stay
                // queued and are sent again with the next logged error.
                if (BidApi.sendErrorLogs(data = logsToSend).data != null) {
                    synchronized(errorLogs) {
                        errorLogs.removeAll(logsToSend)
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    fun pingUrl(url: String?) {
        // Null or empty URLs are ignored, and no coroutine is started for them.
        if (url.isNullOrEmpty()) return
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            try {
                ApiClient.makeRequest(url, "GET")
            } catch (e: Throwable) {
                // The pinged URL is logged in place of a bid id.
                logError(
                    bidId = url,
                    errorMessage = "$e",
                    errorType = "PING_URL_EXCEPTION"
                )
            }
        }
    }
}
