package com.welsavel.ignite.cl.aidl.jobs

import autoupdate.schedulePeriodicJob
import app.service.ServiceLayerPreferences

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver that schedules the periodic auto update job again once the package was replaced
 * by an update that the SDK started.
 */
class AppUpdaterJobReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        // With no context, the preferences cannot be read, so the broadcast is ignored.
        if (context == null) {
            return
        }
        if (Intent.ACTION_MY_PACKAGE_REPLACED == intent.action) {
            val igniteServiceDefaultPreferences = ServiceLayerPreferences(context)
            val isStartedFromSL = igniteServiceDefaultPreferences.getAppUpdateStart()

            "App Updated Using SL = $isStartedFromSL"
            // Rescheduling happens only for replacements the SDK started. The flag is cleared
            // first, so a later replacement by any other installer does not reschedule the job.
            if (isStartedFromSL) {
                igniteServiceDefaultPreferences.setAppUpdateStart(false)
                schedulePeriodicJob(context)
            }
        }
    }
}
