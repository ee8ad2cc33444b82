/*
 * After timeout milliseconds, evaluates any callback stored under key, then drops that key's timer
 * and callback.
 */
package imagecache

import kotlinx.coroutines.delay

suspend fun NativeTimerBridge.fireTimerOnce(timeout: Long, key: String) {
    delay(timeout)
    callbacks[key]?.let { jsEngine.evaluate(it) }
    timers.remove(key)
    callbacks.remove(key)
}
