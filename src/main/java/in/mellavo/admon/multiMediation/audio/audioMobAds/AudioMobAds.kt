/*
 * Connects an audio ad SDK, reached through an AudioPlatform, to the mediation layer. Calls from
 * the mediation side start the SDK and load, check and show ad units through the skippable
 * controller. SDK callbacks pass events on to the decision maker, the audio controller and
 * tracking. State lives in this singleton, and the order of calls matters: set consent before
 * initialize, because initialize reads consentGranted only once. Every request is refused until
 * onSdkInitialized sets initialized.
 */
package `in`.mellavo.admon.multiMediation.audio.audioMobAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AudioPlatform
import `in`.mellavo.admon.audioPlatform
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.skippableAds.AudioMobSkippableController
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

object AudioMobAds {

    /**
     * Every pause, resume, force-close and initialization command to the SDK goes through this
     * platform object.
     */
    private var platform: AudioPlatform = audioPlatform
    /**
     * Only onSdkInitialized sets this flag, and every request and lifecycle hook checks it first,
     * so nothing reaches the SDK before that callback.
     */
    private var initialized: Boolean = false
    /**
     * Set by onAdStarted and cleared by onAdClosed, onAdPlaybackStopped and onAdPlaybackSkipped.
     * While it is true, showAnyAdUnitAvailable refuses to show another ad.
     */
    private var adPlaying: Boolean = false
    /**
     * Stays 0 until updateUiVariant is called. It is passed to showAd and sent as text in the
     * toaster tracking when an ad starts.
     */
    private var uiVariant: Int = 0
    /**
     * Read only in initialize. Changing it afterwards has no effect through this object, because
     * initialize returns early once initialized is true.
     */
    private var consentGranted: Boolean = false
    /**
     * Receives this object at construction and does the per-ad-unit loading, showing and
     * availability checks.
     */
    private var audioMobSkippableController: AudioMobSkippableController =
        AudioMobSkippableController(this)

    // ── SDK lifecycle ─────────────────────────────────────────────────────────────

    fun initialize(): Boolean {
        Logger.d("Audio: Caching", " AudioMobAds: initialize")

        // A repeated call returns false without sending another setup request. The caller cannot
        // tell this case apart from an empty key.
        if (initialized) {
            Logger.d("Audio: Caching", " AudioMobAds: initialize: already initialized returning")
            return false
        }

        val apiKey = GameSpecificUtil.audioMobApiKey()

        Logger.d("Audio: Caching", "AudioMobAds: initialize: appKey length = ${apiKey.length}")

        if (apiKey.isEmpty()) {
            Logger.d("Audio: Caching", " AudioMobAds: initialize: appKey is empty")
            return false
        }

        // Returning true only means the setup request was sent. Requests stay refused until the
        // SDK answers through onSdkInitialized.
        platform.audioMobCachingInitialize(
            apiKey,
            consentGranted,
        )

        return true
    }

    /**
     * Takes effect only if called before initialize sends the setup request.
     */
    fun grantConsent() {
        consentGranted = true
    }

    fun revokeConsent() {
        consentGranted = false
    }

    fun getIsSdkInitialized(): Boolean {
        return initialized
    }

    fun requestAdUnit(adUnit: AdUnit?): Boolean {
        if (adUnit == null) {
            Logger.d(
                "Audio: Caching", "AudioMobAds: requestAdUnit: adUnit is null"
            )
            return false
        }

        Logger.d("Audio: Caching", " AudioMobAds: requestAdUnit: adUnitName = ${adUnit.name}")

        // Before the SDK reports ready, load requests are refused without a log line.
        if (!initialized) {
            return false
        }

        val mediationType = adUnit.mediationAdType

        // Only AudioMob ad units (mediation ad type 8) are handled here
        if (mediationType != 8) {
            return false
        }

        // The controller's result is returned unchanged, so false can also come from the
        // controller itself.
        return audioMobSkippableController.loadSkippableAd(adUnit)
    }

