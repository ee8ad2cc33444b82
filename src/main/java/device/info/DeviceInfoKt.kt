/*
 * Gathers hardware, power, display, network and system-settings signals from Android services and
 * stores them on the shared BidState.deviceExtensions object. Each signal is read inside its own
 * try block, so a missing service, a denied permission or any thrown error gives a neutral default
 * (0, false or "") and the remaining reads still run. populateDeviceExtensions and
 * populateUserSettings both write to the same object in place. The rest are standalone helpers: a
 * hex digest, settings lookups that never throw, a network-type code and a connectivity check.
 */
package device.info

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import bidding.BidState
import java.security.MessageDigest
import java.util.TimeZone
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions

/**
 * Returns the lowercase hex digest of input using the named MessageDigest algorithm; the Context
 * receiver is not used. Empty input, an unknown algorithm or any other error gives "".
 */
fun Context.hashString(input: String, algo: String): String {
    try {
        if (input == "")
            return ""
        val bytes = MessageDigest
            .getInstance(algo)
            .digest(input.toByteArray())
        val sb = StringBuffer()
        for (b in bytes) {
            // OR-ing 0x100 forces three hex digits, and substring(1) drops the leading 1, so every
            // byte gives exactly two digits: byte -1 gives 0x1FF, "1ff", then "ff"; byte 5 gives
            // "105", then "05".
            sb.append(Integer.toHexString(b.toInt() and 0XFF or 0X100).substring(1))
        }
        return sb.toString()
    } catch (e: Throwable) {
        return ""
    }
}

/**
 * Fills the hardware, power and network fields one after another, and each field has its own
 * fallback. The outer catch only guards what is left outside those blocks.
 */
fun populateDeviceExtensions(context: Context) {
    try {
        BidState.deviceExtensions.totalInternalMemory = try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.getBlockSizeLong()
            val totalBlocks = stat.getBlockCountLong();
            (totalBlocks * blockSize / 1024 / 1024).toInt()
        } catch (e: Throwable) {
            0
        }
        BidState.deviceExtensions.availableInternalMemory = try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.getBlockSizeLong()
            // Available blocks count only the space open to this app, so this can be lower than
            // the plain free space on the data partition.
            val availableBlocks = stat.getAvailableBlocksLong();
            (availableBlocks * blockSize / 1024 / 1024).toInt()
        } catch (e: Throwable) {
            0
        }

        BidState.deviceExtensions.batteryLevel = try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // This is the charge percentage (0 to 100) read directly from the battery service.
            batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Throwable) {
            0
        }

        BidState.deviceExtensions.batterySaver = try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isPowerSaveMode
        } catch (e: Throwable) {
            false
        }

        BidState.deviceExtensions.darkMode = try {
            if (context.resources != null && context.resources.configuration != null) {
                // Only UI_MODE_NIGHT_YES maps to true, so an undefined night mode is reported as
                // false, the same as light mode.
                val mask = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (mask) {
                    Configuration.UI_MODE_NIGHT_NO -> false
                    Configuration.UI_MODE_NIGHT_YES -> true
                    else -> false
                }
            } else {
                false
            }
        } catch (e: Throwable) {
            false
        }

        BidState.deviceExtensions.timeZone = try {
            TimeZone.getDefault().id
        } catch (e: Throwable) {
            ""
        }

        BidState.deviceExtensions.isVPN = try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // This scans every network the system knows about, not only the active one, and stops
            // at the first network with VPN transport.
            val networks: Array<Network> = connectivityManager.allNetworks
            var vpnInUse = false
            for (i in networks.indices) {
                val networkCapabilities: NetworkCapabilities? =
                    connectivityManager.getNetworkCapabilities(networks[i])
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    vpnInUse = true
                    break
                }
            }
            vpnInUse
        } catch (e: Throwable) {
            false
        }

        BidState.deviceExtensions.isSDCardAvl = try {
            // Only the MEDIA_MOUNTED state counts; read-only, removed or unmounted storage all
            // give false.
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        } catch (e: Throwable) {
            false
        }

        BidState.deviceExtensions.bluetoothOn = try {
            // Either permission must be granted; otherwise the adapter is never queried and the
            // value is false.
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ||
                    context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                val btAdapter = BluetoothAdapter.getDefaultAdapter();
                btAdapter != null && btAdapter.isEnabled
            } else {
                false
            }
        } catch (e: Throwable) {
            false
        }

        BidState.deviceExtensions.wired = try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.isWiredHeadsetOn
        } catch (e: Throwable) {
            false
        }

        BidState.deviceExtensions.memoryThreshold = try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            (memoryInfo.threshold / 1024 / 1024) .toInt()
        } catch (e: Throwable) {
            0
        }

        BidState.deviceExtensions.lowMemory = try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            memoryInfo.lowMemory
        } catch (e: Throwable) {
            false
        }

        // This field is always set to false here and is never derived from the device.
        BidState.deviceExtensions.debug = false
    } catch (e: Throwable) {
    }
}

