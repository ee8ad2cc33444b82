/*
 * Exposes the media stream's volume to the script as HYPRAudioManager, and pushes changes to
 * AudioManagerShared. A content observer on the system settings wakes on any change. After 100 ms
 * without a further change, it reports the current volume as a percentage.
 */
package app.audio

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.media.AudioManager as SystemAudioManager

/** Watches the media volume and reports it to the core script (`HYPRAudioManager.getVolume`). */
class AudioManager(
    val context: Context,
    private val scope: CoroutineScope,
    private val audioManagerShared: AudioManagerShared,
    jsEngine: JsEngine,
) {
    private val systemAudio = context.getSystemService(Context.AUDIO_SERVICE) as SystemAudioManager

    /** Collapses a burst of settings changes into one report, 100 ms after the last. */
    inner class VolumeObserver : ContentObserver(Handler(Looper.getMainLooper())) {
        /**
         * Holds the pending report. Each new change cancels it and starts another, so only the
         * last change in a burst reports.
         */
        var job: Job? = null
        val lastChange = AtomicLong(0L)

        override fun onChange(selfChange: Boolean) {
            lastChange.set(System.currentTimeMillis())
            job?.cancel()
            job = scope.launch {
                // For example, changes at 0, 40 and 90 ms give a single report at about 190 ms.
                delay(100)
                audioManagerShared.volumeChanged(getVolume())
            }
        }
    }

    val volumeObserver = VolumeObserver()

    init {
        jsEngine.addInterface("HYPRAudioManager", this)
        // Passing true also watches descendant URIs, so a change to any system setting calls
        // onChange, not only a volume change.
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
    }

    /** The media volume in percent. */
    @RetainMethodSignature
    fun getVolume(): Int {
        val max = systemAudio.getStreamMaxVolume(SystemAudioManager.STREAM_MUSIC)
        // Integer division scales the volume to 0–100; for example, volume 7 of a max of 15 gives
        // 46. A zero max returns 0 instead of dividing by zero.
        return if (max == 0) 0 else systemAudio.getStreamVolume(SystemAudioManager.STREAM_MUSIC) * 100 / max
    }
}
