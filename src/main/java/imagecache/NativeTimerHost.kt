package imagecache

/** The timers the core script runs natively (`HYPRNativeTimer`). */
interface NativeTimerHost {
    fun startNativeTimer(id: String, interval: Long, callback: String)
    fun stopTimer(id: String)
    fun updateTimer(id: String, interval: Long)
}
