package ads.cache

import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

internal object FreqCapHelper {

    // "AdUnitID-SSP" -> load times of the ads in Long(Millis)
    private val freqCapQueues = ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>()

    /**
     * Returns value of whether the Ad has been frequency capped. Loads are recorded by [recordLoad]; without any
     * recorded load the ad is not capped.
     *
     * @sspName: The SSP for which the load permission is to be checked
     * @adUnitInfo: AdUnitInfo object with details of SSPs, adUnitId
     * @return: whether the ad has been frequency capped
     */
    internal fun isFrequencyCapped(
        sspName: String, adUnitInfo: AdUnitInfo
    ): Boolean {
        try {
            val sspConfig =
                adUnitInfo.sspConfigs.list.firstOrNull { it.name == sspName } ?: return false
            // A cap of zero means no load is ever allowed, so it reports capped before any
            // recorded load is looked at.
            if (sspConfig.frequencyCap == 0) {
                return true
            }

            // This key is built the same way in recordLoad, so both functions share one queue per
            // ad unit and SSP.
            val key = adUnitInfo.adUnitId + "-" + sspName
            val queue = freqCapQueues[key] ?: return false
            // The window is in seconds. For example, a 60 s window at now = 1,000,000 ms gives an
            // expiry of 940,000, and older loads are dropped.
            val expiryTime = System.currentTimeMillis() - (sspConfig.frequencyWindow * 1000L)
            queue.removeAll { it < expiryTime }
            // It is capped once the loads still inside the window reach the cap. For example, a
            // cap of 3 with three recent loads blocks a fourth.
            return queue.size >= sspConfig.frequencyCap
        } catch (e: Throwable) {
            reportError(
                e.stackTraceToString(),
                "SSP_IS_FREQ_CAP_EXCEPTION"
            )
            // Any failure counts as capped, so an error stops the load instead of letting it
            // through.
            return true
        }
    }

    /**
     * Records the current time as a load for the given ad_unit_id - ssp
     *
     * @sspName: Name of the SSP
     * @adUnitInfo: Adunit details
     */
    internal fun recordLoad(sspName: String, adUnitInfo: AdUnitInfo) {
        try {
            // A load is stored only for an SSP with a non-negative cap and window. Otherwise
            // nothing is recorded.
            val sspConfig =
                adUnitInfo.sspConfigs.list.find { it.name == sspName && it.frequencyCap >= 0 && it.frequencyWindow >= 0 }
                    ?: return

            val key = adUnitInfo.adUnitId + "-" + sspName
            val queue = freqCapQueues.getOrPut(key) { ConcurrentLinkedQueue() }
            queue.add(System.currentTimeMillis())

        } catch (e: Throwable) {
            reportError(
                e.stackTraceToString(),
                "SSP_UPDATE_LOAD_FREQ_CAP_EXCEPTION"
            )
        }
    }
}
