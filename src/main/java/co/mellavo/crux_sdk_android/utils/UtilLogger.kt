package co.mellavo.crux_sdk_android.utils

import android.util.Log
import co.mellavo.crux_sdk_android.configProvider.GameLogger

/**
 * The SDK's log: Android's log under the tag, and the game's logger when one is set.
 */
class UtilLogger {
    fun debug(tag: String = TAG, descriptionLine: String) {
        Log.d(tag, descriptionLine)
        GameLogger.getLogger()?.log(tag, descriptionLine)
    }

    fun info(tag: String = TAG, descriptionLine: String) {
        Log.i(tag, descriptionLine)
        GameLogger.getLogger()?.log(tag, descriptionLine)
    }

    fun error(tag: String = TAG, descriptionLine: String) {
        Log.e(tag, descriptionLine)
        GameLogger.getLogger()?.log(tag, descriptionLine)
    }

    private companion object {
        const val TAG = "crux"
    }
}
