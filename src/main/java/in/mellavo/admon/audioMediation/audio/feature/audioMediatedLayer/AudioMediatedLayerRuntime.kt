/*
 * Holds the audio mediated layer's tuning values and fills them from one colon-separated runtime
 * string. The defaults below stay in effect until loadRuntime parses a string. toString writes the
 * fields joined by colons in the same order as parsing, so a health report lines up with the
 * input.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer

import `in`.mellavo.admon.util.Logger

class AudioMediatedLayerRuntime {
    /**
     * Three entries by default, matching the size check in AudioMediatedLayer's SDK init getters.
     */
    var sdkInitSwitch = listOf<Int>(1, 1, 1)
    var soundCheckLimit = 10
    var impressionCountFromOdeeo = 20
    var odeeoCPMMultiplier = 1.1
    var destroyCount = 3
    var retryOnLoadFailSwitch = 0
    var audioMobRetrySwitch = 1
    var minCPMAudioMob = 4.5
    var mediationLogicSwitch = 0

    override fun toString(): String {
        return "$sdkInitSwitch:$soundCheckLimit:$impressionCountFromOdeeo:$odeeoCPMMultiplier:$destroyCount:$retryOnLoadFailSwitch:$audioMobRetrySwitch:$minCPMAudioMob:$mediationLogicSwitch"
    }

    fun loadRuntime(runtimeData: String): Boolean {
        try {
            val runtimeDataSplit = runtimeData.split(":")
            // At least nine fields are needed and extra ones are ignored; for example
            // "1_0_1:10:20:1.1:3:0:1:4.5:1" gives sdkInitSwitch [1, 0, 1] and mediationLogicSwitch
            // 1.
            if(runtimeDataSplit.size < 9) {
                return false
            }

            // count walks positions 0 to 8 in the order of the assignments below, so reordering
            // them changes which field feeds which value.
            var count = 0

            // The first field is itself a list of integers split on underscores.
            sdkInitSwitch = runtimeDataSplit[count++].split("_").map{ it.toInt() }

            soundCheckLimit = runtimeDataSplit[count++].toInt()

            impressionCountFromOdeeo = runtimeDataSplit[count++].toInt()

            odeeoCPMMultiplier = runtimeDataSplit[count++].toDouble()

            destroyCount = runtimeDataSplit[count++].toInt()

            retryOnLoadFailSwitch = runtimeDataSplit[count++].toInt()

            audioMobRetrySwitch = runtimeDataSplit[count++].toInt()

            minCPMAudioMob = runtimeDataSplit[count++].toDouble()

            mediationLogicSwitch = runtimeDataSplit[count++].toInt()

            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: sdkInitSwitch $sdkInitSwitch")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: soundCheckLimit $soundCheckLimit")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: impressionCountFromOdeeo $impressionCountFromOdeeo")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: odeeoCPMMultiplier $odeeoCPMMultiplier")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: destroyCount $destroyCount")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: retryOnLoadFailSwitch $retryOnLoadFailSwitch")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: audioMobRetrySwitch $audioMobRetrySwitch")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: minCPMAudioMob $minCPMAudioMob")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: mediationLogicSwitch $mediationLogicSwitch")

            return true
        }catch (e: Exception) {
            Logger.e("Audio:", "AudioMediatedLayer: Could not parse runtime of Audio Mediated Layer Runtime", e)
            return false
        }
    }
}
