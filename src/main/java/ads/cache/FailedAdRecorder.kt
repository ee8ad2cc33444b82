/*
 * Takes the payload entries of an InAppBids that have a non-empty campaign, copies each into a
 * MediationRecord with true as its sixth argument, and appends them to MaxBidLoader.pendingBids.
 */
package ads.cache

import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.InAppBids

object FailedAdRecorder {

    @Suppress("unused")
    fun InAppBids.saveFailedAds() {
        val queue = MaxBidLoader.pendingBids

        queue.addAll(payload.filter { it.campaign.isNotEmpty() }.map {
            MediationRecord(it.value, it.timestamp, it.source, it.campaign, it.content, true, it.medium)
        })
    }
}
