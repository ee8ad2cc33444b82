/*
 * Exposes one-shot timers to a JavaScript engine under the name HYPRNativeTimer, registered as
 * soon as the bridge is constructed. Each timer id maps to a coroutine job that waits the interval
 * and then evaluates the callback script once. Starting or updating an id cancels its earlier job
 * first. updateTimer reuses the script saved by startNativeTimer, so it needs a prior start for
 * the same id.
 */
package imagecache

import com.draratix.android.sdk.utility.DraraTixLog
import app.jsengine.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeTimerBridge(
    internal val jsEngine: JsEngine,
    private val coroutineScope: CoroutineScope
) : NativeTimerHost {

    init {
        jsEngine.addInterface("HYPRNativeTimer", this)
    }

    /**
     * Maps timerIds to jobs.
     */
    internal val timers = hashMapOf<String, Job?>()

    /**
     * Maps timerIds to javascript callback script.
     */
    internal val callbacks = hashMapOf<String, String>()

    override fun startNativeTimer(id: String, interval: Long, callback: String) {
        DraraTixLog.d("DraraTixNativeTimer", "startNativeTimer($id, $interval)")
        callbacks[id] = callback
        timers[id]?.cancel()
        timers[id] = coroutineScope.launch {
            delay(interval)
            jsEngine.evaluate(callback)
        }
    }

    override fun stopTimer(id: String) {
        DraraTixLog.d("DraraTixNativeTimer", "stopTimer($id)")
        timers[id]?.cancel()
        // The id stays in the map with a null job, and its callback script is kept for a later
        // update.
        timers[id] = null
    }

    override fun updateTimer(id: String, interval: Long) {
        DraraTixLog.d("DraraTixNativeTimer", "updateTimer($id, $interval)")
        timers[id]?.cancel()
        timers[id] = coroutineScope.launch {
            delay(interval)
            jsEngine.evaluate(callbacks[id]!!)
        }
    }
}