/**
 * Copies a fixed list of Settings.Global and Settings.System values as raw strings into the same
 * deviceExtensions instance that populateDeviceExtensions fills.
 */
fun populateUserSettings(context: Context) {
    val contentResolver: ContentResolver = context.contentResolver
    // A fresh object on every call replaces the previous BidState.settingsExtensions wholesale.
    // The settings go into the device signals that every bid request carries.
    val extensions = BidState.deviceExtensions

    try {
        with(extensions) {
            // The helpers catch their own errors, so a failing lookup stores "" and the next
            // assignment still runs.
            airplaneMode = getGlobalSetting(contentResolver, Settings.Global.AIRPLANE_MODE_ON)
            alwaysFinishActivities = getGlobalSetting(contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES)
            appIdleConstants = getGlobalSetting(contentResolver, "app_idle_constants")
            appStandbyEnabled = getGlobalSetting(contentResolver, "app_standby_enabled")
            batteryStatsConstants = getGlobalSetting(contentResolver, "battery_stats_constants")
            dataRoaming1 = getGlobalSetting(contentResolver, "data_roaming1")
            dataRoaming = getGlobalSetting(contentResolver, Settings.Global.DATA_ROAMING)
            defaultRestrictBackgroundData = getGlobalSetting(contentResolver, "default_restrict_background_data")
            forceAllowOnExternal = getGlobalSetting(contentResolver, "force_allow_on_external")
            forceResizableActivities = getGlobalSetting(contentResolver, "force_resizable_activities")
            headsUpNotificationsEnabled = getGlobalSetting(contentResolver, "heads_up_notifications_enabled")
            lowPower = getGlobalSetting(contentResolver, "low_power")
            mobileDataAlwaysOn = getGlobalSetting(contentResolver, "mobile_data_always_on")
            // This is the only System setting inside the Global block; the remaining System
            // settings follow after the blank line.
            ringerMode = getSystemSetting(contentResolver, Settings.System.MODE_RINGER)
            musicInWhiteList = getGlobalSetting(contentResolver, "music_in_white_list")
            needTracking = getGlobalSetting(contentResolver, "need_tracking")
            nightDisplayForcedAutoModeAvailable = getGlobalSetting(contentResolver, "night_display_forced_auto_mode_available")
            packageVerifierEnable = getGlobalSetting(contentResolver, "package_verifier_enable")
            passportAdStatus = getGlobalSetting(contentResolver, "passport_ad_status")
            personalizedAdEnabled = getGlobalSetting(contentResolver, "personalized_ad_enabled")
            preferredNetworkMode = getGlobalSetting(contentResolver, "preferred_network_mode")
            setInstallLocation = getGlobalSetting(contentResolver, "set_install_location")
            stayOnWhilePluggedIn = getGlobalSetting(contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN)
            sysUidCpuPower = getGlobalSetting(contentResolver, "sys_uidcpupower")
            userAggregate = getGlobalSetting(contentResolver, "user_aggregate")
            wifiOn = getGlobalSetting(contentResolver, Settings.Global.WIFI_ON)
            zenMode = getGlobalSetting(contentResolver, "zen_mode")
            zramEnabled = getGlobalSetting(contentResolver, "zram_enabled")

            accelerometerRotation = getSystemSetting(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
            contrastAlpha = getSystemSetting(contentResolver, "contrast_alpha")
            darkModeEnable = getSystemSetting(contentResolver, "dark_mode_enable")
            deviceLevelList = getSystemSetting(contentResolver, "deviceLevelList")
            dimScreen = getSystemSetting(contentResolver, Settings.System.DIM_SCREEN)
            displayColorMode = getSystemSetting(contentResolver, "display_color_mode")
            fontScale = getSystemSetting(contentResolver, Settings.System.FONT_SCALE)
            smallWindow = getSystemSetting(contentResolver, "is_small_window")
            screenAutoBrightnessAdj = getSystemSetting(contentResolver, "screen_auto_brightness_adj")
            screenBrightness = getSystemSetting(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            screenBrightnessMode = getSystemSetting(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
            screenGameMode = getSystemSetting(contentResolver, "screen_game_mode")
            screenOffTimeout = getSystemSetting(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
            systemLocales = getSystemSetting(contentResolver, "system_locales")
            userRotation = getSystemSetting(contentResolver, Settings.System.USER_ROTATION)
            volumeMusic = getSystemSetting(contentResolver, Settings.System.VOLUME_MUSIC)
        }
    } catch (e: Throwable) {
    }
}

/**
 * Reads a Settings.Global value as a string, and any exception thrown during the lookup is
 * returned as "".
 */
fun getGlobalSetting(contentResolver: ContentResolver?, name: String?): String {
    return try {
        Settings.Global.getString(contentResolver, name)
    } catch (e: Throwable) {
        ""
    }
}

/**
 * This is the Settings.System counterpart of getGlobalSetting, with the same fallback to "".
 */
fun getSystemSetting(contentResolver: ContentResolver?, name: String?): String {
    return try {
        Settings.System.getString(contentResolver, name)
    } catch (e: Throwable) {
        ""
    }
}

// Returns 0 when unknown, 1 for ethernet, 2 for wifi, 3 for unknown cellular, 4 to 7 for 2G to 5G.
fun Context.getNetworkType(): Int {
    // The value stays 0 for transports other than ethernet, wifi and cellular, and for errors
    // caught below.
    var networkType = 0
    try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
        // A missing active network or missing capabilities is reported as 3, not 0.
        val nw = cm.activeNetwork ?: return 3
        val caps = cm.getNetworkCapabilities(nw) ?: return 3
        // Checks run in order, so a network that has both ethernet and wifi transports reports 1.
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return 1
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return 2
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // The cellular generation comes from the NetworkInfo subtype; for example,
                // NETWORK_TYPE_LTE gives 6 and an unlisted subtype gives 3.
                val nwInfo = cm.getNetworkInfo(nw) ?: return 3
                networkType = when (nwInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_IDEN -> 4
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_UMTS -> 5
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_LTE -> 6
                    TelephonyManager.NETWORK_TYPE_NR -> 7
                    else -> 3
                }
            }
        }
    } catch (e: Throwable) {
    }
    return networkType
}

/**
 * Returns true only when the receiver is non-null, ACCESS_NETWORK_STATE is granted and an active
 * network exists. Whether that network actually reaches the internet is not checked.
 */
fun Context?.isNetworkAvailable(): Boolean {
    var isConnected = false
    if (this == null) {
        return false
    }
    try {
        val cm: ConnectivityManager?
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val nw = cm.activeNetwork
            isConnected = nw != null
        }
    } catch (e: Throwable) {
    }
    return isConnected
}
