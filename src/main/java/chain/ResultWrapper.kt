package chain

import android.os.Handler
import android.os.Looper
import callback.CallbackAdapter
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/**
 * Delivers a request's result or error on the main thread.
 */
class ResultWrapper(private val adapter: CallbackAdapter) {
    private val main = Handler(Looper.getMainLooper())

    fun success(value: Any?) {
        main.post { adapter.onSuccess(value) }
    }

    fun error(error: Error) {
        main.post { adapter.onError(error) }
    }
}
