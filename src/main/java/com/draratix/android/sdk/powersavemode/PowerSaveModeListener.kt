package com.draratix.android.sdk.powersavemode

/** Knows whether the device is in power-save mode. */
interface PowerSaveModeListener {
    val isPowerSaveMode: Boolean
}
