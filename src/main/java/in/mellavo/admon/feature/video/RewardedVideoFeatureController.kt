/*
 * Coordinates the rewarded-video feature modules: initialize starts each module that its config
 * flag allows, and popup, puzzle, session and grant calls go to the module that owns them.
 * setRvTriggerParameters parses the next video's parameters into rvShowParams and copies the
 * source into application data as the w2e trigger source. onRewardedVideoCompleted uses whatever
 * parameters were last set, or empty defaults, then resets them. It routes the reward to the
 * mystery box, the ladder or P2E tuning and returns any response as a JSON string.
 */
package `in`.mellavo.admon.feature.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.mysteryBox.MysteryBox
import `in`.mellavo.admon.feature.video.adSurfacingVideo.AdSurfacingVideo
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvAfterReward.RVAfterReward
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayers
import `in`.mellavo.admon.feature.video.rvLadder.RvLadder
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RewardedVideoFeatureController {
    private val adSurfacingVideo = AdSurfacingVideo()
    val reducedRewardedVideo = ReducedRewardedVideo()
    private val rvAfterReward = RVAfterReward()
    val rvCaching = RVCaching()
    private val rvCoolDownPayers = RVCoolDownPayers()
    internal val mysteryBox = MysteryBox()
    /**
     * Parameters for the pending video, replaced whole on each trigger call and reset to defaults
     * on completion or on a parse failure.
     */
    private var rvShowParams = RvShowParams()
    private val rvLadder = RvLadder()

    suspend fun initialize() {
        // Read once, so P2E being active skips ad surfacing video and the cool-down block
        // below.
        val isP2EActive =
            AdmonMediation.instance.featureController.p2EAdTuning.isP2EActive()
        if (AdmonMediation.instance.admonConfig.featureAdSurfacingVideoEnabled() && !isP2EActive) {
            adSurfacingVideo.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureReducedRewardedVideoEnabled()) {
            reducedRewardedVideo.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureRVAfterReward()) {
            rvAfterReward.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureRVCachingEnabled()) {
            rvCaching.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureRVCoolDownPayersEnabled() && !isP2EActive) {
            // Reads ad surfacing video's status only after that module's initialize step above has
            // run or been skipped.
            rvCoolDownPayers.updateAdSurfacingVideoFeatureStatus(adSurfacingVideo.isFeatureEnabled)
            rvCoolDownPayers.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureMysteryBoxEnabled()) {
            mysteryBox.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureRvLadderEnabled()) {
            rvLadder.initialize()
        }
    }

    fun onPopupDismissed(data: JsonObject) {
        try {
            // A missing or null popup becomes an empty string, which isValidString checks before
            // the name is matched; only rvAfterReward popups are handled.
            val popupName: String = data["popup"]?.jsonPrimitive?.contentOrNull ?: ""
            if (MediationUtil.isValidString(popupName)) {
                if (popupName == "rvAfterReward") {
                    rvAfterReward.onPopupDismissed(data)
                }
            }
        } catch (exception: Exception) {
            Logger.e(
                "Mediation: Max: Feature:",
                "Exception in onPopupDismissed in video feature controller"
            )
        }
    }

    fun onPuzzleClear() {
        rvAfterReward.onPuzzleClear()
    }

    fun onRewardedVideoCompleted(skipRewards: Boolean): String {
        var result = ""
        // Both values are captured before the params are reset, so a later completion cannot
        // reuse this source or cooldownFeatureUsed.
        val source = rvShowParams.source
        val cooldownFeatureUsed = rvShowParams.cooldownFeatureUsed
        rvShowParams = RvShowParams()
        rvShowParams.source = ""
        AdmonMediation.instance.applicationData.clearW2eTriggerSource()
        // Example: mystery_box with skipRewards false and a non-empty box response gives
        // {"mystery_box":"..."}, while w2e_ladder only notifies the ladder and adds no key.
        val data = buildJsonObject {
            if (source == "mystery_box" && !skipRewards) {
                val response = mysteryBox.onRvCompleted(source)
                if (response.isNotEmpty()) {
                    put("mystery_box", JsonPrimitive(response))
                }
            }
            if (source == "w2e_ladder" && !skipRewards) {
                rvLadder.onRvCompleted(source)
            }

            if(cooldownFeatureUsed == "p2eAdTuning" && !skipRewards){
                AdmonMediation.instance.featureController.p2EAdTuning.onW2EAdHidden()
            }
        }
        // An empty object gives an empty string rather than "{}", so callers can test for no
        // result.
        if (data.isNotEmpty()) {
            result = data.toString()
        }
        return result
    }

    fun getGrantApprovedData(data: JsonObject): JsonObject {
        return rvAfterReward.getRvAfterRewardData(data)
    }

    fun getSessionData(data: JsonObject): JsonObject {
        // Session data goes through ad surfacing video first, and rvAfterReward then adds to that
        // output.
        val sessionData = adSurfacingVideo.getSessionData(data)
        return rvAfterReward.getSessionData(sessionData)
    }

    fun setAdSurfacingValuesReceived() {
        // The callback flag is set before the recalculation, so calculateValues sees it.
        rvCoolDownPayers.updateAdSurfacingCallbackReceived()
        rvCoolDownPayers.calculateValues()
    }

    fun setRvTriggerParameters(data: String) {
        try {
            if (data.length > 0) {
                // Extra payload keys are ignored, and missing keys take the empty defaults.
                val json = Json {
                    ignoreUnknownKeys = true
                }
                rvShowParams = json.decodeFromString<RvShowParams>(data)
                val source = rvShowParams.source
                // A blank source leaves any earlier w2e trigger source in application data as it
                // was.
                if (!source.isBlank()) {
                    AdmonMediation.instance.applicationData.setW2eTriggerSource(rvShowParams.source)
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "RewardedVideoFeatureController: Error parsing JSON: ${e.message}")
            // On failure the params fall back to defaults, so a malformed payload also discards
            // the params set before it.
            rvShowParams = RvShowParams()
        }
    }
}
