/*
 * Flags a MediationRecord whose timestamp has already passed or whose id is empty.
 */
package ads.cache

import tech.jalvalor.core_sdk.core.MediationRecord

object ExpiredOrEmptyFilter : (MediationRecord) -> Boolean {

    override fun invoke(record: MediationRecord): Boolean {
        // The comparison is strict, so a timestamp equal to the current millisecond does not count
        // as expired.
        val expired = record.timestamp < System.currentTimeMillis()
        val missingPayload = record.id.isEmpty()
        return expired || missingPayload
    }

}
