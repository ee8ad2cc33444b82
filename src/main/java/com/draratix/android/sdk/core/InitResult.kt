package com.draratix.android.sdk.core

/** The outcome of an initialization: [message] tells why it failed. */
data class InitResult(val success: Boolean, val message: String? = null)
