/*
 * Handles the stages of an app installation reported by the update service. onStart sets the
 * install-source check flag in ServiceLayerPreferences, and scheduleJob reads that flag through
 * isInstalledFromStore. onError clears the flag again and broadcasts a failure, while onSuccess
 * hands off to AppUpdateJobs.onUpdateSuccess. Progress and scheduling events are only logged.
 */
package app.updater

import app.service.ServiceLayerPreferences
import android.content.Intent
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobService

class AppUpdateCallback(private val service: AppUpdaterJobService) :
    IResponseCallback<InstallationResponse, InstallationProgress, InstallationError> {

    override fun onProgress(progress: InstallationProgress) {
        "onProgress(${progress.application} = ${progress.value.toInt()})".logDebug()
    }

    override fun onSuccess(result: InstallationResponse) {
        "onSuccess(${result.application})".logDebug()
        AppUpdateJobs.onUpdateSuccess(service.applicationContext)
    }

    override fun onError(error: InstallationError) {
        "onError(${error.application} = ${error.message})".logDebug()
        // With the flag false, isInstalledFromStore returns false without checking the installer,
        // so the next scheduleJob call is not skipped for that reason.
        ServiceLayerPreferences(service.applicationContext).setAppUpdateCheckInstallSource(false)
        service.applicationContext.sendBroadcast(Intent("com.welsavel.ignite.ACTION_APP_UPDATE_FAILED"))
    }

    override fun onScheduled(taskInfo: TaskInfo) {
        "onScheduled(${taskInfo.application})".logDebug()
    }

    override fun onStart(taskInfo: TaskInfo) {
        "onStart(${taskInfo.application})".logDebug()
        ServiceLayerPreferences(service.applicationContext).setAppUpdateCheckInstallSource(true)
        // Marks the update as the SDK's, so AppUpdaterJobReceiver reschedules the job after it.
        ServiceLayerPreferences(service.applicationContext).setAppUpdateStart(true)
    }
}