    fun showAnyAdUnitAvailable(adUnit: AdUnit?): Boolean {
        if (adUnit == null) {
            Logger.d(
                "Audio: Caching", "AudioMobAds: showAnyAdUnitAvailable: adUnit is null"
            )
            return false
        }

        if (!initialized) {
            return false
        }

        // Stops a second show request from overlapping audio that is already playing.
        if (adPlaying) {
            Logger.d(
                "Audio: Caching",
                "AudioMobAds: showAnyAdUnitAvailable: ad already playing, skipping show request"
            )
            return false
        }

        val mediationType = adUnit.mediationAdType
        // Same ad-type filter as in requestAdUnit, so non-AudioMob ad units are never passed to
        // the controller.
        if (mediationType != 8) {
            return false
        }

        // Uses the uiVariant value as it stands at show time. A later updateUiVariant changes only
        // what is sent in start tracking.
        return audioMobSkippableController.showAd(adUnit, uiVariant)
    }

    fun getIsAdAvailable(adUnit: AdUnit?): Boolean {
        if (adUnit == null) {
            Logger.d(
                "Audio: Caching", "AudioMobAds: getIsAdAvailable: adUnit is null"
            )
            return false
        }

        if (!initialized) {
            return false
        }

        val mediationType = adUnit.mediationAdType
        if (mediationType != 8) {
            return false
        }

        return audioMobSkippableController.getIsAdAvailable(adUnit)
    }

    fun getIsAdPlaying(): Boolean {
        return adPlaying
    }

    fun updateUiVariant(variant: Int) {
        uiVariant = variant
    }

    // ── Lifecycle hooks ───────────────────────────────────────────────────────────

    fun onPause() {
        if (!initialized) return
        // Pause, resume and force close do nothing until the SDK has reported initialization.
        platform.audioMobCachingPauseAd()
    }

    fun onResume() {
        if (!initialized) return
        platform.audioMobCachingResumeAd()
    }

    fun forceCloseAd() {
        if (!initialized) return
        platform.audioMobCachingForceCloseAd()
    }

    // ── SDK callbacks ─────────────────────────────────────────────────────────────

    /** Called when the SDK reports its initialisation status. */
    fun onSdkInitialized(error: Boolean) {

        Logger.d("Audio: Caching", "AudioMobAds: initialize: sdk is initialized status = $error")
        // The parameter is copied straight into initialized. True enables requests, and false
        // disables them even if they were enabled before.
        initialized = error
        // The decision maker is told about the SDK whatever the value is, always with the fixed
        // argument 7.
        AdmonMediation.instance.mediation.decisionMaker!!.onMediationSdkInitialized(
            7
        )
    }

    /** Called when an ad is successfully loaded. */
    fun onAdLoaded(adUnitName: String, eCPM: Float) {

        // An unknown ad unit name ends the callback silently, with nothing reported.
        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return

        // eCPM is divided by 1000 before being reported

        val usdMicros = if (eCPM > 0f) (eCPM / 1_000).toDouble() else 0.0
        // The network name is written to the ad unit before onAdLoaded runs, so the decision maker
        // sees it already set.
        adUnit.loadedNetwork = "audiomob"
        AdmonMediation.instance.mediation.decisionMaker!!.onAdLoaded(
            adUnit.mediationSource,
            adUnit.name,
            usdMicros
        )
    }

