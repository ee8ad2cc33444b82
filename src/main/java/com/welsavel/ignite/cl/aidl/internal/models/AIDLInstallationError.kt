/*
 * Carries an installation failure from the AIDL layer: the base error fields, plus one mutable
 * application and an optional list of applications.
 */
package com.welsavel.ignite.cl.aidl.internal.models

import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

class AIDLInstallationError(code: Int, message: String?,
                            taskId: String? = null, partnerMetaData: String? = null,
                            var application: Application? = null,
                            val applicationsList: List<Application>? = null): Error(code, message, taskId, partnerMetaData) {
    /**
     * Copies code, message, taskId, partnerMetaData and the single application; applicationsList
     * is not passed on.
     */
    fun toInstallationError() = InstallationError(code, message, taskId,
        partnerMetaData, application)
}
