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
    val bannerImpressions = AtomicInteger(0)
    val interstitialImpressions = AtomicInteger(0)
    val rewardedImpressions = AtomicInteger(0)
    val nativeImpressions = AtomicInteger(0)
    val bannerClicks = AtomicInteger(0)
    val interstitialClicks = AtomicInteger(0)
    val rewardedClicks = AtomicInteger(0)
    val nativeClicks = AtomicInteger(0)

    /** A new id for the log entries of one ad, whose impression tracker is [impressionTracker]. */
    fun create(impressionTracker: String): String = UUID.nameUUIDFromBytes((impressionTracker + UUID.randomUUID()).toByteArray()).toString()
}
