/*
 * Forwards each device reading (memory, battery, volume, network and airplane mode) to the
 * platform utilities without caching, so every call returns the platform's current value.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

/**
 * Device state for the common code, read through the platform utilities on each call.
 */
object DeviceUtil {
    /**
     * A getter rather than a stored val, so AdmonMediation.instance is read again on each call
     * instead of once when the object is first used.
     */
    private val platform get() = AdmonMediation.instance.utilPlatform

    fun getAvailableMemory(): Long = platform.availableMemory
    fun getTotalMemory(): Long = platform.totalMemory
    fun getMemoryUsedByApplication(): Long = platform.memoryUsedByApplication
    fun getRemainingMemoryForApplication(): Long = platform.remainingMemoryForApplication
    fun getBatteryPercentage(): Float = platform.batteryPercentage
    fun isBatteryGettingCharged(): Boolean = platform.isBatteryGettingCharged
    fun getDeviceVolumePercentage(): Int = platform.deviceVolumePercentage
    fun getNetworkType(): String = platform.networkType
    fun getNetworkConnectionSpeed(): Int = platform.networkConnectionSpeed
    fun isAirplaneModeOn(): Boolean = platform.isAirplaneModeOn
    fun isOnline(): Boolean = platform.isOnline
}
