/*
 * Sends stored tracking events to the tracking server in batches and applies the server's reply to
 * local storage. syncPendingTracking checks for a tracking id, network access, pending events and
 * recent syncs before calling batchAndSendTracking. That method packs up to 500 events into one
 * delimited string, adds config identifiers and posts the request without waiting for it. On
 * success the callback completes workerSyncResult and runs handleSyncResponse in a background
 * launch, which records the server's last-sync time, removes acknowledged entries and saves. The
 * two volatile fields are never assigned in this class; whoever waits on a sync sets them from
 * outside.
 */
package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import `in`.mellavo.admon.util.tracking.model.TrackingMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles tracking data synchronization with the server
 *
 * Features:
 * - Batches up to 500 tracking events per request
 * - Sync throttling to prevent excessive requests
 *
 */
internal class TrackingSyncManager(
    private val trackingDataManager: TrackingDataManager
) {

    /**
     * Read in onFailure: while true, a DNS failure in the background does not schedule another
     * background sync. Volatile because the network callbacks may run on a different thread from
     * the writer.
     */
    @Volatile
    var isWorkerExecuting: Boolean = false
    /**
     * Completed with true on any successful response, before the body is parsed, and with false on
     * failure. Null means no one is waiting, and once completed, later complete calls have no
     * effect.
     */
    @Volatile
    var workerSyncResult: CompletableDeferred<Boolean>? = null

    /**
     * Kept in memory only, in the same seconds as getCurrentTimestamp. It starts at 0, so the
     * first check sees a very large timeSinceStart.
     */
    private var lastSyncStart: Long = 0
    /**
     * Counts calls that did not send. Once it passes 3, the recent-sync throttle is ignored.
     * Example: four throttled calls within 30 seconds raise it to 4, so the fifth call with
     * pending events sends.
     */
    private var syncMethodFailedCalls = 0

    /**
     * Forced skips the tracking-id, online and throttle checks, but nothing is sent unless events
     * are pending.
     */
    suspend fun forceSyncToServer() {
        Logger.d("Util:", "$TAG: Force sync triggered")
        syncPendingTracking(false, true)
    }

    suspend fun syncPendingTracking(
        immediate: Boolean = false,
        forced: Boolean = false
    ) {
        val trackingId = AdmonMediation.instance.admonConfig.trackingId()
        val isOnline = DeviceUtil.isOnline()

        if ((trackingId.isEmpty() || !isOnline) && !forced) {
            syncMethodFailedCalls++
            Logger.d("Util:", "$TAG: Sync skipped - trackingId=$trackingId, online=$isOnline")
            return
        }

        val currentTime = MediationUtil.getCurrentTimestamp()
        val timeSinceLastSync = currentTime - trackingDataManager.getLastSync()
        val timeSinceLastLocalSync = currentTime - trackingDataManager.getLocalLastSync()
        val timeSinceStart = currentTime - lastSyncStart

        // True when the server and local last-sync times are both within 30 seconds and the local
        // time is not in the future, or when this instance started a send within 30 seconds.
        // Example: last syncs at 100 and now 120 gives 20 ≤ 30, so the sync counts as recent.
        val recentlySynced = (timeSinceLastSync <= SYNC_MIN_INTERVAL_SECONDS &&
            timeSinceLastLocalSync <= SYNC_MIN_INTERVAL_SECONDS &&
            trackingDataManager.getLocalLastSync() <= currentTime) ||
            (timeSinceStart <= SYNC_MIN_INTERVAL_SECONDS)

        val pendingCount = trackingDataManager.getPendingCount()

        if (pendingCount <= 0 || (recentlySynced && !immediate && !forced && syncMethodFailedCalls <= 3)) {
            syncMethodFailedCalls++
        } else {
            Logger.d("Util:", "$TAG: Starting sync. Pending count: $pendingCount")
            syncMethodFailedCalls = 0
            // Set before sending, so a second call within 30 seconds is throttled even while the
            // first request is still in flight.
            lastSyncStart = currentTime
            batchAndSendTracking()
        }
    }

    private suspend fun batchAndSendTracking() {
        val trackingMetadata = trackingDataManager.getPendingTracking(SYNC_BATCH_SIZE)

        if (trackingMetadata.isEmpty()) {
            Logger.d("Util:", "$TAG: No pending tracking to sync")
            return
        }

        val trackingDataString = buildTrackingDataString(trackingMetadata)
        // Only the first entry supplies tid, rid and b for the whole batch.
        val trackId = trackingMetadata[0].trackId
        val eventName = trackingMetadata[0].trackingEvent
        val params = buildRequestPayload(trackingDataString, trackId, eventName)
        val headers = AdmonMediation.instance.admonConfig.userHashParams()

        // Returns at once; the outcome arrives later through the callbacks.
        DownloadManager.sendInsecureRequest(
            "$BASE_URL$SYNC_URL", "track", "sync", params.toMutableMap(), headers,
            object : DownloadManagerCallback {
                override fun onSuccess(data: String) {
                    // Completed before parsing, so a waiting worker sees success even if the body
                    // later fails to parse.
                    workerSyncResult?.complete(true)
                    ExecutorUtil.launchDefault({
                        handleSyncResponse(data, trackId)
                    }, { e ->
                        Logger.e("Util:", "$TAG: Failed to handle sync response", e)
                    })
                }

                override fun onFailure(error: String?) {
                    val appPauseTime = AdmonMediation.instance.applicationData.getAppPauseTime()
                    val isAppPaused = AdmonMediation.instance.applicationData.appPause
                    val timeSincePause = if (isAppPaused && appPauseTime > 0) {
                        MediationUtil.getCurrentTimestamp() - appPauseTime
                    } else 0L
                    Logger.w("Util:", "$TAG: Sync failed - $error | isPaused=$isAppPaused, timeSincePause=${timeSincePause}s")

                    workerSyncResult?.complete(false)

                    // Reschedules only when the app is paused, the error looks like a DNS failure
                    // and no background worker is already running.
                    if (isAppPaused && isDnsError(error) && !isWorkerExecuting) {
                        Logger.d("Util:", "$TAG: DNS error in background, scheduling WorkManager")
                        AdmonMediation.instance.utilPlatform.scheduleBackgroundSync()
                    }
                }
            }
        )
    }

    private fun isDnsError(errorMessage: String?): Boolean {
        if (errorMessage == null) return false
        val dnsIndicators = listOf("hostname", "UnknownHostException", "DNS", "Unable to resolve host", "getaddrinfo")
        // Uses case-insensitive substring matching, so "dns" anywhere in the message counts.
        return dnsIndicators.any { errorMessage.contains(it, ignoreCase = true) }
    }

    private fun buildRequestPayload(
        trackingDataString: String,
        trackId: Int,
        eventName: TrackingEvent
    ): Map<String, String> {
        // Uses the event's own rid, or the configured tracking id when that rid is empty.
        val trackingId = eventName.rid.ifEmpty { AdmonMediation.instance.admonConfig.trackingId() }
        return linkedMapOf(
            "rid" to trackingId,
            "gps" to AdmonMediation.instance.admonConfig.syncId(),
            "gid" to AdmonMediation.instance.admonConfig.gameId().toString(),
            "cli" to MediationUtil.getTrackingClient().toString(),
            "or" to "0",
            "b" to eventName.b,
            "cc_tz" to MediationUtil.getTimezoneOffset().toString(),
            "tr" to trackingDataString,
            "tid" to trackId.toString()
        )
    }

    /**
     * Each event becomes 12 fields, each followed by ':', and then a closing '^'. Two events give
     * "…:co:^…:co:^".
     */
    private fun buildTrackingDataString(trackingMetadata: List<TrackingMetadata>): String {
        val builder = StringBuilder()
        for (metaData in trackingMetadata) {
            val eventName = metaData.trackingEvent

            val trackingId = eventName.rid.ifEmpty {AdmonMediation.instance.admonConfig.trackingId()}

            builder.append(trackingId).append(":")
            builder.append(eventName.k).append(":")
            builder.append(eventName.p).append(":")
            builder.append(eventName.c).append(":")
            builder.append(eventName.o).append(":")
            builder.append(eventName.f).append(":")
            builder.append(eventName.g).append(":")
            builder.append(eventName.s).append(":")
            builder.append(eventName.b).append(":")
            builder.append(eventName.cc).append(":")
            builder.append(eventName.oid).append(":")
            builder.append(eventName.co).append(":")
            builder.append("^")
        }

        return sanitizeTrackingData(builder.toString())
    }

    private fun sanitizeTrackingData(dataString: String): String {
        // Turns spaces, commas and other characters into '-'. A ':' or '^' inside a field value
        // survives and reads as a separator.
        return dataString.replace("[^a-zA-Z0-9_:^.~@#]".toRegex(), "-")
    }

    suspend fun handleSyncResponse(response: String, currentTrackId: Int) {
        try {
            val json = Json.Default.parseToJsonElement(response).jsonObject

            val success = json["s"]?.jsonPrimitive?.content?.toBoolean() ?: false
            val action = json["a"]?.jsonPrimitive?.content ?: ""

            if (action.isNotEmpty() && action != "sync") {
                Logger.d("Util:", "$TAG: Response action: $action")
            }

            val data = json["d"]?.jsonObject
            if (data == null) {
                Logger.w("Util:", "$TAG: No data in response")
                return
            }

            // A non-numeric value throws here; the catch below then skips the whole update,
            // including updateLastSync.
            val savedCount = data["savedCount"]?.jsonPrimitive?.content?.toInt() ?: 0
            val trackId = data["trackId"]?.jsonPrimitive?.content?.toInt() ?: 0
            val lastSync = data["lastSync"]?.jsonPrimitive?.content?.toLong() ?: 0L

            Logger.d("Util:", "$TAG: Sync response - success=$success, savedCount=$savedCount, trackId=$trackId")

            val currentTime = MediationUtil.getCurrentTimestamp()
            // Runs whatever the s flag says; a missing lastSync is stored as 0.
            trackingDataManager.updateLastSync(lastSync, currentTime)

            if (success) {
                // Removal uses the trackId from the server reply.
                trackingDataManager.removeTracking(savedCount, trackId)
            } else {
                Logger.w("Util:", "$TAG: Server reported failure, removing 1 entry")
                // A reply with s false still drops one entry, so each failed reply shrinks the
                // queue by one.
                trackingDataManager.removeTracking(1, trackId)
            }

            trackingDataManager.saveData()

        } catch (e: Exception) {
            // A parse or storage error is only logged; the entries stay pending for the next sync.
            Logger.e("Util:", "$TAG: Failed to parse sync response", e)
        }
    }

    companion object {
        private const val TAG = "Tracking: TrackingSyncManager"
        /** The tracking server; a setting, so tests and runs can point it at a local stand-in. */
        var BASE_URL = "https://collector.example"
        private const val SYNC_URL = "/tracking/rest"
        /**
         * Upper limit on the number of entries passed to getPendingTracking for one request.
         */
        private const val SYNC_BATCH_SIZE = 500
        /**
         * Throttle window, compared against timestamp differences in seconds.
         */
        private const val SYNC_MIN_INTERVAL_SECONDS = 30L
    }
}
