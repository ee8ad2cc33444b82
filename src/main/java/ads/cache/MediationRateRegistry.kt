/*
 * Keeps a process-wide set of rates for each ad format string. hasMediationRate looks for the rate
 * 0.01 below the one queried, so after adding 1.5, a query for 1.51 is true and a query for 1.5 is
 * false. Both methods report any Throwable to ErrorReporter instead of throwing it.
 */
package ads.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs

object MediationRateRegistry {
    private val mediationRates = ConcurrentHashMap<String, CopyOnWriteArraySet<Double>>()

    fun addMediationRate(adFormat: String, mediationRate: Double) {
        try {
            // On a ConcurrentMap, Kotlin's getOrPut ends in putIfAbsent, so concurrent first adds
            // for one format share a single set. Adding an equal rate again changes nothing.
            val set = mediationRates.getOrPut(adFormat) { CopyOnWriteArraySet() }
            set.add(mediationRate)
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "ADD_MEDIATION_RATE_EXCEPTION")
        }
    }

    fun hasMediationRate(adFormat: String, mediationRate: Double): Boolean {
        return try {
            // Looks up the rate stored 0.01 below the given one. The tolerance absorbs binary
            // rounding: 2.0 + 0.01 - 0.01 gives 1.9999999999999998.
            mediationRates[adFormat]?.any { abs(it - (mediationRate - 0.01)) < 1e-9 } == true
        } catch (t: Throwable) {
            ErrorReporter.reportError(t.stackTraceToString(), "CHECK_MEDIATION_RATE_EXCEPTION")
            false
        }
    }
}
