package com.welsavel.ignite.cl.aidl.client.models

/**
 * An installation that finished.
 */
data class InstallationResponse(val taskId: String, val application: Application)
