/*
 * Connects the AudioMob SDK to the Admon audio mediation layer by forwarding SDK events and ad
 * availability to audioMobController. initialize runs SDK setup on a background executor,
 * registers a callback object and starts a 10-second poll on the "skippable_320x50" unit. The
 * object holds shared state: the init flag, the last reported availability, the polling job and
 * the last inflated ad layout. show, pauseAd, resumeAd and forceCloseAd call the SDK instance
 * directly, so they expect initialize to have run and the settings activity to be non-null.
 */
package `in`.mellavo.admon.audio.audioMob

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.audiomob.sdk.AudiomobConfig
import com.audiomob.sdk.AudiomobPlugin
import com.audiomob.sdk.data.callbacks.AdPlaybackStatus
import com.audiomob.sdk.data.callbacks.AudiomobAdData
import com.audiomob.sdk.data.callbacks.AudiomobAdEcpm
import com.audiomob.sdk.data.callbacks.AudiomobAdSequence
import com.audiomob.sdk.data.enums.BannerSize
import com.audiomob.sdk.data.enums.FailureReason
import com.audiomob.sdk.data.enums.InitializationStatus
import com.audiomob.sdk.data.enums.PauseAdEnum
import com.audiomob.sdk.data.models.BannerConfiguration
import com.audiomob.sdk.data.models.CountdownConfiguration
import com.audiomob.sdk.data.models.Moment
import com.audiomob.sdk.data.models.ReportAdConfiguration
import com.audiomob.sdk.data.models.SkippableBannerAdConfiguration
import com.audiomob.sdk.interfaces.managers.IAudiomobCallback

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.audioMediation.audio.model.AudioMobUiConfig
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

import kotlinx.coroutines.Job

object AndroidAudioMobMediation {
    /**
     * Handle to the availability poll, kept so that starting a new poll first cancels the old one.
     */
    private var pollingJob: Job? = null
    /**
     * Written only by onSDKInitialized, so it stays false until the SDK reports back, even after
     * initialize has launched setup.
     */
    private var _isInitialized = false
    /**
     * Last availability value passed to the controller. It starts false, so a first poll returning
     * true reports onAdLoaded, while a first false reports nothing.
     */
    private var _isAdAvailableForTracking = false
    /**
     * Overlay added by the previous show, kept so the next show can detach it before adding a new
     * one.
     */
    private var lastAudioMobUiLayout: View? = null

    /**
     * Creates a new callback object on each call. Every handler routes to audioMobController,
     * passing enum values as their name strings.
     */
    private fun setupCallbacksForAdLifecycle() = object : IAudiomobCallback {
        override fun onSDKInitialized(status: InitializationStatus) {
            Logger.d("Audio:","AudioMob: onSDKInitialized - Status: $status")
            // Any status other than SUCCESS leaves the flag false, so a later initialize call is
            // not blocked and starts setup again.
            _isInitialized = status == InitializationStatus.SUCCESS
            if (_isInitialized)
                AdmonMediation.instance.audioMediation.audioController.audioMobController.onSdkInitialized()
        }

        override fun onAdDataAvailable(adData: AudiomobAdData) {
            Logger.d("Audio:","AudioMob: onAdDataAvailable - AdData: $adData")
        }

        override fun onAdFailed(adUnitId: String, failureReason: FailureReason) {
            Logger.d("Audio:","AudioMob: onAdFailed - AdUnitId: $adUnitId, Reason: $failureReason")
            AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdRequestFailed(failureReason.name)
        }

        // CANCELED is reported as a completion, and FAILED goes through the request-failure path
        // with the fixed reason "PLAYBACK_FAILED". PAUSED does nothing here because
        // onAdPlaybackPaused carries the pause reason.
        override fun onAdPlaybackStatusChanged(sequence: AudiomobAdSequence?, status: AdPlaybackStatus) {
            Logger.d("Audio:","AudioMob: onAdPlaybackStatusChanged - Status: $status, Sequence: $sequence")
            when (status) {
                AdPlaybackStatus.STARTED -> AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackStarted()
                AdPlaybackStatus.RESUMED -> AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackResumed()
                AdPlaybackStatus.PAUSED -> { /* Already handled in onAdPlaybackPaused callback */ }
                AdPlaybackStatus.SKIPPED -> AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackSkipped()
                AdPlaybackStatus.FINISHED -> AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackCompleted()
                AdPlaybackStatus.STOPPED -> AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackStopped()
                AdPlaybackStatus.CANCELED -> AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackCompleted() // Treat cancel as finish
                AdPlaybackStatus.FAILED -> AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdRequestFailed("PLAYBACK_FAILED")
            }
        }

        override fun onAdClicked(adUnitId: String) {
            Logger.d("Audio:","AudioMob: onAdClicked - AdUnitId: $adUnitId")
        }

        // Forwards the pause with its reason name and is the only place a pause reaches the
        // controller.
        override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {
            AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPlaybackPaused(pauseReason.name)
        }

        override fun onAdPaid(audiomobAdEcpm: AudiomobAdEcpm) {
            Logger.d("Audio:","AudioMob: onAdPaid - eCPM: ${audiomobAdEcpm.ecpm}")
            AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdPaid(audiomobAdEcpm.ecpm)
        }
    }

