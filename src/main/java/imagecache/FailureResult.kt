/*
 * Represents a failed Result with a message, an optional code and cause, and logs code and message
 * at debug level when created.
 */
package imagecache

import com.draratix.android.sdk.utility.DraraTixLog

// Failed result, logged when created
class Failure(val message: String, val code: Int = 0, val cause: Throwable? = null) :
    Result() {
    init {
        DraraTixLog.d("Result.Failure", "Failure( code = $code, message = $message )")
    }
}
