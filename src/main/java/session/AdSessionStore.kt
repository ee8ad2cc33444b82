package session

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The RTB SDK's session: the app and publisher it runs for, the bid request counter, and the
 * impressions and clicks seen (in all, and by ad format 1-4) that bid requests report.
 */
object AdSessionStore {
    val packageName = AtomicReference("")
    val crackleId = AtomicReference("")
    val requestCounter = AtomicInteger(0)
    val impressionCount = AtomicInteger(0)
    val clickCount = AtomicInteger(0)
    val impressions1 = AtomicInteger(0)
    val impressions2 = AtomicInteger(0)
    val impressions3 = AtomicInteger(0)
    val impressions4 = AtomicInteger(0)
    val clicks1 = AtomicInteger(0)
    val clicks2 = AtomicInteger(0)
    val clicks3 = AtomicInteger(0)
    val clicks4 = AtomicInteger(0)

    /** A new id for the log entries of one ad, whose impression tracker is [impressionTracker]. */
    fun create(impressionTracker: String): String = UUID.nameUUIDFromBytes((impressionTracker + UUID.randomUUID()).toByteArray()).toString()
}