    /** Called when an ad fails to load. */
    fun onAdLoadFail(adUnitName: String) {

        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        // Reports the fixed reason "request_failed" whatever the SDK's own cause was, and then
        // sends load-failure tracking.
        AdmonMediation.instance.mediation.decisionMaker!!.onAdLoadFailed(
            adUnit.mediationSource,
            adUnit.name,
            "request_failed"
        )
        AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
            adUnit, "load_failed"
        )
    }

    /** Called when an ad fails to display. */
    fun onAdViewFailed(adUnitName: String, reason: String) {

        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdDisplayFailed(
            adUnit.mediationSource, adUnit.name, reason
        )
        AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
            adUnit, "view_failed"
        )
    }

    /** Called when an ad is clicked. */
    fun onAdClicked(adUnitName: String) {

        Logger.d("Audio: Caching", "AudioMobAds: onAdClicked: adUnitName = $adUnitName")
        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdClicked(
            adUnit.mediationSource, adUnit.name
        )
    }

    /** Called when an ad begins playing. */
    fun onAdStarted(adUnitName: String, eCPM: Float) {
        // The playing flag and the audio controller are updated before the ad unit lookup, so they
        // change even when the name is unknown.
        adPlaying = true
        AdmonMediation.instance.audioMediation.audioController.setPlacementNamePlaying("audiomob")
        AdmonMediation.instance.audioMediation.audioController.afterAudioAdView()

        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        // Converted the same way as in onAdLoaded. For example, an eCPM of 4.0 is reported as
        // 0.004, and zero or a negative value is reported as 0.0.
        val safeECPM = if (eCPM > 0f) (eCPM / 1000).toDouble() else 0.0
        AdmonMediation.instance.mediation.decisionMaker!!.onAdDisplayed(
            adUnit.mediationSource, adUnit.name, safeECPM
        )
        AdmonMediation.instance.featureController.unifiedTracking.toasterTracking(
            adUnit, uiVariant.toString()
        )
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "start")
    }

    /** Called when an ad is closed. */
    fun onAdClosed(adUnitName: String) {
        // Clears the playing state and placement name before the lookup, so the next show is
        // allowed even if the ad unit is unknown.
        adPlaying = false
        AdmonMediation.instance.audioMediation.audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation.audioController.afterAudioAdClose()

        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        // Hidden is reported before close tracking and the sound "end" event.
        AdmonMediation.instance.mediation.decisionMaker!!.onAdHidden(adUnit.mediationSource, adUnit.name)

        AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
            adUnit, "ad_closed"
        )
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "end")

    }

    fun onAdRevenuePaid(adUnitName: String, eCPM: Float) {
        Logger.d("Audio: Caching", "AudioMobAds: onAdRevenuePaid: adUnitName = $adUnitName")

        // Computed before the lookup. An eCPM of 2.5 gives 0.0025, which is passed both as a
        // number and as its string form.
        val revenueMicros = if (eCPM > 0f) (eCPM / 1_000).toDouble() else 0.0
        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onRevenuePaid(
            adUnit.mediationSource,
            adUnit.name,
            revenueMicros,
            true,
            revenueMicros.toString(),
            "",
            "",
            "audiomob"
        )
    }

    fun onAdPlaybackStopped(adUnitName: String) {
        Logger.d("Audio: Caching", "AudioMobAds: onAdPlaybackStopped: adUnitName = $adUnitName")
        // Resets the playing state the same way onAdClosed does. The decision maker gets
        // onAdHidden, but no close tracking or sound event is sent.
        adPlaying = false
        AdmonMediation.instance.audioMediation.audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation.audioController.afterAudioAdClose()
        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdHidden(adUnit.mediationSource, adUnit.name)
    }

    fun onAdPlaybackSkipped(adUnitName: String) {
        Logger.d("Audio: Caching", "AudioMobAds: onAdPlaybackSkipped: adUnitName = $adUnitName")
        adPlaying = false
        // Unlike a stop or close, the placement name is set to "skipped" instead of cleared, so
        // the audio controller can tell the cases apart.
        AdmonMediation.instance.audioMediation.audioController.setPlacementNamePlaying("skipped")
        AdmonMediation.instance.audioMediation.audioController.afterAudioAdClose()
        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdHidden(adUnit.mediationSource, adUnit.name)
    }

    fun onAdPaused(adUnitName: String, pauseReason: String) {
        Logger.d("Audio: Caching", "AudioMobAds: onAdPaused: adUnitName = $adUnitName")
        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)
                ?: return
        // Only pause tracking is sent. adPlaying stays true, so a paused ad still blocks new
        // shows.
        AdmonMediation.instance.featureController.unifiedTracking.pauseTracking(
            adUnit, pauseReason
        )
    }
}
