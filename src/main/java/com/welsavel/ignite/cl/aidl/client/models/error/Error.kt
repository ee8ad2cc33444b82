package com.welsavel.ignite.cl.aidl.client.models.error

/**
 * An error of the service or of the connection to it.
 */
open class Error(
    val code: Int,
    val message: String?,
    val taskId: String? = null,
    val partnerMetaData: String? = null,
) {
    override fun toString() = "Error($code, $message)"

    companion object {
        const val NOT_CONNECTED = 1
        const val UNAUTHORISED = 2
        const val SESSION_EXPIRED = 3
        const val INVALID_REQUEST = 4
    }
}
