package com.draratix.android.sdk.utility

import android.content.Context
import android.util.Log
import imagecache.loadLoggingEnabled
import imagecache.saveLoggingEnabled

/**
 * The SDK's log. Errors are always written; debug, info and warning lines only while all logging
 * is enabled (by the server, through the core script, or by the host app).
 */
object DraraTixLog {
    private const val TAG = "DraraTix"

    @JvmStatic
    var isLoggingOverrideFromServerEnabled = false

    /** Reads the stored logging switch. */
    suspend fun setup(context: Context) {
        context.loadLoggingEnabled()
    }

    suspend fun setAllLoggingEnabled(context: Context, enabled: Boolean) {
        context.saveLoggingEnabled(enabled)
    }

    fun d(tag: String, message: String) {
        if (isLoggingOverrideFromServerEnabled) Log.d(TAG, "[$tag] $message")
    }

    fun i(tag: String, message: String) {
        if (isLoggingOverrideFromServerEnabled) Log.i(TAG, "[$tag] $message")
    }

    fun w(tag: String, message: String) {
        if (isLoggingOverrideFromServerEnabled) Log.w(TAG, "[$tag] $message")
    }

    fun e(tag: String, message: String) {
        Log.e(TAG, "[$tag] $message")
    }

    fun e(message: String, error: Throwable) {
        Log.e(TAG, message, error)
    }
}
