package co.mellavo.crux_sdk_android.utils

import android.util.Log
import co.mellavo.crux_sdk_android.configProvider.GameLogger

/**
 * Hands an exception the SDK caught to the game's logger, or to Android's log while none is set.
 */
object ExceptionHandler {
    fun report(e: Throwable) {
        GameLogger.getLogger()?.reportException(e) ?: Log.e("crux", "Crux exception", e)
    }
}
