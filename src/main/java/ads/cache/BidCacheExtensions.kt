/*
 * Extensions on MediationRecord: a record is valid only with a non-empty network and a future
 * timestamp, caching skips disabled records and those of the given SSP, and reset swaps a same-SSP
 * record for a default one.
 */
package ads.cache

import tech.jalvalor.core_sdk.core.MediationRecord

fun MediationRecord.isValid(): Boolean = network.length > 0 && timestamp > System.currentTimeMillis()

fun MediationRecord.addToCache(sspName: String) {
    try {
        if (network != sspName && enabled) {
            MaxBidLoader.pendingBids.add(this)
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "ADD_BID_TO_CACHE_EXCEPTION")
    }
}

fun MediationRecord.resetIfSameSsp(sspName: String): MediationRecord =
    if (network == sspName) MediationRecord() else this
