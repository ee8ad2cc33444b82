/*
 * Sends prefixed messages to the platform logger under a single tag, at error, warning and debug
 * levels, with filter labels naming the area that logged. Each method drops the message when its
 * filter is exactly DEBUGGING and test mode is off. Both error variants also pass an exception to
 * the config's exception reporting, so errors go to two places.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object Logger {
    private const val TAG = "Admon"
    const val ADMON_MEDIATION = "AdmonMediation:"
    const val AUDIO = "Audio:"
    /**
     * Labels nest by concatenation, so MAX_FEATURE becomes "Mediation: Max: Feature:".
     */
    const val AUDIO_FEATURE = AUDIO + " Feature:"
    const val AUDIO_CACHING = AUDIO + " Caching"
    const val AUTOMATION = "Automation:"
    const val CONFIG = "Config:"
    const val DATA = "Data:"
    const val HEALTH_CONFIG = "Health: Config:"
    const val DEBUGGING = "Debug:"
    const val FEATURE = "Feature:"
    const val HEALTH_FEATURE = "Health: Feature:"
    const val HEALTH_MEDIATION = "Health: Mediation:"
    const val MEDIATION = "Mediation:"
    const val MAX = MEDIATION + " Max:"
    const val MAX_FEATURE = MAX + " Feature:"
    const val MULTI_MEDIATION = "MultiMediation:"
    const val POSTBID = "PostBid:"
    const val TRACKING = "Tracking:"
    const val UTIL = "Util:"
    const val USER_DATA = "UserData:"
    const val CUSTOM_ADAPTER = "customAdapter: "

    fun e(filter: String, message: String) {
        // The check is exact string equality, so a filter that only contains the debug label is
        // still logged.
        if (filter == DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.ERROR, TAG, "Admon: ERR: $filter $message")
        // The new Exception carries only the message and a stack trace taken here, not at the
        // caller.
        AdmonMediation.instance.admonConfig.logException(Exception(message))
    }

    fun e(filter: String, message: String, exception: Exception) {
        if (filter == DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.ERROR, TAG, "Admon: ERR: $filter $message. Reason - ${exception.message}")
        AdmonMediation.instance.admonConfig.logException(exception)
    }

    fun d(filter: String, message: String) {
        if (filter == DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.DEBUG, TAG, "Admon: $filter $message")
    }

    /**
     * With the empty filter the output reads "Admon:  message", with two spaces.
     */
    fun d(message: String) = d("", message)

    fun w(filter: String, message: String) {
        if (filter == DEBUGGING && !AdmonMediation.instance.admonConfig.testMode()) return
        AdmonMediation.instance.utilPlatform.log(LogLevel.WARN, TAG, "Admon: WARN: $filter $message")
    }

    enum class LogLevel {DEBUG, WARN, ERROR}
}