    /**
     * Starts a coroutine that periodically checks if an ad is available and reports availability changes to the AudioMob controller.
     */
    private fun startAdAvailableCheck() {
        // Without this cancel, a second call would leave two loops polling and reporting the same
        // transitions.
        pollingJob?.cancel()

        pollingJob = ExecutorUtil.scheduleRoutineTask(
            task = {
                try {
                    val _isAvailable = AudiomobPlugin.getInstance().isAdAvailable("skippable_320x50")
                    // Only changes are reported. For example, polls returning false, true, true,
                    // false produce onAdLoaded once and then onAdLoadFailed once.
                    if (_isAvailable != _isAdAvailableForTracking) {
                        if (_isAvailable) {
                            // The eCPM is read when the ad first becomes available, and
                            // getEstimatedCpm turns a failed read into 0.
                            val estimatedCpm = getEstimatedCpm()
                            AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdLoaded(estimatedCpm)
                        }
                        else {
                            AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdLoadFailed()
                        }
                        // The new value is stored only after the controller is notified. If a
                        // controller call throws, the stored value stays the same and the next
                        // tick reports the change again.
                        _isAdAvailableForTracking = _isAvailable
                    }
                } catch (e: Exception) {
                    // A failure in one tick is logged and swallowed inside the task. Errors that
                    // escape the job go to the restart handler instead.
                    Logger.e("Audio:", "AudioMob: exception in ad availability polling:", e)
                }
            },
            loopPeriod = 10000L, // Check every 10 seconds
            restart = { e ->
                Logger.e("Audio:", "AudioMob: error in ad availability polling job:", e)
            }
        )
    }


    /**
     * The early return relies on the SDK callback having already set the flag. The test argument
     * is not read, and test ads follow admonConfig.testMode().
     */
    fun initialize(key: String, test: Boolean) {
        Logger.d("Audio:","AndroidAudioMobMediation: Initialize audiomob ads")
        if (_isInitialized) {
            Logger.d("Audio:","AndroidAudioMobMediation: Already initialized, returning")
            return
        }

        // The block runs on the executor, so the activity !! check and any SDK error surface
        // there, not in the caller.
        ExecutorUtil.launchDefault(
            codeBlock = {
                AudiomobPlugin.initialize(
                    AdmonMediationSettings.instance.activity!!,
                    key,
                    false,
                    AudiomobConfig.Builder()
                        .onlySendContextualSignals(false)
                        .sendGeoLocation(false)
                        .forceTestAds(AdmonMediation.instance.admonConfig.testMode())
                        .build()
                )
                AudiomobPlugin.getInstance().setCallbacks(setupCallbacksForAdLifecycle())
                startAdAvailableCheck()
            }
        )
    }

    /**
     * stopAd is posted to the UI thread, so the ad may still be playing when this call returns.
     */
    fun forceCloseAd() {
        AdmonMediationSettings.instance.activity!!.runOnUiThread {
            AudiomobPlugin.getInstance().stopAd()
        }
    }

