/*
 * Supplies Android implementations of the device, timing, logging, file, network and
 * background-scheduling utilities that shared code needs. Most properties are computed getters
 * that query AndroidDeviceUtil or the clock on every read, so no value is cached. Methods that
 * need a Context take it from AdmonMediationSettings.instance.activity. getBuildNumber requires
 * that activity to be set, while the background sync methods return silently when it is null.
 */
package `in`.mellavo.admon

import android.content.Context
import android.util.Log
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.AndroidDownloadManager
import `in`.mellavo.admon.util.AndroidFileManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.WorkManagerHelper
import java.util.Calendar
import java.util.Formatter
import java.util.Locale

class AndroidUtilPlatform : UtilPlatform {
    override val isAndroid: Boolean get() = true
    override val isOnline: Boolean get() = AndroidDeviceUtil.isOnline()
    override val isAirplaneModeOn: Boolean get() = AndroidDeviceUtil.isAirplaneModeOn()
    override val isBatteryGettingCharged: Boolean get() = AndroidDeviceUtil.isBatteryGettingCharged()
    override val batteryPercentage: Float get() = AndroidDeviceUtil.getBatteryPercentage()
    override val totalMemory: Long get() = AndroidDeviceUtil.getTotalMemory()
    override val availableMemory: Long get() = AndroidDeviceUtil.getAvailableMemory()
    override val memoryUsedByApplication: Long get() = AndroidDeviceUtil.getMemoryUsedByApplication()
    override val remainingMemoryForApplication: Long get() = AndroidDeviceUtil.getRemainingMemoryForApplication()
    /**
     * This is the offset of the default time zone from UTC in milliseconds at the current instant,
     * so daylight saving is included; UTC+5:30 gives 19800000.
     */
    override val localTimeOffset: Long get() {
        val c = java.util.Calendar.getInstance()
        return c.timeZone.getOffset(c.timeInMillis).toLong()
    }
    override val networkType: String get() = AndroidDeviceUtil.getNetworkType()
    override val networkConnectionSpeed: Int get() = AndroidDeviceUtil.getNetworkConnectionSpeed()
    override val deviceVolumePercentage: Int get() = AndroidDeviceUtil.getDeviceVolumePercentage()
    /**
     * Wall-clock epoch milliseconds, read fresh on every access.
     */
    override val timestampNativeMs: Long get() = Calendar.getInstance().timeInMillis

    override fun getBuildNumber(): Int {
        // The !! throws NullPointerException if no activity has been set yet.
        val context: Context = AdmonMediationSettings.instance.activity!!
        // versionCode is the integer build number of the installed package.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    override fun isIOS(): Boolean {
        return false
    }

    override fun log(logLevel: Logger.LogLevel, tag: String, message: String) {
        // DEBUG messages are dropped; only WARN and ERROR reach Logcat.
        when (logLevel) {
            Logger.LogLevel.DEBUG -> {}
            Logger.LogLevel.WARN -> Log.w(tag, message)
            Logger.LogLevel.ERROR -> Log.e(tag, message)
        }
    }

    override fun readFile(source: String): String {
        return AndroidFileManager.readFile(source)
    }

    override fun writeFile(destination: String, content: String) {
        AndroidFileManager.writeFile(destination, content)
    }

    override fun downloadFile(source: String, callback: DownloadManagerCallback) {
        AndroidDownloadManager.downloadFile(source, callback)
    }

    override fun sendRequest(url: String, controller: String, action: String, data: Map<String, String>, userHashParams: String, callback: DownloadManagerCallback) {
        // data is copied into a new mutable map because sendRequest takes one, so the caller's map
        // is left unchanged.
        AndroidDownloadManager.sendRequest(url, controller, action, data.toMutableMap(), userHashParams, callback)
    }

    override fun scheduleBackgroundSync() {
        // Without an activity, no work is scheduled and no error is raised; cancelBackgroundSync
        // behaves the same way.
        val activity = AdmonMediationSettings.instance.activity ?: return
        WorkManagerHelper.scheduleSync(activity)
    }

    override fun cancelBackgroundSync() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        WorkManagerHelper.cancelSync(activity)
    }

    override fun formatStringDouble(number: Double, format: String): String {
        // Locale.US fixes the decimal separator, so format "%.2f" with 3.14159 yields "3.14"
        // whatever the device locale.
        val formatter = Formatter(Locale.US)
        formatter.format(format, number)
        val result = formatter.toString()
        // The result string is taken before the formatter is closed.
        formatter.close()
        return result
    }
}
