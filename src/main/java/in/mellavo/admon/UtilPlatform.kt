/*
 * Declares the device, file, logging and network helpers the mediation reads, as read-only
 * properties and methods that each implementation supplies. getUtilPlatform builds a new
 * AndroidUtilPlatform on every call.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger

/**
 * The platform side of the mediation, implemented by AndroidUtilPlatform.
 */
interface UtilPlatform {
    /**
     * Declared as val, these cannot be assigned through the interface, but an implementation may
     * still compute a fresh value on each read.
     */
    val isAndroid: Boolean
    val isOnline: Boolean
    val isAirplaneModeOn: Boolean
    val isBatteryGettingCharged: Boolean
    val batteryPercentage: Float
    val totalMemory: Long
    val availableMemory: Long
    val memoryUsedByApplication: Long
    val remainingMemoryForApplication: Long
    val localTimeOffset: Long
    val networkType: String
    val networkConnectionSpeed: Int
    val deviceVolumePercentage: Int
    val timestampNativeMs: Long
    fun getBuildNumber(): Int
    fun isIOS(): Boolean
    fun log(logLevel: Logger.LogLevel, tag: String, message: String)
    fun readFile(source: String): String
    fun writeFile(destination: String, content: String)
    /**
     * Results come back through DownloadManagerCallback rather than a return value, for both
     * downloads and server requests.
     */
    fun downloadFile(source: String, callback: DownloadManagerCallback)
    fun sendRequest(url: String, controller: String, action: String, data: Map<String, String>, userHashParams: String, callback: DownloadManagerCallback)
    fun scheduleBackgroundSync()
    fun cancelBackgroundSync()
    fun formatStringDouble(number: Double, format: String): String
}

fun getUtilPlatform(): UtilPlatform = AndroidUtilPlatform()
