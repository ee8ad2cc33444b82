package com.welsavel.ignite.cl.aidl.client.models

/**
 * The service's task for one application.
 */
data class TaskInfo(val taskId: String, val application: Application)
