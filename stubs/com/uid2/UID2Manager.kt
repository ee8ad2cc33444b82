/*
 * Stand-in for the UID 2.0 Android client (UID2Manager): init completes on the main looper; an
 * identity is generated on the main looper from the hashed e-mail the app sends, its advertising
 * token a digest of that request and the subscription; no operator server is contacted.
 */
package com.uid2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.uid2.data.IdentityRequest
import com.uid2.data.IdentityStatus
import com.uid2.data.UID2Identity
import java.security.MessageDigest
import java.util.Base64

class UID2Manager private constructor(val serverUrl: String) {
    sealed class GenerateIdentityResult {
        object Success : GenerateIdentityResult()
        class Error(val ex: Exception) : GenerateIdentityResult()
    }

    private var isInitialized = false
    private var identity: UID2Identity? = null

    /** Called once init has completed, at once when it already has. */
    var onInitialized: (() -> Unit)? = null
        set(value) {
            field = value
            if (isInitialized && value != null) post(value)
        }

    fun getAdvertisingToken(): String? = identity?.advertisingToken

    fun getCurrentIdentity(): UID2Identity? = identity

    fun setIdentity(identity: UID2Identity) {
        this.identity = identity
    }

    fun getCurrentIdentityStatus(): IdentityStatus =
        if (identity == null) IdentityStatus.NO_IDENTITY else IdentityStatus.ESTABLISHED

    fun generateIdentity(
        request: IdentityRequest, subscriptionId: String, publicKey: String, onResult: (GenerateIdentityResult) -> Unit
    ) = post {
        if (request.data.isEmpty() || subscriptionId.isEmpty() || publicKey.isEmpty()) {
            onResult(GenerateIdentityResult.Error(IllegalArgumentException("Invalid identity request")))
        } else {
            val digest = MessageDigest.getInstance("SHA-256").digest("${request.data}:$subscriptionId".toByteArray())
            identity = UID2Identity(Base64.getEncoder().encodeToString(digest))
            onResult(GenerateIdentityResult.Success)
        }
    }

    companion object {
        private var manager: UID2Manager? = null

        private fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        fun init(context: Context, serverUrl: String) {
            val created = UID2Manager(serverUrl)
            manager = created
            post {
                created.isInitialized = true
                created.onInitialized?.invoke()
            }
        }

        val instance: UID2Manager
            get() = manager ?: throw IllegalStateException("UID2Manager.init has not been called")
    }
}
