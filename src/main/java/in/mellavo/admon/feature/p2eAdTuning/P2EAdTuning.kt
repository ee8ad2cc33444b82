/*
 * Decides when a play-to-earn session may show interstitial (IT) and watch-to-earn rewarded (W2E)
 * ads, using tuning values loaded for the user's experiment variant. `initialize` loads the
 * runtime and enables the feature. Non-level-based games then get a countdown coroutine that calls
 * the game's `onP2EITAdReady` listener when the IT cooldown ends; level-based games instead ask
 * `canShowIT` with the current puzzle level. W2E views are capped per hour through a window start
 * time and a counter, which `onW2EAdHidden` updates and `canShowRewardedVideo` and
 * `getNextW2eVideoIn` read. Four counters round-trip through `saveData` and `loadData` as one JSON
 * string stored under the "p2eAdTuning" key; all times are compared in seconds.
 */
package `in`.mellavo.admon.feature.p2eAdTuning

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class P2EAdTuning : FeatureInterface {
    private companion object {
        private const val TAG = "Feature:"
    }

    /**
     * Used only when `startITReadyTimer(true)` runs, so the first ready notice of a session comes
     * after this fixed wait, whatever `itCooldown` is or what cooldown was persisted.
     */
    private val SESSION_START_IT_COOLDOWN = 90L // seconds
    /**
     * Force-close delay in `closeCurrentAd` for type 1; every other type uses
     * `RV_FORCE_CLOSE_TIME`.
     */
    private val IT_VI_FORCE_CLOSE_TIME = 25 // seconds
    private val RV_FORCE_CLOSE_TIME = 40 // seconds

    private val p2eAdTuningRuntime = P2EAdTuningRuntime()

    /**
     * Set true only in `updateEligibility`, which `initialize` reaches only after the runtime
     * loads; every public hook returns early while this is false.
     */
    private var isFeatureEnabled = false
    private var lastITShowTimestamp = 0L
    /**
     * Seconds left in the IT countdown. It shrinks by the elapsed time on pause, is reset to the
     * runtime `itCooldown` when the timer fires, and is persisted.
     */
    private var remainingCooldown = 0L
    /**
     * Zero means no countdown is running. `onAppPause` uses a non-zero value to work out how much
     * of the countdown has passed.
     */
    private var cooldownTimerStartedAt = 0L
    /**
     * At most one countdown runs at a time; `startITReadyTimer` refuses to start while this job is
     * active.
     */
    private var itReadyTimerJob: Job? = null
    /**
     * Start of the current hourly W2E window; zero means no window is open.
     */
    private var firstW2EWatchTimestamp = 0L
    private var w2eWatchedThisHour = 0
    private var isLevelBasedGame = false
    private var isAdClicked = false
    private var didForceCloseAd = false

    // =================================================================
    // System-level hooks
    // =================================================================

    override suspend fun initialize() {
        Logger.d(TAG, "p2eAdTuning: initialize")
        // When loading fails, `isFeatureEnabled` stays false and every other method becomes a
        // no-op.
        if (!loadRuntime()) {
            Logger.d(TAG, "p2eAdTuning: runtime loading failed, feature disabled")
            return
        }
        updateEligibility()
        // Read before the timer decision: level-based games never use the ready timer.
        isLevelBasedGame = AdmonMediation.instance.admonConfig.isLevelBasedGame
        if (isFeatureEnabled) {
            Logger.d(TAG, "p2eAdTuning: feature enabled for user")

            if (!isLevelBasedGame) {
                startITReadyTimer(true)
            }
        }
    }

    fun loadData(data: JsonObject?) {
        if (data == null) return
        // A missing key leaves all fields at their current values. The value is itself a JSON
        // string, so it is parsed a second time below.
        val extract = data["p2eAdTuning"]?.jsonPrimitive?.contentOrNull ?: return
        try {
            val admonData = Json.parseToJsonElement(extract).jsonObject
            // Missing or non-numeric fields fall back to 0. If parsing throws, the error is only
            // logged, and fields assigned before the throw keep their new values.
            lastITShowTimestamp = admonData["lastITShowTimestamp"]?.jsonPrimitive?.longOrNull ?: 0L
            remainingCooldown = admonData["remainingCooldown"]?.jsonPrimitive?.longOrNull ?: 0L
            firstW2EWatchTimestamp = admonData["firstW2EWatchTimestamp"]?.jsonPrimitive?.longOrNull ?: 0L
            w2eWatchedThisHour = admonData["w2eWatchedThisHour"]?.jsonPrimitive?.intOrNull ?: 0
            Logger.d(TAG,"p2eAdTuning: loadData - lastITShowTimestamp=$lastITShowTimestamp, firstW2EWatchTimestamp=$firstW2EWatchTimestamp, w2eWatchedThisHour=$w2eWatchedThisHour")
        } catch (e: Exception) {
            Logger.e(TAG,"p2eAdTuning: exception loading data", e)
        }
    }

    fun saveData(data: MutableMap<String, String>): Map<String, String> {
        // When disabled, the map is returned untouched, so an entry stored earlier is not
        // overwritten. `cooldownTimerStartedAt` is never saved.
        if (!isFeatureEnabled) return data
        val admonData =
            buildJsonObject {
                put("lastITShowTimestamp", JsonPrimitive(lastITShowTimestamp))
                put("remainingCooldown", JsonPrimitive(remainingCooldown))
                put("firstW2EWatchTimestamp", JsonPrimitive(firstW2EWatchTimestamp))
                put("w2eWatchedThisHour", JsonPrimitive(w2eWatchedThisHour))
            }
        data["p2eAdTuning"] = admonData.toString()
        Logger.d(TAG,"p2eAdTuning: saveData - lastITShowTimestamp=$lastITShowTimestamp, " +
                " firstW2EWatchTimestamp=$firstW2EWatchTimestamp, w2eWatchedThisHour=$w2eWatchedThisHour")
        return data
    }

    override fun loadRuntime() : Boolean {
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_network_level_surfacing")
        // Variant 0 is the control group: no runtime is loaded and `initialize` stops here.
        if (experimentVariant == 0) {
            Logger.d(TAG, "p2eAdTuning: Feature in control")
            return false
        }
        // Any non-zero variant other than 1–3 yields an empty runtime key.
        val runtimeKey = when (experimentVariant) {
            1 -> "ad_tuning_tracker_var1"
            2 -> "ad_tuning_tracker_var2"
            3 -> "ad_tuning_tracker_var3"
            else -> ""
        }

        val runtimeJson = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)
        // The same result is both reported to `FeatureHealth` and returned, so `initialize` can
        // stop on failure.
        val loaded = p2eAdTuningRuntime.loadRuntimes(runtimeJson)
        FeatureHealth.checkRuntime(
            "P2EAdTuning",
            loaded,
            runtimeJson,
            p2eAdTuningRuntime.toString(),
        )
        return loaded
    }

    override suspend fun updateEligibility() {
        FeatureHealth.checkEligibility(
            "P2EAdTuning",
            true,
            "",
            "",
        )
        // No user condition is checked: once the runtime loads, the feature is always on.
        isFeatureEnabled = true
        Logger.d(TAG, "p2eAdTuning: P2E active, conflicting features will be disabled")
    }

    // =================================================================
    // Feature-specific methods
    // =================================================================

    fun isP2EActive(): Boolean {
        return this.isFeatureEnabled
    }

    fun getNextW2eVideoIn(): Int {
        // -1 means there is no wait. That covers a disabled feature, no cap (negative limit), a
        // cap not yet reached, or a window that has already passed.
        if (!isFeatureEnabled) return -1
        val hourlyLimit = p2eAdTuningRuntime.w2eHourlyLimit
        if (hourlyLimit < 0) return -1
        if (firstW2EWatchTimestamp > 0 && w2eWatchedThisHour >= hourlyLimit) {
            val nextIn: Long =
                FeatureConstants.SECONDS_IN_HOUR - ((MediationUtil.getCurrentTimestamp() - firstW2EWatchTimestamp))
            if (nextIn > 0) return nextIn.toInt()
        }
        return -1
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled) return data
        Logger.d(TAG, "p2eAdTuning: sending session data to game")
        val p2eData = buildJsonObject {
            put("isP2EEnabled", JsonPrimitive(true))
            put("w2ePuzzleUnlock", JsonPrimitive(p2eAdTuningRuntime.w2eUnlockPuzzle))
            put("w2eCoinGrant", JsonPrimitive(p2eAdTuningRuntime.w2eCoinGrant))
            put("w2eCoinGrantOutro", JsonPrimitive(p2eAdTuningRuntime.w2eCoinGrantOutro))
        }
        // Works on a copy, so the caller's object is unchanged; any existing "p2eAdTuning" entry
        // is replaced.
        val updated = data.toMutableMap()
        updated["p2eAdTuning"] = p2eData
        return JsonObject(updated)
    }

    fun onAppPause() {
        if (!isFeatureEnabled) return
        if (isLevelBasedGame) return
        // Cancelling stops the pending ready notice; the time still left is computed below so that
        // `onAppResume` can continue it.
        itReadyTimerJob?.cancel()
        if (cooldownTimerStartedAt > 0 && remainingCooldown > 0) {
            // Example: 90 s remaining, timer started at 1000, pause at 1030 gives elapsed 30 and
            // remaining 60. A long pause clamps the remainder to 0, so resume fires at once.
            val elapsed: Long = MediationUtil.getCurrentTimestamp() - cooldownTimerStartedAt
            remainingCooldown -= elapsed
            if (remainingCooldown < 0) remainingCooldown = 0
            Logger.d(TAG,"p2eAdTuning: onAppPause - elapsed: ${elapsed}s, remainingCooldown: ${remainingCooldown}s")
        }
        AdmonMediation.instance.featureController.saveData()
    }

    fun onAppResume() {
        if (!isFeatureEnabled) return
        if (isLevelBasedGame) return
        // `fromStart` false keeps the leftover `remainingCooldown` instead of the session-start
        // value.
        startITReadyTimer(false)
    }

    fun onITAdClicked() {
        if (!isFeatureEnabled) return
        Logger.d(TAG, "p2eAdTuning: onITAdClicked - updating state")
        isAdClicked = true

    }

    fun onITAdHidden() {
        if (!isFeatureEnabled) return
        Logger.d(TAG, "p2eAdTuning: onITAdHidden - updating state")
        // The time-based cooldown in `canShowIT` is measured from here.
        lastITShowTimestamp = MediationUtil.getCurrentTimestamp()
        // The force-close and click flags are cleared on every hide so they only describe the ad just closed.
        didForceCloseAd = false
        isAdClicked = false
        AdmonMediation.instance.featureController.saveData()
        // After a completed countdown, `remainingCooldown` holds the full runtime cooldown, so the
        // next ready notice comes one full cooldown after this hide.
        if (!isLevelBasedGame) startITReadyTimer(false)
    }

    fun onW2EAdHidden() {
        if (!isFeatureEnabled) return

        // Update w2e hourly cap counters
        val hourlyLimit = p2eAdTuningRuntime.w2eHourlyLimit
        if (hourlyLimit >= 0) {
            val currentTs = MediationUtil.getCurrentTimestamp()
            // A window opens on the first watch and is replaced by the first watch made at least
            // an hour later. Example: watches at 0 s, 100 s and 200 s give a count of 3; a watch
            // at `SECONDS_IN_HOUR` + 10 s resets the count to 1.
            if (firstW2EWatchTimestamp == 0L || (currentTs - firstW2EWatchTimestamp) >= FeatureConstants.SECONDS_IN_HOUR) {
                firstW2EWatchTimestamp = currentTs
                w2eWatchedThisHour = 1
            } else {
                w2eWatchedThisHour++
            }
            Logger.d(TAG,"p2eAdTuning: onW2EAdHidden - w2eWatchedThisHour=$w2eWatchedThisHour, firstW2EWatchTimestamp=$firstW2EWatchTimestamp")
        }
        AdmonMediation.instance.featureController.saveData()
    }

    fun onGameSideITDisplayFailed() {
        if (!isFeatureEnabled) return
        if (isLevelBasedGame) return
        // Restarts the countdown so the game is told again later; this does nothing if a countdown
        // is still active.
        startITReadyTimer(false)
    }

    fun canShowIT(puzzleLevel: Int): Boolean {
        if (!isFeatureEnabled) {
            Logger.d(TAG, "p2eAdTuning: canShowIT - feature not enabled")
            return false
        }
        // Non-level games are told through `notifyITAdReady` instead, so this check always refuses
        // them.
        if (!isLevelBasedGame) {
            Logger.d(TAG, "p2eAdTuning: canShowIT - not a level-based game, use onITAdReady callback")
            return false
        }

        // A threshold or frequency of 0 or less turns that check off. Example: with
        // `itUnlockPuzzle` 5, puzzle 4 is refused and puzzle 5 passes.
        val unlockThreshold = p2eAdTuningRuntime.itUnlockPuzzle
        val itFrequency = p2eAdTuningRuntime.itFrequencyPuzzleCooldown
        val cooldown = p2eAdTuningRuntime.itCooldown

        // A negative count skips the frequency check below.
        val puzzlesClearedTillLastIT = AdmonMediation.instance.featureController.historicalClient.getNumPuzzlesClearedTillLastIT(
            listOf("main")
        )

        // Check unlock threshold
        if (unlockThreshold > 0 && puzzleLevel < unlockThreshold) {
            Logger.d(TAG,"p2eAdTuning: canShowIT - puzzle " + puzzleLevel +
                " < unlock threshold " + unlockThreshold)
            return false
        }

        // Check puzzle-based frequency
        if (itFrequency > 0 && puzzlesClearedTillLastIT >= 0 && puzzlesClearedTillLastIT < itFrequency) {
            Logger.d(TAG,"p2eAdTuning: canShowIT - puzzlesSinceLastIT " + puzzlesClearedTillLastIT +
                " < itFrequency " + itFrequency)
            return false
        }

        // Check cooldown
        val timeSinceLastIT: Long = MediationUtil.getCurrentTimestamp() - lastITShowTimestamp
        // A never-shown IT has `lastITShowTimestamp` 0, so the elapsed time is large and this
        // check passes.
        if (timeSinceLastIT < cooldown) {
            Logger.d(TAG,"p2eAdTuning: canShowIT - timeSinceLastIT " + timeSinceLastIT +
                "s < cooldown " + cooldown + "s")
            return false
        }

        Logger.d(TAG,"p2eAdTuning: canShowIT - all checks passed for puzzle " + puzzleLevel)
        return true
    }

    fun closeCurrentAd(type: Int) {
        if (!isFeatureEnabled) return
        if (isLevelBasedGame) return
        val forceCloseTime = if (type == 1) IT_VI_FORCE_CLOSE_TIME else RV_FORCE_CLOSE_TIME
        // Runs after the delay in milliseconds; the conditions are read when the task runs, not
        // when it is scheduled.
        ExecutorUtil.scheduleTask({
            Logger.d(TAG,"p2eAdTuning: closing current ad isAdClicked - " +
                isAdClicked + " isAppPause - " + AdmonMediation.instance.applicationData.appPause)
            // The ad is closed only if the user has not clicked it and the app is paused at that
            // moment. The flag stays true until `onITAdHidden` clears it.
            if (!isAdClicked && AdmonMediation.instance.applicationData.appPause) {
                AdmonMediation.instance.featureController.featurePlatform.forceCloseAd()
                didForceCloseAd = true
            }
        }, forceCloseTime * 1000L)
    }

    fun didForceCloseAd(): Boolean {
        return didForceCloseAd
    }

    fun canShowRewardedVideo(puzzleLevel: Int): Boolean {
        if (!isFeatureEnabled) {
            Logger.d(TAG, "p2eAdTuning: canShowRewardedVideo - feature not enabled")
            return false
        }

        val unlockThreshold = p2eAdTuningRuntime.w2eUnlockPuzzle
        val hourlyLimit = p2eAdTuningRuntime.w2eHourlyLimit

        // Check unlock threshold
        if (isLevelBasedGame && unlockThreshold > 0 && puzzleLevel + 1 < unlockThreshold) {
            Logger.d(TAG,"p2eAdTuning: canShowRewardedVideo - puzzle " + puzzleLevel +
                " < unlock threshold " + unlockThreshold)
            return false
        }

        // Check hourly cap
        if (hourlyLimit >= 0) {
            val currentTs = MediationUtil.getCurrentTimestamp()

            // Reset counters if hour window expired
            if (firstW2EWatchTimestamp > 0 && (currentTs - firstW2EWatchTimestamp) >= FeatureConstants.SECONDS_IN_HOUR) {
                Logger.d(TAG, "p2eAdTuning: canShowRewardedVideo - hourly window expired, resetting counter")
                w2eWatchedThisHour = 0
                firstW2EWatchTimestamp = 0L
            }

            // A limit of 0 blocks every W2E ad. `onRewardedVideoCapHit` is reported on each
            // refused check, not once per window.
            if (w2eWatchedThisHour >= hourlyLimit) {
                AdmonMediation.instance.applicationData.onRewardedVideoCapHit()
                Logger.d(TAG,"p2eAdTuning: canShowRewardedVideo - hourly cap reached: " +
                    w2eWatchedThisHour + " >= " + hourlyLimit)
                return false
            }
        }

        Logger.d(TAG, "p2eAdTuning: canShowRewardedVideo - all checks passed")
        return true
    }

    // =================================================================
    // Private helpers
    // =================================================================

    private fun notifyITAdReady() {
        // The guard is checked again because the coroutine may finish long after the state it was
        // launched under has changed.
        if (isFeatureEnabled && !isLevelBasedGame) {
            Logger.d(TAG, "p2eAdTuning: notifying game - onITAdReady()")
            AdmonMediation.instance.featureListeners?.onP2EITAdReady()
        }
    }

    private fun startITReadyTimer(fromStart : Boolean) {
        if (isLevelBasedGame) return
        // A second start while a countdown runs leaves that countdown and its timing untouched.
        if (itReadyTimerJob != null && itReadyTimerJob!!.isActive) {
            Logger.d(TAG, "p2eAdTuning: IT timer already running, not restarting")
            return
        }

        val cooldown = p2eAdTuningRuntime.itCooldown
        // A cooldown of 0 or less disables the timer, so the game is never sent the ready notice.
        if (cooldown <= 0) {
            Logger.d(TAG, "p2eAdTuning: IT cooldown is 0 or negative, not starting timer")
            return
        }
        remainingCooldown = if (fromStart) SESSION_START_IT_COOLDOWN else remainingCooldown
        if (remainingCooldown < 0) remainingCooldown = 0
        cooldownTimerStartedAt = MediationUtil.getCurrentTimestamp()
        Logger.d(TAG,"p2eAdTuning: starting IT timer, remaining cooldown: ${remainingCooldown}s")

        // `cooldown` is captured when the timer is launched, so a later runtime reload does not
        // change this run.
        itReadyTimerJob = ExecutorUtil.launchDefault {
            // `remainingCooldown` is in seconds while `delay` takes milliseconds; a remaining time
            // of 0 fires at once.
            if (remainingCooldown > 0) delay(remainingCooldown * 1000)
            // The next countdown, started on resume, on hide or after a failed display, starts
            // from the full runtime cooldown.
            remainingCooldown = cooldown.toLong()
            cooldownTimerStartedAt = 0L
            notifyITAdReady()
        }
    }
}
