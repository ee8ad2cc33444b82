package com.welsavel.ignite.cl.aidl.client.models.error

import com.welsavel.ignite.cl.aidl.client.models.Application

/**
 * An installation that failed.
 */
class InstallationError(
    code: Int,
    message: String?,
    taskId: String? = null,
    partnerMetaData: String? = null,
    val application: Application? = null,
) : Error(code, message, taskId, partnerMetaData)
