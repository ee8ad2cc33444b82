package `in`.mellavo.admon.audioMediation.audio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AudioPlatform
import `in`.mellavo.admon.audioMediation.audio.audioMob.AudioMobController
import `in`.mellavo.admon.audioMediation.audio.feature.AudioFeatureController
import `in`.mellavo.admon.audioMediation.audio.odeeo.OdeeoController
import `in`.mellavo.admon.audioPlatform as defaultAudioPlatform
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject

/**
 * Audio ads of the single audio mediation: decides on a screen change or word clear whether an
 * audio ad may play (AudioSurfacing rules), picks AudioMob or Odeeo (by CPM with the
 * AudioMediatedLayer, else AudioMob first with Odeeo as fallback), and keeps the per-puzzle counts.
 */
class AudioController {
    val audioPlatform: AudioPlatform = defaultAudioPlatform
    val audioFeatureController = AudioFeatureController()
    val audioMobController = AudioMobController(this)
    val odeeoController = OdeeoController(this)

    var audioAdsEligibility = false
        private set
    var consentStatus = false
        private set
    /** Odeeo starts only after the UID integration is done (UIDIntegration.onProcessComplete). */
    var isOdeeoSdkInitPending = false
    private var placementNamePlaying = ""
    private var lastTriggeredNetwork = ""
    private var uiVariant = 0

    val destroyCount: Int
        get() = audioFeatureController.audioMediatedLayer.getAudioMediationDestroyCount()

    private val surfacing get() = audioFeatureController.audioSurfacing
    private val mediatedLayer get() = audioFeatureController.audioMediatedLayer
    private val data get() = AdmonMediation.instance.audioMediation.audioMediationData

    suspend fun initialize(consent: Boolean) {
        consentStatus = consent
        audioFeatureController.initialize()
        audioAdsEligibility = audioFeatureController.getAudioSurfacingEligibility()
        Logger.d("Audio:", "AudioController: initialize: eligible $audioAdsEligibility")
        if (!audioAdsEligibility) return
        uiVariant = surfacing.getAudioAdsUIVariant()
        if (AdmonMediation.instance.featureController.uidIntegration.isFeatureEnabled()) {
            isOdeeoSdkInitPending = true
            initialiseAudioMob(consent)
        } else {
            updateAdsEligibility(consent)
        }
    }

    private fun initialiseAudioMob(consent: Boolean) {
        audioMobController.updateConsentStatus(consent)
        if (!mediatedLayer.featureEnabled || mediatedLayer.getAudioMediationAudioMobSDKInitSwitch()) {
            audioMobController.initialiseAudioMobSDK()
        }
    }

    /** Sets consent on both networks and starts the SDKs the mediated layer allows. */
    fun updateAdsEligibility(consent: Boolean) {
        consentStatus = consent
        initialiseAudioMob(consent)
        odeeoController.updateConsentStatus(consent)
        val odeeoOn = !mediatedLayer.featureEnabled || mediatedLayer.getAudioMediationOdeeoSDKInitSwitch()
        odeeoController.updateOdeeoAdsEligibility(odeeoOn, uiVariant)
    }

    fun getSessionData(data: JsonObject): JsonObject = audioFeatureController.getSessionData(data)

    fun handleActivityState(isActive: Boolean) {
        audioMobController.handleActivityState(isActive)
        odeeoController.handleActivityState(isActive)
    }

    fun setPlacementNamePlaying(name: String) {
        placementNamePlaying = name
    }

    /** A new puzzle: the per-puzzle count restarts and the puzzle gap counts down. */
    fun resetAudioAdsParams() {
        val audioData = data ?: return
        audioData.setNumAudioSeenOnAPuzzle(0)
        if (audioData.getAudioAdPuzzleGap() > 0) audioData.setAudioAdPuzzleGap(audioData.getAudioAdPuzzleGap() - 1)
    }

