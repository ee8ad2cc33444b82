/*
 * Acts as the single entry point that drives the SDK's lifecycle. initialize stores the config and
 * runs setup on a background task through ExecutorUtil. That task brings up application data,
 * optional automation, tracking, features and multi-mediation eligibility, then the ad and audio
 * mediations, and only then sets isInitialized and reports session data to the mediation listener.
 * After that, onAction parses JSON action strings and fans each one out to applicationData,
 * featureController and the mediations. onAppPause and onAppResume record timestamps in the
 * settings store and forward lifecycle events. Listeners must be set through setCallbacks before
 * the background setup finishes, or the single onInitialized call reaches no one.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audioMediation.AudioMediation
import `in`.mellavo.admon.automation.AutomationConfig
import `in`.mellavo.admon.automation.AutomationController
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.FeatureController
import `in`.mellavo.admon.health.IntegrationValidator
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The private constructor means the only instance is the one handed out by the companion's
 * instance property.
 */
class AdmonMediation private constructor() {

    companion object {
        /**
         * The synchronized lazy delegate builds the object on first access, so concurrent first
         * callers all get the same instance.
         */
        val instance: AdmonMediation by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { AdmonMediation() }
    }

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException, and
     * isAutomationRunning reads it. During setup it may be replaced by an AutomationConfig
     * wrapping the original.
     */
    lateinit var admonConfig: AdmonConfig
    var mediationListeners: MediationListeners? = null
    var featureListeners: FeatureListeners? = null
    var audioMediationListeners: AudioMediationListeners? = null
    /**
     * Set to true only at the end of a successful background setup. onAction, onAppPause,
     * onAppResume and both timestamp methods do nothing until then.
     */
    var isInitialized: Boolean = false

    /**
     * Blocks a second initialize while the background task runs. It is cleared on both success and
     * failure, so a failed setup can be retried.
     */
    private var isInitializationInProcess: Boolean = false
    /**
     * Only ever switched on here; nothing in this class sets it back to false.
     */
    var isHealthTrackingEnabled: Boolean = false

    val utilPlatform = getUtilPlatform()

    /**
     * These components are created together with the singleton; their own initialize methods run
     * later inside the background setup.
     */
    var mediation = Mediation()
    var audioMediation = AudioMediation()
    var featureController = FeatureController()
    var applicationData = ApplicationData()
    /**
     * Stays null unless the config enabled automation at setup time.
     */
    private var automationController: AutomationController? = null

    /**
     * Starts from an empty JSON object, lets the audio mediation add its data, then passes the
     * result through the feature controller; the final string is what onInitialized receives.
     */
    private fun getSessionData(): String {
        val localParams = buildJsonObject { }
        var sessionData = audioMediation.getSessionData(localParams)
        sessionData = featureController.getSessionData(sessionData)
        return sessionData.toString()
    }

    private fun updateHeathTrackingStatus() {
        // Only variant 1 turns health tracking on; any other value leaves the flag as it was.
        val trackHealth = admonConfig.getExperimentVariant("admon_health_tracking") == 1
        if (trackHealth) {
            isHealthTrackingEnabled = true
        }
    }

    private fun updateIntegrationConfig() {
        // Builds whose config reports amazonBuild get client id 2; otherwise the id
        // ApplicationData set stays.
        if (admonConfig.amazonBuild()) {
            applicationData.setClientId(2)
        }
    }

    /**
     * Store the local app pause time.
     */
    fun checkAndSetAppPauseParams() {
        try {
            if (!isInitialized) {
                return
            }
            // If the settings store is not ready, the pause is skipped silently and no timestamp
            // is written.
            if (!DataBaseHelper.instance.isInitialized) {
                return
            }
            val primitiveSettings = DataBaseHelper.instance.primitiveSettings
            val currentTimeStamp = MediationUtil.getCurrentTimestamp()
            primitiveSettings.putLong("last_app_pause_time", currentTimeStamp)
            // The mediations refresh their time-since-last-close values only after the new pause
            // time has been stored.
            mediation.updateTimeSinceLastCloseOfEligibleAds()
            audioMediation.updateTimeSinceLastCloseOfEligibleAds()
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so lifecycle callers never see them.
            Logger.e("AdmonMediation:", "onAppResume, caught exception while updating resume time", e)
        }
    }

