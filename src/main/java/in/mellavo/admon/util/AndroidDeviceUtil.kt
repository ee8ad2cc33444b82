/*
 * Reads device and app state for the mediation code: memory, battery, volume, network, screen size
 * and airplane mode. Every method except getRemainingMemoryForApplication takes the activity held
 * by AdmonMediationSettings.instance and asserts it is non-null, so that activity must be set
 * before any of them is called or they throw a NullPointerException. Each call queries a system
 * service, setting or sticky broadcast afresh and keeps no state between calls. Memory figures are
 * returned in whole megabytes.
 */
package `in`.mellavo.admon.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Debug
import android.provider.Settings
import android.util.DisplayMetrics
import `in`.mellavo.admon.AdmonMediationSettings
import kotlin.math.sqrt

object AndroidDeviceUtil {
    fun getAvailableMemory(): Long
    {
        val activity=AdmonMediationSettings.instance.activity!!
        val activityManager =activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // availMem is in bytes, and dividing by 1024*1024 truncates to whole megabytes, e.g.
        // 3,221,225,472 bytes gives 3072.
        return memoryInfo.availMem/ (1024 * 1024)
    }

    fun getBatteryPercentage(): Float
    {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val activity=AdmonMediationSettings.instance.activity!!
        // A null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null when there is none, which gives 0.
        val batteryStatus =activity.registerReceiver(null, filter)
            ?: return 0.0f
        val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Level is scaled against scale, e.g. level 45 with scale 50 gives 90.0.
        return level / scale.toFloat() * 100
    }

    fun getDeviceVolumePercentage(): Int
    {
        val activity = AdmonMediationSettings.instance.activity!!
        val audioManager=activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamType=AudioManager.STREAM_MUSIC
        val maxVolume=audioManager.getStreamMaxVolume(streamType)
        val currentVolume=audioManager.getStreamVolume(streamType)
        // Integer division truncates, e.g. volume 7 of a maximum 15 gives 700 / 15 = 46.
        return (currentVolume * 100) / maxVolume

    }

    fun getMemoryUsedByApplication(): Long
    {
        val activity=AdmonMediationSettings.instance.activity!!
        val activityManager=activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        // totalPss is in kilobytes, so dividing by 1024 gives this process's proportional memory
        // in whole megabytes.
        return memoryInfo.totalPss.toLong() / 1024
    }

    fun getNetworkConnectionSpeed(): Int
    {
        val activity=AdmonMediationSettings.instance.activity!!
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return if (networkInfo != null && networkInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // The estimate is in kbps, and dividing by 1000 gives whole Mbps, so a link under 1000
            // kbps reports 0, the same as having no internet-capable network.
            networkInfo.linkDownstreamBandwidthKbps / 1000
        } else {
            0
        }
    }

    fun getNetworkType(): String
    {
        val activity=AdmonMediationSettings.instance.activity!!
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val networkCapabilities = cm.getNetworkCapabilities(network)

        if (networkCapabilities != null) {
            val isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val isMobile = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

            // Wi-Fi is tested first, so a network with both transports reports "wifi"; any other
            // transport, such as ethernet, falls through to "no_internet".
            return when {
                isWifi -> "wifi"
                isMobile -> "mobile_data"
                else -> "no_internet"
            }
        }

        return "no_internet"
    }

    fun getRemainingMemoryForApplication(): Long
    {
        val runtime = Runtime.getRuntime()
        val totalMemory = runtime.maxMemory()
        val usedMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()
        // All three runtime figures are bytes, each truncated to megabytes before combining, e.g.
        // max 256 MB, total 64 MB and free 16 MB give 256 - 64 + 16 = 208.
        return (totalMemory / (1024 * 1024)) - (usedMemory / (1024 * 1024)) + (freeMemory / (1024 * 1024))
    }

    fun getScreenHeight(): Int
    {
        val activity=AdmonMediationSettings.instance.activity!!
        // Pixel sizes come from the activity's current resource metrics, so height and width swap
        // when the orientation changes.
        return activity.resources.displayMetrics.heightPixels
    }

    fun getScreenWidth(): Int
    {
        val activity=AdmonMediationSettings.instance.activity!!
        return activity.resources.displayMetrics.widthPixels
    }

    fun getTotalMemory(): Long
    {
        val activity=AdmonMediationSettings.instance.activity!!
        val activityManager =activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem/ (1024 * 1024)
    }

    fun isAirplaneModeOn(): Boolean
    {
        val activity=AdmonMediationSettings.instance.activity!!
        // The setting is read with a default of 0, so a missing value counts as off and any
        // non-zero value as on.
        return Settings.Global.getInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    fun isBatteryGettingCharged(): Boolean
    {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val activity = AdmonMediationSettings.instance.activity!!
        val status = activity.registerReceiver(null, filter) ?: return false
        val isCharging = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery also counts as charging; a missing status extra reads as -1 and gives
        // false.
        return isCharging == BatteryManager.BATTERY_STATUS_CHARGING || isCharging == BatteryManager.BATTERY_STATUS_FULL
    }

    fun isOnline(): Boolean
    {
        val activity = AdmonMediationSettings.instance.activity!!
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkCapabilities = connectivityManager.activeNetwork
        // Only the presence of an active network is checked, not its capabilities, so a connected
        // network without internet access still counts as online.
        return networkCapabilities!= null
    }

    fun isTablet(): Boolean
    {
        val metrics = DisplayMetrics()
        val activity=AdmonMediationSettings.instance.activity!!
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        // Pixels divided by densityDpi give rough inches, e.g. 1200x1920 at 240 dpi gives 5 by 8
        // inches and a diagonal of sqrt(89) ≈ 9.43, which passes the 7.0 cutoff.
        val widthInches = metrics.widthPixels / metrics.densityDpi.toDouble()
        val heightInches = metrics.heightPixels / metrics.densityDpi.toDouble()
        val screenDiagonal = sqrt((widthInches * widthInches + heightInches * heightInches).toDouble())
        return screenDiagonal >= 7.0
    }
}
