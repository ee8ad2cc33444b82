/*
 * Holds the inputs for one applications request: an optional response callback plus the metadata
 * and action bundles.
 */
package ignite.request

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback

data class Params(
    val callback: IResponseCallback<*, *, *>?,
    val metadata: Bundle,
    val action: Bundle
)
