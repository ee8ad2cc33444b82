/*
 * Groups two audio features and initializes them in order: surfacing first, then the mediated
 * layer only if surfacing reports its feature enabled. Session data is taken only from surfacing.
 */
package `in`.mellavo.admon.audioMediation.audio.feature

import `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer.AudioMediatedLayer
import `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing.AudioSurfacing
import kotlinx.serialization.json.JsonObject

class AudioFeatureController {

    internal val audioSurfacing = AudioSurfacing()
    val audioMediatedLayer = AudioMediatedLayer()

    /**
     * Reads the layer's flag directly, even when initialize skipped the layer.
     */
    fun getAudioMediatedLayerEligibility(): Boolean {
        return audioMediatedLayer.featureEnabled
    }

    fun getAudioSurfacingEligibility(): Boolean {
        return audioSurfacing.getFeatureEnabled()
    }

    suspend fun initialize() {
        audioSurfacing.initialize()
        // When surfacing is disabled, the mediated layer is never initialized.
        if (! audioSurfacing.getFeatureEnabled())
            return
        audioMediatedLayer.initialize()
    }

    fun getSessionData(data: JsonObject) : JsonObject {
        return audioSurfacing.getSessionData(data)
    }
}
