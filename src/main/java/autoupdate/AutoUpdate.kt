package autoupdate

import android.content.Context
import app.updater.AppUpdateJobs
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk

/**
 * Schedules the update job again with the client credentials that IgniteServiceSdk.init kept, as
 * after the app was replaced by an update (a new process, where the SDK is not set up yet).
 */
fun schedulePeriodicJob(context: Context) {
    val (clientId, clientSecret) = IgniteServiceSdk.storedCredentials(context) ?: return
    AppUpdateJobs.scheduleJob(context, clientId, clientSecret)
}
