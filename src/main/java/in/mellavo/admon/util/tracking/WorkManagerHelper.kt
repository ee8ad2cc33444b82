/*
 * Schedules TrackingSyncWorker as one uniquely named one-time job that runs only with a connected
 * network. It can also cancel that job. Because of REPLACE, each new call replaces any pending or
 * running job with that name, so at most one such job exists.
 */
package `in`.mellavo.admon.util.tracking

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import `in`.mellavo.admon.util.Logger
import java.util.concurrent.TimeUnit

object WorkManagerHelper {

    private const val WORK_NAME = "tracking_dns_retry"

    fun scheduleSync(context: Context) {
        Logger.d("Util:", "Tracking: WorkManagerHelper: Scheduling DNS fallback sync")

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The first run waits 5 seconds. With the 10-second exponential backoff, WorkManager
        // doubles the wait on each retry: about 10, then 20, then 40 seconds, until the worker
        // stops retrying.
        val workRequest = OneTimeWorkRequest.Builder(TrackingSyncWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(5, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10, TimeUnit.SECONDS
            )
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }

    fun cancelSync(context: Context) {
        Logger.d("Util:", "Tracking: WorkManagerHelper: Cancelling pending sync")
        // This uses the same unique name as scheduleSync, so it removes whatever that method last
        // enqueued.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
