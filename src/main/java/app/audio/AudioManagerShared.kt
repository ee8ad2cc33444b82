package app.audio

import app.jsengine.JsEngine

/** Tells the core script's `HYPRAudioController` of volume changes. */
class AudioManagerShared(private val jsEngine: JsEngine) {
    fun volumeChanged(volume: Int) {
        jsEngine.invoke("HYPRAudioController.volumeChanged", volume)
    }
}