    /**
     * On a trigger screen an ad may start; on a continue screen a playing ad goes on; elsewhere it
     * is closed. A positive grid-overlap UI variant from the game replaces the runtime one.
     */
    fun onScreenChange(gridOverlapUiVariant: Int, gridOverlapUiVariantOnWords: Int) {
        val screen = AdmonMediation.instance.applicationData.screen
        val config = AdmonMediation.instance.admonConfig
        when {
            config.getAudioTriggerScreens().any { it == screen } -> ExecutorUtil.launchDefault { checkAndShowAd(gridOverlapUiVariant) }
            placementNamePlaying.isNotEmpty() && config.getAudioContinueScreens().none { it == screen } -> forceCloseAd("screen_change")
        }
        if (gridOverlapUiVariantOnWords > 0) Logger.d("Audio:", "AudioController: ui variant on words $gridOverlapUiVariantOnWords")
    }

    /** A cleared word is another chance on a trigger screen, with the game's words UI variant. */
    fun onWordClear(gridOverlapUiVariantOnWords: Int) {
        val screen = AdmonMediation.instance.applicationData.screen
        if (AdmonMediation.instance.admonConfig.getAudioTriggerScreens().any { it == screen }) {
            ExecutorUtil.launchDefault { checkAndShowAd(gridOverlapUiVariantOnWords) }
        }
    }

    /** The reason an audio ad may not start now, or "" when it may. */
    private fun triggerFailReason(): String {
        val audioData = data ?: return "no_data"
        val applicationData = AdmonMediation.instance.applicationData
        val now = MediationUtil.getCurrentTimestamp()
        val lastAdTimes = listOf(applicationData.getLastInterstitialCloseTime(), applicationData.getLastRewardedVideoCloseTime(), applicationData.getLastAudioCloseTime())
        return when {
            placementNamePlaying.isNotEmpty() -> "playing"
            audioData.getNumAudioSeenOnAPuzzle() >= surfacing.getMaxAudioAdsLimit() -> "max_ads"
            audioData.getAudioAdPuzzleGap() > 0 -> "puzzle_gap"
            !surfacing.getScreenSwitch().contains(1) -> "screen_switch"
            surfacing.getLastAdsSwitch().indices.any { surfacing.getLastAdsSwitch()[it] == 1 &&
                now - lastAdTimes.getOrElse(it) { 0L } < surfacing.getTimeLastAds().getOrElse(it) { 0 } } -> "last_ads"
            now - applicationData.getPuzzleOpenTime() < surfacing.getTimeFromPuzzleStart() -> "puzzle_start"
            surfacing.isSoundSwitchEnabled() && DeviceUtil.getDeviceVolumePercentage() <= mediatedLayer.getAudioMediationSoundCheckLimit() -> "sound"
            AdmonMediation.instance.audioMediationListeners?.isGameSpecificAudioTriggerFail() == true -> "game"
            else -> ""
        }
    }

    private suspend fun checkAndShowAd(gridOverlapUiVariant: Int) {
        val reason = triggerFailReason()
        if (surfacing.getGridCellOverlapSwitch() == 1 && gridOverlapUiVariant > 0) {
            audioMobController.updateUiVariant(gridOverlapUiVariant)
            odeeoController.updateUiVariant(gridOverlapUiVariant)
        }
        val network = if (reason.isEmpty()) chooseNetwork() else ""
        AdmonMediation.instance.audioMediation.trackAd("trigger", if (network.isEmpty()) "fail" else "success", reason, network, "")
        if (network.isNotEmpty()) showOn(network)
    }

    /** The network to show on now, or "" when neither has an ad. */
    private suspend fun chooseNetwork(): String {
        val audioMobAvailable = audioMobController.isAdAvailable()
        val odeeoAvailable = odeeoController.isAdAvailable()
        if (mediatedLayer.featureEnabled) {
            val audioMobCpm = if (audioMobAvailable) audioMobController.getAvailableCPM() else -1.0
            val odeeoCpm = if (odeeoAvailable) odeeoController.getExpectedCpm() else -1.0
            return when {
                audioMobAvailable && audioMobCpm >= mediatedLayer.getMinCpmAudioMob() && audioMobCpm >= odeeoCpm -> "audiomob"
                odeeoAvailable -> "odeeo"
                audioMobAvailable -> "audiomob"
                else -> ""
            }
        }
        return when {
            audioMobAvailable -> "audiomob"
            odeeoAvailable && surfacing.getFallbackSwitch() == 1 -> "odeeo"
            else -> ""
        }
    }

