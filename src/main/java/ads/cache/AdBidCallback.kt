/*
 * Forwards each bid outcome to MaxBidLoader.completeBidRequest, passing along the caller's mutable
 * bid list, pending-request counter and both result callbacks, so the loader decides between
 * onSuccess and onAllFailed.
 */
package ads.cache

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdBidListener
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.MediationRecord

internal class AdBidCallback(
    private val bidList: MutableList<MediationRecord>,
    private val totalRequests: kotlin.jvm.internal.Ref.IntRef,
    private val onAllFailed: (AdsError) -> Unit,
    private val onSuccess: (MediationRecord) -> Unit,
) : AdBidListener {
    override fun onError(adsError: AdsError) {
        // The counter is decremented before the loader is called, so on an error the loader sees
        // the reduced pending count.
        totalRequests.element--
        MaxBidLoader.completeBidRequest(totalRequests, onAllFailed, bidList, onSuccess, adsError)
    }

    override fun onBidReceived(crackleInAppBid: MediationRecord) {
        bidList.add(crackleInAppBid)
        MaxBidLoader.completeBidRequest(totalRequests, onAllFailed, bidList, onSuccess, AdErrors.internalError)
    }
}
