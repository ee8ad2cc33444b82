package log

import android.util.Log

/**
 * The SDK's log: info for the connection's steps, log for requests.
 */
class IgniteLogger(private val tag: String = "IgniteSdk") {
    fun info(message: String) {
        Log.i(tag, message)
    }

    fun log(message: String) {
        Log.d(tag, message)
    }
}
