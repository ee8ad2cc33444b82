package ad.loader

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Failure callback holding one waterfall step's full state, so a failed network hands over to
 * AdWaterfallLoader.tryLoadWithCounter with the same arguments.
 */
internal class AdViewFailureHandler(
    private val context: Context,
    private val networks: List<MediationRecord>,
    private val adUnit: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener,
    private val price: Double,
    private val isBidding: Boolean,
    private val loaded: AtomicBoolean,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val timeoutMs: Int,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val adSettings: MediationRecord,
    private val useCache: Boolean,
    private val sessionId: String,
    private val index: Int,
    private val requestSettings: InHouseInfo
) : (AdsError) -> Unit {

    /**
     * The error is not used. Names change on the way: adUnitId goes in as impressionId, retryCount
     * as currentRetryCount and maxRetries as retryCount, so swapping the last two changes the
     * retry count.
     */
    override fun invoke(it: AdsError) {
        AdWaterfallLoader.tryLoadWithCounter(
            context = context,
            list = networks,
            adUnitInfo = adUnit,
            impressionId = adUnitId,
            crackleAdViewAdListener = listener,
            bidPrice = price,
            isBidding = isBidding,
            didProgrammaticLoad = loaded,
            onSuccessImpressionCallback = onSuccess,
            onFailureImpressionCallback = onFailure,
            timeout = timeoutMs,
            currentRetryCount = retryCount,
            retryCount = maxRetries,
            adSettings = adSettings,
            useCache = useCache,
            sessionId = sessionId,
            i = index,
            requestSettings = requestSettings
        )
    }
}
