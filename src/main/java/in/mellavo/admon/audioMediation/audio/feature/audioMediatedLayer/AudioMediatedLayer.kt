/*
 * Decides whether the audio mediated layer is switched on and serves its tuning values to callers.
 * initialize first runs loadRuntime, which picks one of two remote runtime strings by experiment
 * variant and parses it into the single AudioMediatedLayerRuntime this class owns. Only if that
 * succeeds does updateEligibility run, and it alone can set featureEnabled. Both steps report
 * their outcome to FeatureHealth. The getters read the shared runtime fields, which keep their
 * defaults when no variant matches.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AudioMediatedLayer: FeatureInterface {
    private val audioMediatedLayerRuntime = AudioMediatedLayerRuntime()
    /**
     * Starts false and is only ever set to true, by a passing eligibility check; nothing here
     * resets it.
     */
    var featureEnabled = false
        private set

    override suspend fun initialize() {
        Logger.d("Audio: Feature:","AudioMediatedLayer: initialize")
        // A failed load skips the eligibility check, so featureEnabled stays false.
        if(!loadRuntime()) {
            return
        }
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        Logger.d("Audio: Feature:","AudioMediatedLayer: loadRuntime")
        try {
            var runtimeData = ""
            var runtimeLoaded = false
            val runtimeV1 = AdmonMediation.instance.admonConfig.getRuntime("admon_audio_mediation_var1")
            val runtimeV2 = AdmonMediation.instance.admonConfig.getRuntime("admon_audio_mediation_var2")
            val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_audio_mediation")

            // Only variants 1 and 2 load anything, each from its own string; for example, variant
            // 2 with only var1 valid leaves runtimeLoaded false and runtimeData empty.
            if (experimentVariant == 1 && MediationUtil.isValidString(runtimeV1)) {
                runtimeLoaded = audioMediatedLayerRuntime.loadRuntime(runtimeV1)
                runtimeData = runtimeV1
            } else if (experimentVariant == 2 && MediationUtil.isValidString(runtimeV2)) {
                runtimeLoaded = audioMediatedLayerRuntime.loadRuntime(runtimeV2)
                runtimeData = runtimeV2
            }

            // The health report gets both the raw string and the parsed values, which show the
            // defaults when nothing was parsed.
            FeatureHealth.checkRuntime("AudioMediatedLayer", runtimeLoaded, runtimeData, audioMediatedLayerRuntime.toString())
            return runtimeLoaded
        }catch(e: Exception) {
            Logger.e("Audio: Feature:","AudioMediatedLayer: Could not get runtime or experiment for audioAds mediated layer", e)
            return false
        }
    }

    override suspend fun updateEligibility() {
        Logger.d("Audio: Feature:","AudioMediatedLayer: updateEligibility")
        var eligibilePass = true
        var displayData = ""
        var failureData = ""

        val adImpressionsTodayCount = AdmonMediation.instance.featureController.historicalClient.getRecordCountForAdType(6)
        // Fails only when both hold: count 2 with switch 0 fails, count 2 with switch 1 passes,
        // and count 4 passes whatever the switch.
        if (adImpressionsTodayCount < 4 && this.audioMediatedLayerRuntime.mediationLogicSwitch != 1) {
            // Each reason and value ends in '@', so further checks can append tokens in the same
            // form.
            failureData = "${failureData}imps_eligibility@"
            // the count shown in the health data is fetched again
            displayData = "$displayData${AdmonMediation.instance.featureController.historicalClient.getRecordCountForAdType(6)}@"
            eligibilePass = false
        }

        FeatureHealth.checkEligibility("AudioMediatedLayer", eligibilePass, failureData, displayData)

        if(!eligibilePass) {
            return
        }

        featureEnabled = true
        Logger.d("Audio: Feature:","AudioMediatedLayer: feature enabled")
    }

    /**
     * Every getter below returns the parsed value, or the default if no variant matched.
     */
    fun getMediationLogicSwitch(): Int {
        return audioMediatedLayerRuntime.mediationLogicSwitch
    }

    fun getRetryOnLoadFailSwitch(): Int {
        return audioMediatedLayerRuntime.retryOnLoadFailSwitch
    }

    fun getAudioMobRetrySwitch(): Int {
        return audioMediatedLayerRuntime.audioMobRetrySwitch
    }

    fun getAudioMediationSoundCheckLimit(): Int {
        return audioMediatedLayerRuntime.soundCheckLimit
    }

    fun getImpsCountForOdeeo(): Int {
        return audioMediatedLayerRuntime.impressionCountFromOdeeo
    }

    fun getOdeeoCPMMultiplier(): Double {
        return audioMediatedLayerRuntime.odeeoCPMMultiplier
    }

    fun getAudioMediationDestroyCount(): Int {
        return audioMediatedLayerRuntime.destroyCount
    }

    fun getMinCpmAudioMob(): Double {
        return audioMediatedLayerRuntime.minCPMAudioMob
    }

    /**
     * Requires exactly three entries and reads index 0; a runtime field such as "1_1" gives two
     * entries and so false.
     */
    fun getAudioMediationOdeeoSDKInitSwitch(): Boolean {
        if(this.audioMediatedLayerRuntime.sdkInitSwitch.size == 3) {
            return (this.audioMediatedLayerRuntime.sdkInitSwitch[0] == 1)
        }
        return false
    }

    /**
     * Same size rule as the previous getter, but reads index 1.
     */
    fun getAudioMediationAudioMobSDKInitSwitch(): Boolean {
        if(this.audioMediatedLayerRuntime.sdkInitSwitch.size == 3) {
            return (this.audioMediatedLayerRuntime.sdkInitSwitch[1] == 1)
        }
        return false
    }

}