    private fun showOn(network: String) {
        lastTriggeredNetwork = network
        if (network == "audiomob") audioMobController.showAd() else odeeoController.showAd()
    }

    /** After a failed AudioMob request, the other network is tried when the runtime allows. */
    fun checkAndRetryOnViewFail() {
        if (lastTriggeredNetwork.isEmpty() || placementNamePlaying.isNotEmpty()) return
        val retry = if (lastTriggeredNetwork == "audiomob") mediatedLayer.getRetryOnLoadFailSwitch() == 1
        else mediatedLayer.getAudioMobRetrySwitch() == 1
        val other = if (lastTriggeredNetwork == "audiomob") "odeeo" else "audiomob"
        lastTriggeredNetwork = ""
        val available = if (other == "odeeo") odeeoController.isAdAvailable() else audioMobController.isAdAvailable()
        if (retry && available) showOn(other)
    }

    /**
     * After delaySeconds, a show on network that did not start counts as a view fail, tracked and
     * retried on the other network when retry is set.
     */
    fun handleViewFail(delaySeconds: Int, network: String, type: String, retry: Boolean) {
        ExecutorUtil.scheduleTask({
            if (placementNamePlaying != network && lastTriggeredNetwork == network) {
                AdmonMediation.instance.audioMediation.trackAdWithNetwork(network, "view_fail", type)
                if (retry) checkAndRetryOnViewFail() else lastTriggeredNetwork = ""
            }
        }, delaySeconds * 1000L)
    }

    /** Destroys the loaded ads of the networks other than network, so fresh ones load. */
    fun forceDestroyAds(network: String) {
        if (network != "odeeo") odeeoController.destroyAd(true)
    }

    private fun forceCloseAd(reason: String) {
        Logger.d("Audio:", "AudioController: forceCloseAd $placementNamePlaying $reason")
        when (placementNamePlaying) {
            "audiomob" -> audioMobController.forceCloseAd()
            "odeeo" -> odeeoController.forceCloseAd()
        }
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(placementNamePlaying, "force_close", reason)
    }

    /** The player skipped the ad in the game's UI. */
    fun setIsAudioAdCanceledByUser() {
        if (placementNamePlaying.isNotEmpty()) forceCloseAd("user_cancel")
    }

    fun afterAudioAdView() {
        lastTriggeredNetwork = ""
        AdmonMediation.instance.applicationData.setLastAudioViewTime()
        data?.let {
            it.setNumAudioSeenOnAPuzzle(it.getNumAudioSeenOnAPuzzle() + 1)
            it.setAudioAdPuzzleGap(surfacing.getAudioPuzzleGap())
        }
        val listeners = AdmonMediation.instance.audioMediationListeners
        listeners?.onAudioAdDisplayed()
        listeners?.showAudioAdToasterOnStart(uiVariant, surfacing.getAudioCountdownTime())
    }

    fun afterAudioAdClose() {
        val applicationData = AdmonMediation.instance.applicationData
        applicationData.setLastAudioCloseTime()
        applicationData.setLastAudioCloseTimestamp(MediationUtil.getCurrentTimestamp())
        val listeners = AdmonMediation.instance.audioMediationListeners
        listeners?.onAudioAdClosed()
        listeners?.showAudioAdToasterOnEnd(uiVariant)
    }

    /** Records an audio impression (revenue in USD) in the history, tracking and revenue callback. */
    fun onAudioImpressionReceived(network: String, placementId: String, adType: String, sessionId: String, revenue: Double) {
        val mediationSource = if (network == "odeeo") 2 else 7
        AdmonMediation.instance.featureController.historicalClient.onImpressionReceived(network, 6, 6, mediationSource, revenue, 1.0)
        AdmonMediation.instance.audioMediation.trackILRDWithNetwork(network, placementId, adType, sessionId, revenue)
        AdmonMediation.instance.mediationListeners?.onAdRevenuePaid(
            "AUDIO", placementId, network, placementId, MediationUtil.formatStringDouble(revenue, "%.12f"), "AUDIO", mediationSource, "audio"
        )
    }
}
