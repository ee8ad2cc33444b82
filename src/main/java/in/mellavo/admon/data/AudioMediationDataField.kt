package `in`.mellavo.admon.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The audio ad counters behind AudioMediationData, to and from JSON.
 */
class AudioMediationDataField {
    var audioAdPuzzleGap = 0
    var numAudioSeenOnAPuzzle = 0

    /** Only keys present are applied; a present key without a whole number gives 0. */
    fun parseJson(data: JsonObject) {
        if (data.containsKey("audioAdPuzzleGap")) {
            audioAdPuzzleGap = data["audioAdPuzzleGap"]?.jsonPrimitive?.intOrNull ?: 0
        }
        if (data.containsKey("numAudioSeenOnAPuzzle")) {
            numAudioSeenOnAPuzzle = data["numAudioSeenOnAPuzzle"]?.jsonPrimitive?.intOrNull ?: 0
        }
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("audioAdPuzzleGap", audioAdPuzzleGap)
        put("numAudioSeenOnAPuzzle", numAudioSeenOnAPuzzle)
    }
}
