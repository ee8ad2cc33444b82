/*
 * Tracks power-save mode. isPowerSaveMode starts from PowerManager's current value, and each
 * ACTION_POWER_SAVE_MODE_CHANGED broadcast rereads it while enabled is true.
 */
package com.draratix.android.sdk.powersavemode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope

/** Follows power-save mode changes through a receiver registered on [context] while [enabled] is set. */
class DefaultPowerSaveModeListener(
    context: Context,
    private val powerManager: PowerManager,
    scope: CoroutineScope,
) : BroadcastReceiver(), PowerSaveModeListener, CoroutineScope by scope {

    val context: Context = context
    var enabled: Boolean = false

    override var isPowerSaveMode: Boolean = powerManager.isPowerSaveMode
        private set

    init {
        val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        // From API 33 a receiver is registered with an export flag; RECEIVER_NOT_EXPORTED keeps
        // other apps from sending to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
        enabled = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast only signals a change; the new value is read from powerManager.
        if (enabled) isPowerSaveMode = powerManager.isPowerSaveMode
    }
}
