/*
 * Runs one background upload of tracking data. It first checks that the sync host resolves in DNS.
 * It then places a fresh CompletableDeferred on the shared sync manager, forces a sync and waits
 * up to 30 seconds for that deferred to be completed. The workerSyncResult and isWorkerExecuting
 * fields are set before the sync starts and cleared in finally. Every failure retries while
 * runAttemptCount is below 3, so at most four runs happen: attempts 0, 1 and 2 retry and attempt 3
 * fails.
 */
package `in`.mellavo.admon.util.tracking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import `in`.mellavo.admon.util.Logger
import java.net.InetAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class TrackingSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Logger.d("Util:", "Tracking: TrackingSyncWorker: Starting sync (attempt ${runAttemptCount + 1})")

        if (!isDnsResolvable()) {
            Logger.w("Util:", "Tracking: TrackingSyncWorker: DNS not ready, retrying later")
            return if (runAttemptCount < 3) Result.retry() else Result.failure()
        }

        val syncManager = TrackingManager.instance.getSyncManager()
        // Cancelling a deferred left by an earlier run makes anything still awaiting it stop
        // instead of hanging.
        syncManager.workerSyncResult?.cancel()

        val deferred = CompletableDeferred<Boolean>()
        // These are set before forceSyncToServer so that the sync can find the deferred and
        // complete it.
        syncManager.workerSyncResult = deferred
        syncManager.isWorkerExecuting = true

        return try {
            TrackingManager.instance.forceSyncToServer()

            // Wait up to 30 seconds for the sync callback to complete the deferred
            val success = withTimeoutOrNull(30000L) { deferred.await() }

            // A timeout yields null, so null and false both take the retry path.
            if (success == true) {
                Logger.d("Util:", "Tracking: TrackingSyncWorker: Sync completed successfully")
                Result.success()
            } else {
                Logger.w("Util:", "Tracking: TrackingSyncWorker: Sync failed (via callback)")
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        } catch (e: Exception) {
            Logger.e("Util:", "Tracking: TrackingSyncWorker: Sync exception ${e.message}")
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } finally {
            // These are cleared in every outcome, so the manager never keeps a stale flag or
            // deferred.
            syncManager.isWorkerExecuting = false
            syncManager.workerSyncResult = null
        }
    }

    private suspend fun isDnsResolvable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val endpoint = TrackingSyncManager.BASE_URL
            // Strip scheme, path and port to get the bare host name
            val host = endpoint
                .removePrefix("https://")
                .removePrefix("http://")
                .substringBefore("/")
                .substringBefore(":")

            // The address is discarded, because only whether lookup throws matters.
            InetAddress.getByName(host)
            true
        } catch (e: Exception) {
            false
        }
    }
}
