package chain

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback

/**
 * One service request: whom it answers, its params and action, and whether the service may answer
 * from its cache.
 */
data class RequestData(
    val callback: IResponseCallback<*, *, *>?,
    val bundle: Bundle,
    val action: Bundle,
    val useCache: Boolean = true,
)
