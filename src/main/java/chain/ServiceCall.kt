package chain

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import log.IgniteLogger
import remote.IIgniteService

/**
 * Asks the service for its applications. Without a service or a session, or when the call throws,
 * the answer is an error Bundle, as the service's own errors are.
 */
class ServiceCall(
    private val apiClient: IIgniteService?,
    private val logger: IgniteLogger?,
    private val session: Session?,
    private val data: RequestData,
) : (Bundle?) -> Bundle? {
    override fun invoke(previous: Bundle?): Bundle {
        logger?.log("[Ignite Svc Cxn API] service call for ${data.callback}, cache: ${data.useCache}")
        if (apiClient == null) {
            return errorBundle(Error.NOT_CONNECTED, "Ignite service not connected")
        }
        if (session == null) {
            return errorBundle(Error.UNAUTHORISED, "No session")
        }
        return try {
            apiClient.getApplications(session.token, data.bundle, data.action, data.useCache)
        } catch (e: Exception) {
            errorBundle(Error.NOT_CONNECTED, e.toString())
        }
    }

    private fun errorBundle(code: Int, message: String) = Bundle().apply {
        putInt(IIgniteService.KEY_ERROR_CODE, code)
        putString(IIgniteService.KEY_ERROR_MESSAGE, message)
    }
}
