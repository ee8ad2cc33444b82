package app.tracking

import android.content.Context
import android.util.Log
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk
import executor.ServiceExecutor

/**
 * The SDK's events (codes 1100xx): logged, and handed to the Ignite service while it is bound.
 */
object EventTracker {
    fun track(context: Context, code: Int, message: String? = null) {
        Log.i("IgniteEvents", "$code ${message ?: ""}")
        val service = IgniteServiceSdk.boundService() ?: return
        val packageName = context.packageName
        ServiceExecutor.execute {
            try {
                service.trackEvent(packageName, code, message)
            } catch (e: Exception) {
                Log.w("IgniteEvents", "event $code not sent: $e")
            }
        }
    }
}
