/*
 * Registers itself with the script engine as HYPRAudioEventPublisher. It forwards the audio start
 * and end events it receives to the app's audio ad listener, in the given scope.
 */
package app.audio

import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.core.draraTixDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hands the ads' audio events from the core script (`HYPRAudioEventPublisher`) to the app's listener. */
class AudioEventPublisher(jsEngine: JsEngine, private val scope: CoroutineScope) {
    init {
        jsEngine.addInterface("HYPRAudioEventPublisher", this)
    }

    @RetainMethodSignature
    fun publishAudioEvent(event: String) {
        scope.launch {
            // If no listener is set when the coroutine runs, the event is dropped.
            val listener = draraTixDelegate.audioAdListener ?: return@launch
            // Event names other than audio_start and audio_end are ignored.
            when (event) {
                "audio_start" -> listener.onAdAudioStart()
                "audio_end" -> listener.onAdAudioEnd()
            }
        }
    }
}
