/*
 * Receives the result of authorize: an updated session or an authorization error.
 */
package remote

import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/**
 * The service's answer to authorize.
 */
interface AuthCallback {
    fun onSessionUpdated(session: Session)

    fun onAuthError(error: Error)
}
