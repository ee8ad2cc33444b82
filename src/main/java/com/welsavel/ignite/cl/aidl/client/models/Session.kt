package com.welsavel.ignite.cl.aidl.client.models

/**
 * What the service gives an authorised app: the token its requests carry, valid until expiresAt
 * (milliseconds since the epoch).
 */
data class Session(val token: String, val expiresAt: Long) {
    val isExpired: Boolean get() = System.currentTimeMillis() >= expiresAt
}