    /**
     * Store the local app resume time, if the app was paused after the last stored resume.
     */
    fun checkAndSetAppResumeParams() {
        try {
            if (!isInitialized) {
                return
            }
            if (!DataBaseHelper.instance.isInitialized) {
                return
            }
            val primitiveSettings = DataBaseHelper.instance.primitiveSettings
            val lastAppResumeTime = primitiveSettings.getLong("last_app_resume_time", 0L)
            val lastAppPauseTime = primitiveSettings.getLong("last_app_pause_time", 0L)
            // A resume time is written only if a pause happened after the last stored resume.
            // Example: resume 100 and pause 150 gives a new resume of now, say 200; a second
            // resume call then sees 150 < 200 and keeps 200. On a fresh install both are 0 and
            // nothing is written.
            if (lastAppPauseTime > lastAppResumeTime) {
                primitiveSettings.putLong("last_app_resume_time", MediationUtil.getCurrentTimestamp())
            }
        } catch (e: Exception) {
            Logger.e("AdmonMediation:", "onAppResume, caught exception while updating pause time", e)
        }
    }

    /**
     * Get the time since the last relevant ad close.
     * @param type the ad type
     * @return long: the time since the last relevant ad close, 0 for other types.
     */
    fun getTimeSinceLastClose(type: Int): Long {
        // Types 1, 3, 4, 5 and 7 go to the ad mediation and 6 to the audio mediation; any other
        // type, such as 2, returns 0.
        var time: Long = 0
        when (type) {
            1,
            3,
            4,
            5,
            7 -> time = mediation.getTimeSinceLastClose(type)
            6 ->
                time = audioMediation.getTimeSinceLastAudio()
        }
        return time
    }

    /**
     * Initialize the Admon SDK.
     * @param config contents of AdmonConfig
     */
    fun initialize(config: AdmonConfig) {
        // Calls after a successful setup, or while one is running, are ignored with only a debug
        // log.
        if (isInitialized) {
            Logger.d("AdmonMediation:", "already Initialized, returning.")
            return
        }
        if (isInitializationInProcess) {
            Logger.d("AdmonMediation:", "initialization in progress, returning.")
            return
        }
        Logger.d("AdmonMediation:", "initialize: hasConsent - ${config.hasConsent()}")
        // The config is stored before the background task starts, because the task and
        // isAutomationRunning both read it.
        this.admonConfig = config
        isInitializationInProcess = true
        // initialize returns at once and the outcome arrives only through listeners.
        // applicationData.initialize runs before the trackAd calls because those read its session
        // counters and last ad view. The game_return elapsed time is "-1" when no ad view time is
        // stored. Any exception in the block skips the remaining steps, clears the in-process flag
        // and calls onInitializationFailed.
        ExecutorUtil.launchDefault (
            codeBlock = {
                IntegrationValidator.checkConfigIntegrationStatus()
                IntegrationValidator.checkListenerIntegrationStatus()
                updateHeathTrackingStatus()
                applicationData.initialize()

                if (admonConfig.automationEnabled()) {
                    Logger.d("Automation:", "automation is enabled initializing controller")
                    // The controller must be initialized here, before the isAutomationRunning
                    // check just below, since that check asks the controller whether it is
                    // running.
                    automationController = AutomationController()
                    automationController!!.initialize()
                }

                if (isAutomationRunning) {
                    // When automation is running, every later read of admonConfig goes through the
                    // wrapper. That includes the hasConsent values passed to both mediations.
                    admonConfig = AutomationConfig(admonConfig)
                }

                TrackingManager.instance.initialize()

                mediation.trackAd(
                    "",
                    "hard_launch",
                    applicationData.firstSessionOfTheDay.toString(),
                    "",
                    "",
                    applicationData.sessionNumOfTheDay.toString()
                )
                mediation.trackAd(
                    applicationData.lastAdViewName,
                    "game_return",
                    "",
                    if (applicationData.lastAdViewTime != 0L) {
                        (MediationUtil.getCurrentTimestamp() - applicationData.lastAdViewTime).toString()
                    } else {
                        "-1"
                    },
                    "hard_launch",
                    ""
                )

                featureController.initialize()
                updateIntegrationConfig()

                val multiMediationEligible =
                    MultiMediationEligibility.instance.loadRuntimesAndCheckEligible()
                DataBaseHelper.saveToSettings(
                    "multi_mediation_flag", if (multiMediationEligible) {
                        "1"
                    } else {
                        "0"
                    }
                )

                mediation.initialize(admonConfig.hasConsent())
                audioMediation.initialize(admonConfig.hasConsent())

                Logger.d("AdmonMediation:", "initialize: SDK Initialized")
                isInitialized = true
                isInitializationInProcess = false
                checkAndSetAppResumeParams()
                mediationListeners?.onInitialized(getSessionData())
            },
            exceptionHandler = {
                isInitializationInProcess = false
                Logger.e("AdmonMediation:", "initialize: SDK Initialization failed", it)
                mediationListeners?.onInitializationFailed()
            }
        )
    }