    /**
     * Uses the same unit id as the poll. Any exception is logged and reported as false.
     */
    fun isAdAvailable(): Boolean {
        try {
            return AudiomobPlugin.getInstance().isAdAvailable("skippable_320x50")
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioMob: exception in isAdAvailable:", e)
            return false
        }
    }

    /**
     * Returns 0 when the SDK throws, so callers cannot tell a failed read from a zero eCPM.
     */
    fun getEstimatedCpm(): Float {
        try {
            return AudiomobPlugin.getInstance().getAdEcpm("skippable_320x50").value
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioMob: exception in getEstimatedCpm:", e)
            return 0.toFloat()
        }
    }

    /**
     * Pauses the SDK lifecycle and then the current ad. resumeAd undoes both steps in the same
     * order.
     */
    fun pauseAd() {
        AudiomobPlugin.getInstance().apply {
            pauseLifeCycle()
            pauseAd()
        }
    }

    fun resumeAd() {
        AudiomobPlugin.getInstance().apply {
            resumeLifeCycle()
            resumePausedAd()
        }
    }

    /**
     * Returns false only when the id has no UI config or posting to the UI thread throws. The ad
     * setup runs later on the UI thread, so errors there are logged while the result stays true.
     */
    fun show(id: Int): Boolean {
        val activity = AdmonMediationSettings.instance.activity!!
        val progressBar = android.widget.ProgressBar(activity)
        val audioMobUIData = AdmonMediation.instance.admonConfig.getAudioMobUIConfig(id) ?: return false
        var didLaunch = true
        try
        {
            activity.runOnUiThread {
                try {
                val audiomobUI : AudioMobUiConfig = audioMobUIData
                (lastAudioMobUiLayout?.parent as? ViewGroup)?.removeView(lastAudioMobUiLayout)
                // The layout is inflated without a parent and then added to the activity content
                // at match-parent size.
                val audioMobUiLayout = activity.layoutInflater.inflate(audiomobUI.audioMobBannerUi, null)
                lastAudioMobUiLayout = audioMobUiLayout
                activity.addContentView(
                    audioMobUiLayout,
                    android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                // These lookups search the whole activity after the overlay is attached. A missing
                // id throws on !! and lands in the inner catch.
                val skipButton = activity.findViewById<TextView>(audiomobUI.adSkip)!!
                val earnCoinsTextRectangle = activity.findViewById<TextView>(audiomobUI.adTimerRectangle)!!
                val bannerContainer = activity.findViewById<ViewGroup>(audiomobUI.adRectangle)!!
                // The report, buyer and item controls are created in code and are not added to any
                // layout.
                val reportButton = ImageView(activity)
                val reportLink = Button(activity)
                val buyerLink = Button(activity)
                val itemLink = Button(activity)

                val moment = Moment("0-1-0", null)

                // The banner goes into bannerContainer, and the countdown shows in the timer text
                // view and the code-built progress bar.
                val config =  SkippableBannerAdConfiguration(
                    bannerConfig = BannerConfiguration(BannerSize.MOBILE_LEADERBOARD, bannerContainer),
                    countdownConfig = CountdownConfiguration(timerView = earnCoinsTextRectangle, progressBarView = progressBar),
                    reportAdConfig = ReportAdConfiguration(reportButton, reportLink),
                    skipButton = skipButton,
                    itemLink = itemLink,
                    buyerLink = buyerLink,
                )
                // Uses the same ad unit id that the poll and isAdAvailable check.
                AudiomobPlugin.getInstance().playAd(config = config, adUnitId = "skippable_320x50", moment = moment)
                } catch (e: Exception) {
                    Logger.e("Audio:", "AudioMob: exception in showAd:", e)
                }

            }
        }
        catch (e: Exception) {
            Logger.e("Audio:", "AudioMob: exception in showAd:", e)
            // Reached only if runOnUiThread itself throws, since errors inside the posted block
            // are caught there.
            didLaunch = false
        }
        return didLaunch

    }

}
