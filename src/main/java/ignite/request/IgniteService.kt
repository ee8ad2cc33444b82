package ignite.request

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.models.Session
import log.IgniteLogger
import remote.IIgniteService

/**
 * What a request to the bound service needs: the log, the session and the service.
 */
class IgniteService(
    val logger: IgniteLogger?,
    val session: Session?,
    val apiClient: IIgniteService?,
) {
    /** The request's params: the caller's metadata and the SDK's version. */
    fun buildBundle(metadata: Bundle): Bundle = Bundle(metadata).apply {
        putString("com.welsavel.ignite.service.extras.SDK_VERSION_NAME", SDK_VERSION_NAME)
    }

    companion object {
        const val SDK_VERSION_NAME = "4.1.3"
    }
}