    val isAutomationRunning: Boolean get() {
        // True only if automation is enabled, the controller exists and reports running, and test
        // mode is on; a null controller gives false.
        return admonConfig.automationEnabled() && automationController?.getIsAutomationRunning() == true && admonConfig.testMode()
    }

    /**
     * Pass the input action string to the SDK.
     * The format of action is as follows:
     * {
     *      "action": "var_action"
     * }
     * @param actionData the action data string
     */
    fun onAction(actionData: String) {
        // Actions sent before setup completes are dropped, not queued.
        if (!isInitialized) {
            return
        }
        ExecutorUtil.launchDefault(
            codeBlock = {
                try {
                    // Malformed JSON or a top-level value that is not an object throws here and
                    // ends in the catch below, which logs the raw string.
                    val jsonData = Json.parseToJsonElement(actionData).jsonObject
                    // A missing or JSON-null action falls back to "default", as does a literal
                    // "default" value; a non-primitive action value throws into the catch.
                    val action = jsonData["action"]?.jsonPrimitive?.contentOrNull ?: "default"
                    when (action) {
                        "onScreenChange" -> {
                            // A screen change reaches applicationData, then the audio mediation,
                            // then the feature controller, which gets no JSON.
                            applicationData.onScreenChange(jsonData)
                            audioMediation.onScreenChange(jsonData)
                            featureController.onScreenChange()
                        }

                        "onPuzzleClear" -> {
                            // A puzzle clear updates applicationData first, then features, then
                            // both mediations; only the first two receive the JSON.
                            applicationData.onPuzzleClear(jsonData)
                            featureController.onPuzzleClear(jsonData)
                            mediation.onPuzzleClear()
                            audioMediation.onPuzzleClear()
                        }

                        "onWordClear" -> {
                            audioMediation.onWordClear(jsonData)
                            applicationData.onWordClear(jsonData)
                        }

                        "onPopupDismissed" -> {
                            featureController.onPopupDismissed(jsonData)
                        }

                        "onPurchase" -> {
                            featureController.onPurchase(jsonData)
                        }

                        "adOpportunity" -> {
                            featureController.onAdOpportunity(jsonData)
                        }

                        "brightSDK" -> {
                            featureController.onBrightSdkAction(jsonData)
                        }

                        "onUserInteraction" -> {
                            featureController.onUserInteraction()
                        }

                        "rewardedVideoCapHit" -> {
                            applicationData.onRewardedVideoCapHit()
                        }

                        "rewardedVideoCapReset" -> {
                            applicationData.onRewardedVideoCapReset()
                        }

                        "rewardedVideoCoinGranted" -> {
                            applicationData.onRewardedVideoCoinGranted(jsonData)
                        }

                        "onRuntimeUpdated" -> {
                            featureController.onRuntimeUpdated()
                        }

                        "default" -> {
                            // Reached when the action key is absent or null, per the fallback
                            // above.
                            Logger.e("AdmonMediation:", "Could not parse action")
                        }

                        else -> {
                            // Any unrecognized action name lands here and is only logged.
                            Logger.e("AdmonMediation:", "Invalid action passed in onAction")
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("AdmonMediation:", "onAction: Could not parse JSON for action - $actionData", e)
                }
            }
        )
    }

    /**
     * To be called when the app gets paused.
     * @param onActualPause True if the app is actually paused; only then the pause time is stored
     * and the pause is passed on to the application data and the mediations
     */
    fun onAppPause(onActualPause: Boolean) {
        // Logged before the initialization check, so pauses before setup still show up in logs.
        Logger.d("AdmonMediation:", "onAppPause: onActualPause - $onActualPause")
        if (!isInitialized) {
            return
        }
        if (onActualPause) {
            // Runs on the caller's thread before the background task, so the pause timestamp is
            // stored even if the task fails.
            checkAndSetAppPauseParams()
        }
        // The forced tracking sync runs for both real and non-real pauses. If it throws, the
        // remaining forwarding in this block is skipped.
        ExecutorUtil.launchDefault(
            codeBlock = {
                TrackingManager.instance.forceSyncToServer()
                if (onActualPause) {
                    // Only real pauses reach applicationData and the mediations; the feature
                    // controller is told about every pause, with the flag.
                    applicationData.onAppPause()
                    mediation.onAppPause()
                    audioMediation.onAppPause()
                }
                featureController.onAppPause(onActualPause)
            },
            exceptionHandler = {
                Logger.e("AdmonMediation:", "Failed to force sync tracking on app pause", it)
            },
        )
    }

    /**
     * To be called when the app gets resumed.
     * @param onActualResume True if the app is actually resumed, False otherwise
     */
    fun onAppResume(onActualResume: Boolean) {
        Logger.d("AdmonMediation:", "onAppResume: onActualResume - $onActualResume")
        if (!isInitialized) {
            return
        }
        // The resume timestamp is checked on every call, whatever onActualResume says.
        checkAndSetAppResumeParams()
        // Every resume records a game_return with "soft_launch". Example: last ad view at 1000 and
        // now 4000 sends "3000"; if no ad view is stored, it sends "-1".
        ExecutorUtil.launchDefault(
            codeBlock = {
                utilPlatform.cancelBackgroundSync()
                if (onActualResume) {
                    // Only a real resume reaches applicationData; the feature controller and the
                    // ad mediation get the flag, and the audio mediation is resumed either way.
                    applicationData.onAppResume()
                }
                featureController.onAppResume(onActualResume)
                audioMediation.onAppResume()
                mediation.onAppResume(onActualResume)
                mediation.trackAd(
                    applicationData.lastAdViewName,
                    "game_return",
                    "",
                    if (applicationData.lastAdViewTime != 0L) {
                        (MediationUtil.getCurrentTimestamp() - applicationData.lastAdViewTime).toString()
                    } else {
                        "-1"
                    },
                    "soft_launch",
                    ""
                )
            },
            exceptionHandler = {
                Logger.e("AdmonMediation:", "Failed to force sync tracking on app resume", it)
            },
        )
    }

    /**
     * Set the listeners, each can be null.
     */
    fun setCallbacks(
        mediationListeners: MediationListeners?,
        featureListeners: FeatureListeners?,
        audioMediationListeners: AudioMediationListeners?
    ) {
        // Each call replaces all three listeners; passing null turns that group of callbacks off.
        this.mediationListeners = mediationListeners
        this.featureListeners = featureListeners
        this.audioMediationListeners = audioMediationListeners
    }

    /**
     * Pass whether the puzzle cleared crossed the puzzle clear threshold.
     * @param status whether the puzzle cleared crossed the puzzle clear threshold
     */
    fun setPuzzleClearThresholdStatus(status: Boolean) {
        // Not gated on isInitialized, so it can be called before setup.
        applicationData.setPuzzleClearThresholdStatus(status)
    }

    /**
     * Passes the screen shown after the app pause.
     * @param screen: the screen name, will be stored in the mediation data
     */
    fun setScreenAfterAppPause(screen: String) {
        // Written straight into the mediation data with no initialization check.
        mediation.mediationData.screenAfterAppPause = screen
    }

    /**
     * Passes the current puzzle number to the SDK
     * @param puzzle the puzzle number
     */
    fun setPuzzleNum(puzzle: Int) {
        // Forwarded to applicationData with no initialization check.
        applicationData.setPuzzle(puzzle)
    }
}
