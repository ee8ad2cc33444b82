/*
 * Links the update service's connection state to the running job. On connect it tracks an event
 * and starts the update work. On disconnect it tracks the same event code and finishes the job
 * without asking for a reschedule.
 */
package app.updater

import android.app.job.JobParameters
import app.tracking.EventTracker
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobService

class AppUpdateConnectionCallback(
    private val service: AppUpdaterJobService,
    private val parameters: JobParameters?
) : IConnectionCallback {

    override fun onConnected() {
        EventTracker.track(service.applicationContext, 110009, null)
        service.startUpdateWork(parameters)
    }

    override fun onDisconnected(error: String?) {
        "SL API Not Connected. Job will be scheduled next time. [Error: $error]".logDebug()
        EventTracker.track(service.applicationContext, 110009)
        service.jobFinished(parameters, false)
    }
}
