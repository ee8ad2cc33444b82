package callback

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/**
 * Calls the request's callback, whatever its result types; without a callback nothing is told.
 */
class CallbackAdapter(callback: IResponseCallback<*, *, *>?) {
    @Suppress("UNCHECKED_CAST")
    private val callback = callback as IResponseCallback<Any?, Any?, Error>?

    fun onSuccess(value: Any?) {
        callback?.onSuccess(value)
    }

    fun onError(error: Error) {
        callback?.onError(error)
    }
}
