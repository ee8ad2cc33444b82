/*
 * Drives tracking storage and sync against the feature host's HTTP answers. Events go into a
 * TrackingDataManager, TrackingSyncManager sends the pending ones, and the pending count shows
 * what the collector acknowledged. One test checks that two events leave in a single request, and
 * another that a 500 answer keeps the event until a later success. The last test checks that a
 * background sync scheduled as unique WorkManager work is finished once the app resumes.
 */
package `in`.mellavo.admon.util.tracking

import androidx.work.WorkManager
import `in`.mellavo.admon.feature.FeatureHost
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URLDecoder

/** Tracking events are kept, sent in one batch to the collector (kept again when it fails), and retried by WorkManager. */
@RunWith(RobolectricTestRunner::class)
class TrackingSyncTest {
    /**
     * Only the key varies between events; the timestamp is in seconds, the current milliseconds
     * divided by 1000.
     */
    private fun event(k: String) = TrackingEvent(k, "max", "it", "home", "", "", "", "1", System.currentTimeMillis() / 1000, "", 0)

    @Test
    fun eventsAreBatchedAndSent() = runBlocking {
        FeatureHost.start()
        // The success answer reports savedCount 2, matching the two events added below.
        FeatureHost.answers["/tracking/rest"] = 200 to """{"s":"true","a":"sync","d":{"savedCount":2,"trackId":1,"lastSync":1}}"""
        val data = TrackingDataManager()
        data.addTracking(event("ad_show"))
        data.addTracking(event("ad_close"))
        TrackingSyncManager(data).forceSyncToServer()
        FeatureHost.waitFor { data.getPendingCount() == 0 }
        // Requests are URL-decoded so the colon-joined event fields can be matched as plain text.
        val sent = FeatureHost.requests.filter { it.contains("/tracking/rest") }.map { URLDecoder.decode(it, "UTF-8") }
        assertEquals(1, sent.size)
        // The first event's key and its next three constructor values appear in order between
        // colons; for the second event only its key is checked.
        assertTrue(sent[0], sent[0].contains(":ad_show:max:it:home:") && sent[0].contains(":ad_close:"))
    }

    @Test
    fun failedUploadKeepsTheEventsForTheNextSync() = runBlocking {
        FeatureHost.start()
        // A 500 with an empty body makes this upload fail.
        FeatureHost.answers["/tracking/rest"] = 500 to ""
        val data = TrackingDataManager()
        data.addTracking(event("ad_show"))
        val sync = TrackingSyncManager(data)
        sync.forceSyncToServer()
        FeatureHost.waitFor { FeatureHost.requests.any { it.contains("/tracking/rest") } }
        // Settling before counting means a pending count of 1 shows the event was kept, not that
        // it was still in flight.
        FeatureHost.settle()
        assertEquals(1, data.getPendingCount())
        FeatureHost.answers["/tracking/rest"] = 200 to """{"s":"true","a":"sync","d":{"savedCount":1,"trackId":1,"lastSync":1}}"""
        sync.forceSyncToServer()
        FeatureHost.waitFor { data.getPendingCount() == 0 }
        // Both the failed request and the retried one carried ad_show, so the event was sent again
        // rather than dropped.
        assertEquals(2, FeatureHost.requests.count { it.contains("/tracking/rest") && it.contains("ad_show") })
    }

    @Test
    fun retryIsScheduledAndCancelledOnResume() {
        val admon = FeatureHost.start()
        // What a sync that failed on DNS while paused asks for.
        admon.utilPlatform.scheduleBackgroundSync()
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // Scheduling does not happen at once, so the test polls until the unique work named
        // tracking_dns_retry has an entry that is not finished.
        FeatureHost.waitFor { work.getWorkInfosForUniqueWork("tracking_dns_retry").get().any { !it.state.isFinished } }
        admon.onAppResume(true)
        // Cancelled work counts as finished in WorkManager, so every entry being finished means
        // nothing is left pending after the resume.
        FeatureHost.waitFor { work.getWorkInfosForUniqueWork("tracking_dns_retry").get().all { it.state.isFinished } }
    }
}
