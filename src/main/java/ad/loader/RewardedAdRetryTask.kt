/*
 * Restarts a waterfall request through AdWaterfallLoader.requestAds with the captured network
 * list, unit, listener, price and flags, but with every retry counter reset.
 */
package ad.loader

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class RewardedAdRetryTask(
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
    private val index: Int
) : () -> Unit {

    override fun invoke() {
        // Timeout and retry count start at 0, the settings are a new MediationRecord, caching is
        // off and the session is AdErrors.internalError, so nothing from an earlier attempt's
        // settings or session carries over. Only index comes from the caller, and loaded is passed
        // as didProgrammaticLoad, the same AtomicBoolean the caller holds.
        AdWaterfallLoader.requestAds(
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
            timeout = 0,
            currentRetryCount = 0,
            adSettings = MediationRecord(),
            useCache = false,
            startSessionId = AdErrors.internalError,
            i = index
        )
    }
}
