/*
 * Runs a daily rewarded-video ladder: a list of steps in which each completed rewarded video
 * finishes the active step and activates the next one, and further ladders are offered after a
 * cooldown up to a daily limit. initialize loads a runtime config chosen by experiment variant and
 * payer status and checks the calendar-day exclusion ranges. updateRvLadderState then either
 * restores today's persisted state or builds a fresh ladder from the user's past rewarded-video
 * rate and the runtime buckets. Limit, cooldown, icon, notification and popup settings are copied
 * into saved* fields whenever a ladder is built and are persisted with the steps as one JSON
 * string, so later reads use those copies. State changes are written back with saveState and
 * followed by rescheduled notifications, pushSessionData sends a session JSON to the feature
 * listener, and a job at the next local midnight cancels pending work and rebuilds the state.
 */
package `in`.mellavo.admon.feature.video.rvLadder

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Keeps all ladder state in memory on one instance and mirrors it to the "RV_LADDER_DATA_STORE"
 * entry; loadPersistedState only restores it when the stored timestamp falls on or after today's
 * local midnight.
 */
class RvLadder: FeatureInterface {

    /**
     * Parsed runtime config; its resolved* values are the ones produced by calculateUserBuckets,
     * so they only reflect the current user after that call has run.
     */
    private val rvLadderRuntime = RvLadderRuntime()

    // Eligibility management
    private var isFeatureStarted = false

    // Calculated values for user
    private var userW2ePerDauDay: Double = 0.0

    // Global state (persisted and reset daily)
    private var currentLadderRound: Int = 0
    /**
     * Seconds, compared against MediationUtil.localMidnightTimestamp; a value before today's
     * midnight makes updateRvLadderState build a fresh day.
     */
    private var stateTimestamp: Long = 0L

    // Global state
    private var ladderCompleted: Boolean = false
    /**
     * Milliseconds from getCurrentTimestampMs, unlike stateTimestamp;
     * rescheduleAdditionalLadderIfNeeded adds the cooldown to it in milliseconds.
     */
    private var ladderCompletedTime: Long = 0L
    /**
     * Number of ladders finished today; it is compared against savedDailyLimitCount after being
     * incremented, so it is reset only by resetDailyState.
     */
    private var dailyLadderCount: Int = 0
    /**
     * Delayed start of the next ladder after the cooldown; the midnight job cancels it so it
     * cannot run against the next day's ladder.
     */
    private var additionalLadderJob: Job? = null
    /**
     * Held so scheduleMidnightReinitialize can cancel the previous midnight job before arming a
     * new one and avoid two rebuilds at midnight.
     */
    private var midNightReInitJob: Job? = null

    // Ladder state
    private var ladderSteps: MutableList<LadderStep> = mutableListOf()

    // Free reward state
    private var freeRewardConfig: FreeRewardConfig? = null

    // Locked user and runtime values
    private var savedUserW2ePerDauDay: Double = 0.0
    /**
     * Daily limit copied from the runtime when a ladder is built; 0 or less means no additional
     * ladders are offered.
     */
    private var savedDailyLimitCount: Int = 0
    /**
     * Cooldown in minutes between finishing a ladder and the next one starting.
     */
    private var savedDailyLimitCooldown: Int = 0
    /**
     * Only the value 1 turns on the home CTA in shouldShowHomeCta.
     */
    private var savedShowIconAfterCompletion: Int = 0

    // Notification configuration (locked with runtime values)
    private var savedNotificationConfig: String = ""

    // Auto popup configuration (locked with runtime values)
    private var savedAutoPopupConfig: List<Int> = emptyList()

    /**
     * Entry point after a rewarded video finishes; only the "w2e_ladder" source advances the
     * ladder, and nothing happens before eligibility has set isFeatureStarted.
     */
    fun onRvCompleted(source: String) {
        if(!isFeatureStarted) return

        if (source == "w2e_ladder") {
            // The completed step is whichever step is currently active, or -1 when none is, which
            // handleStepCompletion then rejects.
            val completedStepIndex = getCurrentActiveStepIndex()
            handleStepCompletion(completedStepIndex)
        }
    }

    /**
     * Builds the JSON sent to the UI from in-memory state and the saved* copies; any exception
     * yields an empty string instead of partial JSON.
     */
    suspend fun getSessionData(): String {
        return try {

            // Calculate feature availability
            val currentTime = MediationUtil.getCurrentTimestamp()
            val todayElevenPm = MediationUtil.localMidnightTimestamp + (23 * 3600) // 11:00 PM today
            val isFeatureAvailable = currentTime < todayElevenPm

            Logger.d("Feature:", "rvLadder: RvLadder - currentTime: $currentTime (seconds)")
            Logger.d("Feature:", "rvLadder: RvLadder - todayElevenPm: $todayElevenPm (seconds)")
            Logger.d("Feature:", "rvLadder: RvLadder - isFeatureAvailable: $isFeatureAvailable")

            // Count completed steps
            val stepsCompleted = ladderSteps.count { it.isCompleted }

            // Calculate RV IPD in last look back days
            val rvIpdInLastLookBackDays = getRvIpdInLastLookBackDays()

            // Steps are serialized in list order with the same fields saveState writes, so the UI
            // sees exactly what gets persisted.
            val stepsJsonArray = buildJsonArray {
                ladderSteps.forEach { step ->
                    add(buildJsonObject {
                        put("stepIndex", JsonPrimitive(step.stepIndex))
                        put("rewardType", JsonPrimitive(step.rewardType))
                        put("rewardValue", JsonPrimitive(step.rewardValue))
                        put("isCompleted", JsonPrimitive(step.isCompleted))
                        put("isActive", JsonPrimitive(step.isActive))
                    })
                }
            }

            // The free reward keys are present only once freeRewardConfig exists, which is after
            // resetDailyState or a restored state containing it.
            val sessionJson = buildJsonObject {
                put("featureActive", JsonPrimitive(isFeatureStarted))
                put("currentRound", JsonPrimitive(currentLadderRound))
                put("ladderCompleted", JsonPrimitive(ladderCompleted))
                put("stepsTotal", JsonPrimitive(ladderSteps.size))
                put("stepsCompleted", JsonPrimitive(stepsCompleted))
                // Carries the Int from shouldShowAutoPopup, where -1 means no popup this session.
                put("showAutoPopupAtPuzzleCount", JsonPrimitive(shouldShowAutoPopup()))
                put("shouldShowHomeCta", JsonPrimitive(shouldShowHomeCta()))
                put("ladderLimit", JsonPrimitive(savedDailyLimitCount))
                put("ladderCooldown", JsonPrimitive(savedDailyLimitCooldown))
                freeRewardConfig?.let { config ->
                    put("freeRewardEnabled", JsonPrimitive(config.enabled))
                    put("freeRewardCoins", JsonPrimitive(config.coins))
                    put("freeRewardTimer", JsonPrimitive(config.timerMinutes))
                    put("freeRewardIncrementalTimer", JsonPrimitive(config.incrementalTimerMinutes))
                }
                put("rvIpdInLastLookBackDays", JsonPrimitive(rvIpdInLastLookBackDays))
                put("steps", stepsJsonArray)
            }

            // Compact JSON text of the object built above.
            sessionJson.toString()
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: getSessionData", e)
            ""
        }
    }

    /**
     * Chooses the runtime key from the "admon_w2e_ladder" experiment variant and payer status;
     * variants 1 to 3 map to one of six keys, for example variant 2 with a non-payer gives
     * "admon_w2e_ladder_var2_non_payer", and any other variant gives an empty key.
     */
    fun getRuntimeKey(): String {
        val isPayer =
            AdmonMediation.instance.applicationData.payerStatus
        val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_ladder")
        return when {
            variant == 1 && isPayer -> "admon_w2e_ladder_var1_payer"
            variant == 1 && !isPayer -> "admon_w2e_ladder_var1_non_payer"
            variant == 2 && isPayer -> "admon_w2e_ladder_var2_payer"
            variant == 2 && !isPayer -> "admon_w2e_ladder_var2_non_payer"
            variant == 3 && isPayer -> "admon_w2e_ladder_var3_payer"
            variant == 3 && !isPayer -> "admon_w2e_ladder_var3_non_payer"
            else -> ""
        }
    }

    /**
     * Fetches the runtime string for that key and parses it into rvLadderRuntime; an invalid
     * string or any exception returns false without parsing, and a parse result is also reported
     * to FeatureHealth together with the raw runtime and the parsed object's text.
     */
    override fun loadRuntime(): Boolean {
        try {
            val key = getRuntimeKey()
            val runtime = AdmonMediation.instance.admonConfig.getRuntime(key)

            if (!MediationUtil.isValidString(runtime)) {
                Logger.d("Feature:", "rvLadder: Runtime value is empty or invalid")
                return false
            }

            val runtimeLoadStatus = rvLadderRuntime.loadRuntimes(runtime)
            FeatureHealth.checkRuntime("rv_ladder",runtimeLoadStatus,runtime,rvLadderRuntime.toString())
            return runtimeLoadStatus
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: loadRuntime", e)
            return false
        }
    }

    /**
     * Startup order is runtime, then eligibility, then state; a failed runtime stops here, so no
     * ladder, notifications or midnight job are set up for this run.
     */
    override suspend fun initialize() {
        try {
            Logger.d("Feature:", "rvLadder: initialize")

            // Load runtime config
            val runtimeStatus = loadRuntime()
            if(!runtimeStatus) {

                Logger.d("Feature:", "rvLadder: Runtime parsing failed")
                // A non-empty mismatch description from the runtime parser is sent as the
                // eligibility failure reason; other parse failures send no tracking.
                val matrixDimensionMismatch = rvLadderRuntime.matrixDimensionMismatch
                if(matrixDimensionMismatch.isNotEmpty()) {
                    sendEligibilityTrackingWithFailureReason(matrixDimensionMismatch)
                }
                return
            }

            // Must run before the isFeatureStarted check below, since it is the only place that
            // sets the flag to true.
            updateEligibility()

            // Only initialize if user is eligible
            if (isFeatureStarted) {
                // User is eligible - state update handles everything
                updateRvLadderState()
            } else {
                Logger.d("Feature:", "rvLadder: User not eligible, skipping initialization")
                // Cancel any existing notifications when user becomes ineligible
                cancelNotifications("all")
                // Send eligibility tracking for ineligible user
                sendEligibilityTracking()
            }

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: initialize", e)
        }
    }

    /**
     * Sets isFeatureStarted to true when the current calendar day falls in no exclusion range; the
     * excluded path cancels all notifications and returns, leaving the flag as it was.
     */
    override suspend fun updateEligibility() {
        try {
            // Check eligibility via diff check only
            val isExcludedByDiff = isUserExcludedByDiff()
            if (isExcludedByDiff) {
                // User excluded by diff check
                Logger.d("Feature:", "rvLadder: User excluded by diff Feature turned off")
                cancelNotifications("all")
                return
            }

            // User is eligible
            Logger.d("Feature:", "rvLadder: Eligibility check - userDiff passed")
            isFeatureStarted = true

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: updateEligibility", e)
            // An exception while checking leaves the feature off.
            isFeatureStarted = false
        }
    }

    /**
     * Sends the session JSON to the registered feature listener; with no listener the safe call
     * does nothing, and ineligible users get no push.
     */
    suspend fun pushSessionData() {
        // Only push session data if user is eligible
        if (!isFeatureStarted) {
            Logger.d("Feature:", "rvLadder: Not pushing session data - not eligible")
            return
        }
        try {
            val sessionData = getSessionData()
            Logger.d("Feature:", "rvLadder: Pushing session data via callback - $sessionData")
            AdmonMediation.instance.featureListeners?.onW2eLadderSessionUpdated(sessionData)
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error pushing session data", e)
        }
    }

    /**
     * Counts impressions for placement 3 between the midnight lookBackPeriod days ago and
     * yesterday's midnight, both taken from MediationUtil; returns 0 on any failure.
     */
    suspend fun getRvIpdInLastLookBackDays(): Int {
        return try {
            val lookBackDays = rvLadderRuntime.lookBackPeriod
            val lookBackStartTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(lookBackDays.toLong())
            val lookBackEndTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1)

            AdmonMediation.instance.featureController.historicalClient.getPlacementImpsCountLastNDays(
                3,
                lookBackStartTimestamp,
                lookBackEndTimestamp
            )
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error calculating RV IPD", e)
            0
        }
    }

    /**
     * Returns the popup value for this session or -1; savedAutoPopupConfig must hold exactly two
     * numbers, a session number of the day and the value to return.
     */
    fun shouldShowAutoPopup(): Int {
        try {
            // Only return auto popup config if user is eligible
            if (!isFeatureStarted) {
                return -1
            }

            if(savedAutoPopupConfig.size != 2) {
                return -1
            }

            // Example: config [2, 5] returns 5 in the day's second session and -1 in every other
            // session.
            return if(savedAutoPopupConfig[0] ==
                AdmonMediation.instance
                    .applicationData.sessionNumOfTheDay) savedAutoPopupConfig[1] else -1

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: shouldAutoPopup", e)
            return -1
        }
    }

    /**
     * True only for an eligible user whose locked showIconAfterCompletion is 1.
     */
    fun shouldShowHomeCta(): Boolean {
        try {
            // Only return home CTA config if user is eligible
            if (!isFeatureStarted) {
                return false
            }
            return savedShowIconAfterCompletion == 1
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: shouldShowHomeCta", e)
            return false
        }
    }

    // State management and persistence
    suspend fun updateRvLadderState() {
        // Loads persisted state, then keeps it when it is from today or else computes user values,
        // buckets, locked values and a new ladder. It then pushes the session, schedules
        // notifications and arms the midnight job, which calls this method again each day.
        try {
            // Load persisted state first
            loadPersistedState()

            // Check if state is still valid (from today)
            val todayStart = MediationUtil.localMidnightTimestamp
            // Uses the in-memory timestamp, which loadPersistedState only overwrites with a
            // same-day value, so stale or missing storage leaves the old or 0 value and selects
            // the fresh branch.
            val isValidState = stateTimestamp >= todayStart

            Logger.d("Feature:", "rvLadder: State validity check - stateTimestamp=$stateTimestamp, todayMidnight=$todayStart, isValid=$isValidState")

            // A restored ladder may have been finished before the app restarted, so the pending
            // additional ladder is re-armed from the persisted completion time.
            if (isValidState) {
                val stepsCompleted = ladderSteps.count { it.isCompleted }
                Logger.d("Feature:", "rvLadder: Using persisted state - round=$currentLadderRound, steps=${ladderSteps.size}, completed=$ladderCompleted, stepsCompleted=$stepsCompleted")
                Logger.d("Feature:", "rvLadder: Using locked values - userW2e=$savedUserW2ePerDauDay, dailyLimit=$savedDailyLimitCount, cooldown=$savedDailyLimitCooldown")
                // Reschedule additional ladder if needed
                rescheduleAdditionalLadderIfNeeded()
            } else {
                // First time or expired state - compute fresh state
                Logger.d("Feature:", "rvLadder: State expired or first time, computing fresh state")
                // Calculate actual user values
                calculateActualUserValues()

                // The user rate must be calculated first because the buckets are chosen from the
                // calendar day and userW2ePerDauDay, and the locked and ladder values come from
                // those buckets.
                rvLadderRuntime.calculateUserBuckets(
                    AdmonMediation.instance.applicationData.calendarDay,
                    userW2ePerDauDay
                )

                // Lock user and runtime values from latest calculations
                lockUserAndRuntimeValues()

                // Reset daily state for new day
                resetDailyState()

                // Save current state
                saveState()

                // Eligibility is tracked only when a fresh day is built, so restarts on the same
                // day do not send it again.
                sendEligibilityTracking()
            }

            // Push updated session
            pushSessionData()

            // Schedule notifications
            if(isFeatureStarted) {
                scheduleNotifications()
            }

            // Schedule midnight reinitialization
            scheduleMidnightReinitialize()

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: updateRvLadderState", e)
        }
    }

    /**
     * Restores today's state from the primitive settings store; it returns without touching any
     * field when the database is not initialized, nothing is stored, or the stored timestamp is
     * before today's midnight.
     */
    private fun loadPersistedState() {
        try {
            val dataBaseHelper = DataBaseHelper.instance
            if (!dataBaseHelper.isInitialized) {
                Logger.d("Feature:", "rvLadder: Database not initialized, skipping load")
                return
            }
            val dataStore = dataBaseHelper.primitiveSettings

            // A missing entry is treated the same as an empty string.
            var stateJsonString: String? = dataStore.getStringOrNull("RV_LADDER_DATA_STORE")
            if(stateJsonString == null) {
                stateJsonString = ""
            }

            if (stateJsonString.isEmpty()) {
                Logger.d("Feature:", "rvLadder: No persisted state found")
                return
            }

            // Parse JSON using kotlinx.serialization
            val jsonElement = Json.parseToJsonElement(stateJsonString)
            val jsonObject = jsonElement.jsonObject

            // Check if state is still valid (from today)
            val savedTimestamp = jsonObject["stateTimestamp"]?.jsonPrimitive?.longOrNull ?: 0L
            val todayStart = MediationUtil.localMidnightTimestamp
            if (savedTimestamp < todayStart) {
                Logger.d("Feature:", "rvLadder: Persisted state is from previous day, will reinitialize - savedTimestamp=$savedTimestamp, todayStart=$todayStart")
                return
            }

            Logger.d("Feature:", "rvLadder: State is valid for today - savedTimestamp=$savedTimestamp, todayStart=$todayStart")

            // Load persisted state
            stateTimestamp = savedTimestamp
            currentLadderRound = jsonObject["currentLadderRound"]?.jsonPrimitive?.intOrNull ?: 0
            ladderCompleted = jsonObject["ladderCompleted"]?.jsonPrimitive?.booleanOrNull ?: false
            ladderCompletedTime = jsonObject["ladderCompletedTime"]?.jsonPrimitive?.longOrNull ?: 0L
            dailyLadderCount = jsonObject["dailyLadderCount"]?.jsonPrimitive?.intOrNull ?: 0

            // Load locked user values
            savedUserW2ePerDauDay = jsonObject["savedUserW2ePerDauDay"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0

            // Load locked runtime values
            savedDailyLimitCount = jsonObject["savedDailyLimitCount"]?.jsonPrimitive?.intOrNull ?: 0
            // Missing keys fall back to 0, so a state written without limits restores with no
            // additional ladders.
            savedDailyLimitCooldown = jsonObject["savedDailyLimitCooldown"]?.jsonPrimitive?.intOrNull ?: 0
            savedShowIconAfterCompletion = jsonObject["savedShowIconAfterCompletion"]?.jsonPrimitive?.intOrNull ?: 0
            savedNotificationConfig = jsonObject["savedNotificationConfig"]?.jsonPrimitive?.content ?: ""

            // Load persisted auto popup configuration
            val autoPopupArray = jsonObject["savedAutoPopupConfig"]?.jsonArray
            // Non-integer entries are dropped, so a damaged array can end up with a size other
            // than 2, which shouldShowAutoPopup treats as no popup.
            savedAutoPopupConfig = if (autoPopupArray != null) {
                autoPopupArray.mapNotNull { element ->
                    element.jsonPrimitive.intOrNull
                }
            } else {
                emptyList()
            }

            // Load ladder steps
            val stepsArray = jsonObject["ladderSteps"]?.jsonArray
            // Only a non-empty array replaces the in-memory steps; an empty or missing array keeps
            // whatever steps are already loaded.
            if (stepsArray != null && stepsArray.isNotEmpty()) {
                ladderSteps.clear()
                stepsArray.forEach { stepElement ->
                    val stepObj = stepElement.jsonObject
                    ladderSteps.add(
                        LadderStep(
                            stepIndex = stepObj["stepIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                            rewardType = stepObj["rewardType"]?.jsonPrimitive?.intOrNull ?: 1,
                            rewardValue = stepObj["rewardValue"]?.jsonPrimitive?.intOrNull ?: 0,
                            isCompleted = stepObj["isCompleted"]?.jsonPrimitive?.booleanOrNull ?: false,
                            isActive = stepObj["isActive"]?.jsonPrimitive?.booleanOrNull ?: false
                        )
                    )
                }
                Logger.d("Feature:", "rvLadder: Loaded ${ladderSteps.size} ladder steps from persisted state")
            }

            // Load free reward config
            val freeRewardObj = jsonObject["freeRewardConfig"]?.jsonObject
            if (freeRewardObj != null) {
                // Rebuilt only when the object is present; otherwise any in-memory free reward
                // config stays.
                freeRewardConfig = FreeRewardConfig(
                    enabled = freeRewardObj["enabled"]?.jsonPrimitive?.booleanOrNull ?: false,
                    coins = freeRewardObj["coins"]?.jsonPrimitive?.intOrNull ?: 0,
                    timerMinutes = freeRewardObj["timerMinutes"]?.jsonPrimitive?.intOrNull ?: 0,
                    incrementalTimerMinutes = freeRewardObj["incrementalTimerMinutes"]?.jsonPrimitive?.intOrNull ?: 0
                )
                Logger.d("Feature:", "rvLadder: Loaded free reward config from persisted state")
            }

            val stepsCompleted = ladderSteps.count { it.isCompleted }
            Logger.d("Feature:", "rvLadder: Successfully loaded persisted state - round=$currentLadderRound, steps=${ladderSteps.size}, completed=$ladderCompleted, stepsCompleted=$stepsCompleted")
            Logger.d("Feature:", "rvLadder: Loaded locked user values - userW2ePerDauDay=$savedUserW2ePerDauDay")
            Logger.d("Feature:", "rvLadder: Loaded locked runtime values - dailyLimit=$savedDailyLimitCount, cooldown=$savedDailyLimitCooldown, showIcon=$savedShowIconAfterCompletion")

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error loading persisted state", e)
        }
    }

    /**
     * Starts a new day at round 0 with no completions and a fresh ladder and free reward built
     * from the current runtime values, so calculateUserBuckets must have run first.
     */
    private fun resetDailyState() {
        Logger.d("Feature:", "rvLadder: Resetting daily state for new day - previous round=$currentLadderRound, completed=$ladderCompleted, dailyCount=$dailyLadderCount")

        // Reset daily state to initial values
        currentLadderRound = 0
        ladderCompleted = false
        ladderCompletedTime = 0L
        dailyLadderCount = 0
        // Seconds, matching the comparison against localMidnightTimestamp in updateRvLadderState.
        stateTimestamp = MediationUtil.getCurrentTimestamp()

        // Reinitialize ladder and free reward
        initializeLadder()
        initializeFreeReward()

        Logger.d("Feature:", "rvLadder: Daily state reset complete - new round=$currentLadderRound, steps=${ladderSteps.size}")
    }

    /**
     * Writes the whole state as one JSON string under "RV_LADDER_DATA_STORE", overwriting the
     * previous one; nothing is written when the database is not initialized.
     */
    private fun saveState() {
        try {
            val dataBaseHelper = DataBaseHelper.instance
            if (!dataBaseHelper.isInitialized) {
                Logger.d("Feature:", "rvLadder: Database not initialized, skipping save")
                return
            }
            val dataStore = dataBaseHelper.primitiveSettings

            // Serialize state to JSON string using buildJsonObject
            val jsonObject = buildJsonObject {
                // The current time is stored instead of the stateTimestamp field, so every save
                // marks the stored state as belonging to the day of the save.
                put("stateTimestamp", JsonPrimitive(MediationUtil.getCurrentTimestamp()))
                put("currentLadderRound", JsonPrimitive(currentLadderRound))
                put("ladderCompleted", JsonPrimitive(ladderCompleted))
                put("ladderCompletedTime", JsonPrimitive(ladderCompletedTime))
                put("dailyLadderCount", JsonPrimitive(dailyLadderCount))

                // Save locked runtime values
                put("savedUserW2ePerDauDay", JsonPrimitive(savedUserW2ePerDauDay))
                put("savedDailyLimitCount", JsonPrimitive(savedDailyLimitCount))
                put("savedDailyLimitCooldown", JsonPrimitive(savedDailyLimitCooldown))
                put("savedShowIconAfterCompletion", JsonPrimitive(savedShowIconAfterCompletion))
                put("savedNotificationConfig", JsonPrimitive(savedNotificationConfig))

                // Written as a JSON array of integers, which loadPersistedState reads back with
                // intOrNull.
                put("savedAutoPopupConfig", buildJsonArray{
                    savedAutoPopupConfig.forEach { add(JsonPrimitive(it)) }
                })

                // Save ladder steps
                val stepsArray = buildJsonArray {
                    ladderSteps.forEach { step ->
                        add(buildJsonObject {
                            put("stepIndex", JsonPrimitive(step.stepIndex))
                            put("rewardType", JsonPrimitive(step.rewardType))
                            put("rewardValue", JsonPrimitive(step.rewardValue))
                            put("isCompleted", JsonPrimitive(step.isCompleted))
                            put("isActive", JsonPrimitive(step.isActive))
                        })
                    }
                }

                put("ladderSteps", stepsArray)

                // Save free reward config
                freeRewardConfig?.let { config ->
                    put("freeRewardConfig", buildJsonObject {
                        put("enabled", JsonPrimitive(config.enabled))
                        put("coins", JsonPrimitive(config.coins))
                        put("timerMinutes", JsonPrimitive(config.timerMinutes))
                        put("incrementalTimerMinutes", JsonPrimitive(config.incrementalTimerMinutes))
                    })
                }
            }

            // Persist state
            dataStore.putString("RV_LADDER_DATA_STORE",jsonObject.toString())

            // Counted only for the log line below.
            val stepsCompleted = ladderSteps.count { it.isCompleted }
            Logger.d("Feature:", "rvLadder: State saved successfully - round=$currentLadderRound, steps=${ladderSteps.size}, completed=$ladderCompleted, stepsCompleted=$stepsCompleted, timestamp=${MediationUtil.getCurrentTimestamp()}")
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: saveState", e)
        }
    }

    /**
     * Arms a single job for the next local midnight; the job cancels the pending additional ladder
     * and all notifications, then rebuilds the state on the default dispatcher.
     */
    private fun scheduleMidnightReinitialize() {
        try {
            midNightReInitJob?.cancel()

            // Midnight is in seconds, so it is converted to milliseconds before subtracting the
            // current time in milliseconds.
            val nextMidnight = MediationUtil.localMidnightTimestamp + MediationConstants.DAY_UNIX_TIME_INTERVAL
            val timeToMidnight = (nextMidnight * 1000)
                .minus(MediationUtil.getCurrentTimestampMs())

            // A zero or negative delay arms nothing, so no rebuild is scheduled.
            if (timeToMidnight > 0) {
                midNightReInitJob = ExecutorUtil.scheduleTask({
                    // Notifications and any pending additional ladder are cancelled before the new
                    // day's state is computed, so the previous day's entries cannot fire against
                    // the new ladder.
                    additionalLadderJob?.cancel()
                    cancelNotifications("all")
                    ExecutorUtil.launchDefault({
                        // updateRvLadderState arms the following midnight job itself, which keeps
                        // the daily chain going.
                        updateRvLadderState()
                    })
                }, timeToMidnight)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: scheduleMidnightReinitialize", e)
        }
    }

    /**
     * Re-arms the next ladder after a restart using the persisted completion time; the condition
     * matches checkForAdditionalLadder.
     */
    private fun rescheduleAdditionalLadderIfNeeded() {
        // dailyLadderCount is already incremented when compared, so with a limit of 2 the first
        // and second completions each allow another ladder and the third does not, giving up to
        // three ladders a day.
        if (ladderCompleted && savedDailyLimitCount > 0 && dailyLadderCount <= savedDailyLimitCount) {
            val currentTime = MediationUtil.getCurrentTimestampMs()
            // Minutes to milliseconds; example: a 30 minute cooldown with completion 10 minutes
            // ago leaves 1,800,000 - 600,000 = 1,200,000 ms.
            val cooldownMs = savedDailyLimitCooldown * 60 * 1000L
            val remainingTime = ladderCompletedTime + cooldownMs - currentTime

            // An elapsed cooldown starts the ladder right away; this launch is not kept in
            // additionalLadderJob, so the midnight job cannot cancel it.
            if (remainingTime <= 0L) {
                // Cooldown has passed, can start next ladder immediately
                Logger.d("Feature:", "rvLadder: Cooldown has passed, initializing additional ladder immediately")
                ExecutorUtil.launchDefault({
                    initializeAdditionalLadder()
                })
            } else {
                // Cooldown still active, schedule for remaining time
                Logger.d("Feature:", "rvLadder: Scheduling additional ladder initialization in ${remainingTime}ms")

                // Stored so the midnight job can cancel it.
                additionalLadderJob = ExecutorUtil.scheduleTask({
                    initializeAdditionalLadder()
                }, remainingTime)
            }
        } else {
            Logger.d("Feature:", "rvLadder: No additional ladder rescheduling needed - completed=$ladderCompleted, dailyLimit=$savedDailyLimitCount, currentCount=$dailyLadderCount")
        }
    }

    /**
     * Starts the next ladder of the same day: increments the round, recalculates the user rate and
     * buckets, relocks the runtime values and rebuilds the steps. dailyLadderCount and the free
     * reward are kept.
     */
    suspend fun initializeAdditionalLadder() {
        // A round above 0 is what allows the availability notification in scheduleNotifications.
        currentLadderRound++
        ladderCompleted = false

        calculateActualUserValues()

        // Buckets are recalculated, so the new ladder can get a different step count, rewards,
        // limit and cooldown than the earlier one.
        rvLadderRuntime.calculateUserBuckets(
            AdmonMediation.instance.applicationData.calendarDay,
            userW2ePerDauDay
        )

        lockUserAndRuntimeValues()
        initializeLadder()
        saveState()
        pushSessionData()
        // Replaces the previous notifications with ones for the new round.
        scheduleNotifications()

        Logger.d("Feature:", "rvLadder: Additional ladder initialized - round $currentLadderRound")
    }

    /**
     * Rebuilds the steps from the resolved runtime values with only the first step active; missing
     * entries default to reward type 1 and value 0.
     */
    private fun initializeLadder() {
        ladderSteps.clear()
        val ladderStepsCount = rvLadderRuntime.resolvedLadderSteps
        val rewardTypes = rvLadderRuntime.resolvedRewardTypes
        val rewardValues = rvLadderRuntime.resolvedRewardValues

        for (i in 0 until ladderStepsCount) {
            // Example: 3 steps with types [1, 2] and values [10] give (1,10), (2,0) and (1,0).
            val rewardType = if (i < rewardTypes.size) rewardTypes[i] else 1
            val rewardValue = if (i < rewardValues.size) rewardValues[i] else 0
            ladderSteps.add(
                LadderStep(
                    stepIndex = i,
                    rewardType = rewardType,
                    rewardValue = rewardValue,
                    isCompleted = false,
                    isActive = i == 0 // First step is active initially
                )
            )
        }

        Logger.d("Feature:", "rvLadder: Initialized ladder with ${ladderSteps.size} steps")
    }

    private fun initializeFreeReward() {
        val enabled = rvLadderRuntime.resolvedFreeRewardEnabled
        val coins = rvLadderRuntime.resolvedFreeRewardCoins
        val timer = rvLadderRuntime.resolvedFreeRewardTimer
        val incrementalTimer = rvLadderRuntime.resolvedIncrementalTimer

        freeRewardConfig = FreeRewardConfig(
            enabled = enabled,
            coins = coins,
            timerMinutes = timer,
            incrementalTimerMinutes = incrementalTimer
        )

        Logger.d("Feature:", "rvLadder: Initialized free reward - enabled=$enabled, coins=$coins, timer=$timer")
    }

    /**
     * Completes one step: marks it done and inactive, tracks the claim, activates the next step,
     * and on the last step records the completion and checks for another ladder. It then saves
     * state and reschedules notifications.
     */
    private fun handleStepCompletion(stepIndex: Int) {
        try {
            Logger.d("Feature:", "rvLadder: RV completed for step $stepIndex")

            // -1 from getCurrentActiveStepIndex lands here once the ladder is finished, so extra
            // rewarded videos are ignored.
            if (stepIndex < 0 || stepIndex >= ladderSteps.size) {
                Logger.d("Feature:", "rvLadder: Invalid step index $stepIndex (no active step found or index out of bounds)")
                return
            }

            val step = ladderSteps[stepIndex]
            // Guards against a repeated completion of the same step, so rewards are tracked once.
            if (step.isCompleted) {
                Logger.d("Feature:", "rvLadder: Step $stepIndex already completed")
                return
            }

            // Update step state
            ladderSteps[stepIndex] = step.copy(isCompleted = true, isActive = false)

            // Track RV claim
            trackRvClaim(stepIndex, step.rewardType, step.rewardValue)

            // Activate next step, if any
            val nextStepIndex = stepIndex + 1
            // After the last step no step remains active, which is what makes later completions
            // return -1.
            if (nextStepIndex < ladderSteps.size) {
                val nextStep = ladderSteps[nextStepIndex]
                ladderSteps[nextStepIndex] = nextStep.copy(isActive = true)
            }

            // Ladder completed once every step is completed
            if (ladderSteps.all { it.isCompleted }) {
                // ladderCompletedTime is in milliseconds, as rescheduleAdditionalLadderIfNeeded
                // expects after a restart.
                ladderCompleted = true
                ladderCompletedTime = MediationUtil.getCurrentTimestampMs()
                dailyLadderCount += 1
                Logger.d("Feature:", "rvLadder: Ladder completed! Daily count: $dailyLadderCount")

                // Check if we can show additional ladder
                checkForAdditionalLadder()
            }

            // Save state immediately after completion
            saveState()

            // Reschedule notifications if user is eligible
            if (isFeatureStarted) {
                scheduleNotifications()
            }

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: onRvCompleted", e)
        }
    }

    /**
     * Sends one "rv_claim" event for a completed step, with the position and reward packed into
     * "@"-joined strings.
     */
    private fun trackRvClaim(stepIndex: Int, rewardType: Int, rewardValue: Int) {
        try {

            // 1-based position over total; example: step index 1 of 5 gives "2@5".
            val ad_category = (stepIndex + 1).toString() + "@" + ladderSteps.size.toString()
            val mp_data = rewardType.toString() + "@" + rewardValue.toString()


            // mp_data is "type@value"; example: reward type 2 worth 50 gives "2@50".
            TrackingManager.instance.track("ad_tracking_max",
                        "rv_ladder", "rv_claim", ad_category, mp_data, "", ""
            )

            Logger.d("Feature:", "rvLadder: Tracked RV claim - step: ${stepIndex + 1}/${ladderSteps.size}, reward: $rewardType@$rewardValue")

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error tracking RV claim", e)
        }
    }

    /**
     * Returns -1 when no step is active, as indexOfFirst does.
     */
    private fun getCurrentActiveStepIndex(): Int {
        return ladderSteps.indexOfFirst { it.isActive }
    }

    /**
     * After a completion, schedules the next ladder after the cooldown while dailyLadderCount is
     * within the limit; otherwise cancels availability notifications because no further ladder
     * will start today.
     */
    private fun checkForAdditionalLadder() {
        // Check if we can show another ladder (limit: check actual daily count, not round)
        if (savedDailyLimitCount > 0 && dailyLadderCount <= savedDailyLimitCount) {
            Logger.d("Feature:", "rvLadder: Additional ladder available after ${savedDailyLimitCooldown}min cooldown")

            // Schedule next ladder after cooldown
            additionalLadderJob = ExecutorUtil.scheduleTask({

                initializeAdditionalLadder()

            }, savedDailyLimitCooldown * 60 * 1000L)
        } else {
            // Also reached when savedDailyLimitCount is 0 or less, that is, no additional ladders
            // are configured.
            Logger.d("Feature:", "rvLadder: Daily limit reached, cancelling availability notifications")
            // Cancel availability notification when daily limit is reached
            cancelNotifications("availability")
        }
    }


    /**
     * Cancels all notifications and rebuilds them from savedNotificationConfig, which has the form
     * "availability_expiry", each part "1" for on; for example "1_0" schedules only availability.
     */
    private fun scheduleNotifications() {
        try {
            Logger.d("Feature:", "rvLadder: notif: rvLadder: scheduleNotifications() called")

            // Cancel existing notifications
            cancelNotifications()

            // Use locked notification config instead of runtime getter
            val notificationConfig = savedNotificationConfig
            Logger.d("Feature:", "rvLadder: notif: rvLadder: Got notification config: '$notificationConfig'")

            // Parse notification config
            val configParts = notificationConfig.split("_")
            // A config with fewer than two parts, including an empty one, schedules nothing after
            // the cancel above.
            if (configParts.size >= 2) {
                val isAvailabilityEnabled = configParts[0] == "1"
                val isExpiryEnabled = configParts[1] == "1"

                // Schedule expiry notification 45 minutes before the ladder goes down at 11:00 PM
                if (isExpiryEnabled) {
                    // Local midnight plus 23 hours minus 45 minutes, that is 22:15 today in
                    // milliseconds, 45 minutes before the feature's 11 PM cutoff.
                    val notificationTime = MediationUtil.localMidnightTimestamp * 1000L +
                        (23 * 60 * 60 * 1000L) - (45 * 60 * 1000L)

                    // Only schedule if the notification time hasn't passed yet
                    if (MediationUtil.getCurrentTimestampMs() < notificationTime) {
                        // 22:15 lies outside the 23:00 to 06:00 quiet window, so this check keeps
                        // the computed time unless the midnight value shifts it.
                        val isOutsideQuietHours = isTimeOutsideQuietHours(notificationTime)
                        // A time inside quiet hours moves to the next 6 AM from
                        // getNextValidNotificationTime.
                        val validTime = if(!isOutsideQuietHours)
                            getNextValidNotificationTime() else notificationTime

                        saveNotificationData(
                            type = "expiry",
                            timestamp = validTime,
                            title = "W2E Ladder Expiring Soon",
                            message = "Your W2E Ladder expires in 45 minutes! Complete it now to earn rewards."
                        )
                        Logger.d("Feature:", "rvLadder: notif: rvLadder: Expiry notification scheduled for $validTime")
                    }
                }

                // Schedule availability notification
                if (isAvailabilityEnabled && currentLadderRound > 0 &&
                    !(ladderCompleted && (savedDailyLimitCount <= 0 || dailyLadderCount > savedDailyLimitCount))) {
                    // Sent 30 minutes from now, and only when currentLadderRound > 0, meaning an
                    // additional ladder has started, and the daily limit has not been reached. A
                    // time falling in quiet hours is pushed to the next 6 AM.
                    val notificationTime = MediationUtil.getCurrentTimestampMs() + (30 * 60 * 1000L)
                    // Example: at 22:45 the candidate 23:15 is in quiet hours,
                    // getNextValidNotificationTime gives 6 AM tomorrow, and the max picks it; at
                    // 05:00 the candidate 05:30 moves to 06:00 today.
                    val isOutsideQuietHours = isTimeOutsideQuietHours(notificationTime)
                    // The max keeps the result from falling before the 30 minute candidate.
                    val validTime = if(!isOutsideQuietHours)
                        Math.max(notificationTime, getNextValidNotificationTime()) else notificationTime

                    saveNotificationData(
                        type = "availability",
                        timestamp = validTime,
                        title = "New W2E Ladder Available",
                        message = "A new W2E Ladder is ready! Watch ads to earn more rewards."
                    )
                    Logger.d("Feature:", "rvLadder: notif: rvLadder: Availability notification scheduled for $validTime")
                }
            }

            Logger.d("Feature:", "rvLadder: notif: rvLadder: Current time: ${MediationUtil.getCurrentTimestampMs()}")
            Logger.d("Feature:", "rvLadder: notif: rvLadder: Notification config: $notificationConfig")
            // Logs "unknown" when the config is empty, instead of indexing a missing part.
            Logger.d("Feature:", "rvLadder: notif: rvLadder: Availability enabled: ${if (configParts.isNotEmpty()) configParts[0] == "1" else "unknown"}")
            Logger.d("Feature:", "rvLadder: notif: rvLadder: Expiry enabled: ${if (configParts.size >= 2) configParts[1] == "1" else "unknown"}")

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: notif: rvLadder: scheduleNotifications", e)
        }
    }

    /**
     * Sends one notification request as JSON through the feature listener; a blank type or a time
     * not in the future is dropped.
     */
    private fun saveNotificationData(type: String, timestamp: Long, title: String, message: String) {
        try {
            // Validate input data - check for blankness and past timestamp
            if (type.isBlank()) {
                Logger.w("Feature:", "rvLadder: notif: rvLadder: Invalid notification type, skipping")
                return
            }

            // Compares milliseconds with milliseconds, so callers must pass timestamps in ms.
            if (timestamp <= MediationUtil.getCurrentTimestampMs()) {
                Logger.w("Feature:", "rvLadder: notif: rvLadder: Notification time is in the past, skipping - type: $type")
                return
            }

            // Create notification data JSON using string template
            val notificationJson = """{"timestamp":$timestamp,"type":"${type.replace("\"", "\\\"")}","title":"${title.replace("\"", "\\\"")}","message":"${message.replace("\"", "\\\"")}"}"""

            // Send notification data to adsManager
            AdmonMediation.instance.featureListeners?.onW2eLadderSaveNotificationData(notificationJson)

            Logger.d("Feature:", "rvLadder: notif: rvLadder: Notification data sent to adsManager - type: $type, time: $timestamp")

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: notif: rvLadder: Error saving notification data", e)
        }
    }

    /**
     * Sends a cancel request for one type ("all", "availability", or "expiry") through the same
     * listener callback used for scheduling.
     */
    fun cancelNotifications(notificationType: String = "all") {
        try {
            Logger.d("Feature:", "rvLadder: notif: rvLadder: Cancelling notifications - type: $notificationType")

            // Send cancellation signal to adsManager using string template
            val cancelJson = """{"action":"cancel","type":"${notificationType.replace("\"", "\\\"")}"}"""
            // Does nothing when no feature listeners are registered.
            AdmonMediation.instance.featureListeners?.onW2eLadderSaveNotificationData(cancelJson)

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: notif: rvLadder: cancelNotifications", e)
        }
    }

    /**
     * Returns the next 6 AM in milliseconds: 6 AM today when it is still before 6 AM, otherwise 6
     * AM tomorrow; if that fails, one hour from now.
     */
    private fun getNextValidNotificationTime(): Long {
        return try {
            val currentTime = MediationUtil.getCurrentTimestampMs()
            val todayStart = MediationUtil.localMidnightTimestamp * 1000L
            val todaySixAm = todayStart + (6 * 60 * 60 * 1000L) // 6 AM today
            // 30 hours after today's midnight is 6 AM tomorrow.
            val tomorrowSixAm = todayStart + (30 * 60 * 60 * 1000L) // 6 AM tomorrow

            if (currentTime < todaySixAm) {
                // Before 6 AM, next valid time is 6 AM today
                todaySixAm
            } else {
                // Otherwise next valid time is 6 AM tomorrow
                tomorrowSixAm
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: getNextValidNotificationTime", e)
            // Fallback: 1 hour from now
            MediationUtil.getCurrentTimestampMs() + (60 * 60 * 1000L)
        }
    }

    /**
     * Reports eligibility with the "user_excluded_by_diff" reason when the feature is off; limit
     * and cooldown come from the locked values when positive, otherwise from the runtime.
     */
    suspend fun sendEligibilityTracking() {
        try {
            // Use locked values if bucket matched, otherwise use runtime values
            val reasonOfFailure = if (isFeatureStarted) "" else "user_excluded_by_diff"
            val isEligible = if (isFeatureStarted) "TRUE" else "FALSE"
            // A locked 0 falls back to the runtime, so a day with no limit reports the runtime
            // value.
            val dailyRvLadderLimit = if (savedDailyLimitCount > 0) savedDailyLimitCount else rvLadderRuntime.resolvedDailyLimitCount
            val rvLadderCooldownTime = if (savedDailyLimitCooldown > 0) savedDailyLimitCooldown else rvLadderRuntime.resolvedDailyLimitCooldown

            // Example: limit 2 and cooldown 30 give "2@30".
            val adCategory = dailyRvLadderLimit.toString() + "@" + rvLadderCooldownTime.toString()

            // Calculate RV IPD using historical client method
            val rvIpd = getRvIpdInLastLookBackDays()
            val calendarDays = AdmonMediation.instance.applicationData.calendarDay
            // Example: 14 impressions on calendar day 9 give "14@9".
            val mpData = rvIpd.toString() + "@" + calendarDays

            // The same limit, cooldown and impression data go to trackAd and to FeatureHealth,
            // which receives the three parts joined as one "limit@cooldown@ipd@day" string.
            AdmonMediation.instance.mediation.trackAd("rv_ladder",
                "is_eligible",
                reasonOfFailure,
                isEligible,
                adCategory,
                mpData
            )
            FeatureHealth.checkEligibility("rv_ladder",isFeatureStarted,reasonOfFailure,
                dailyRvLadderLimit.toString() + "@" + rvLadderCooldownTime.toString() + "@" + mpData)

            Logger.d("Feature:", "rvLadder: Eligibility tracking sent - eligible=$isFeatureStarted, reason=$reasonOfFailure")

        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error sending eligibility tracking", e)
        }
    }

    /**
     * Reports a failed runtime parse; runs before any ladder is built, so only the runtime values
     * are available and the user is always reported as not eligible.
     */
    private suspend fun sendEligibilityTrackingWithFailureReason(reason: String) {
           try {
            val dailyRvLadderLimit = rvLadderRuntime.resolvedDailyLimitCount
            val rvLadderCooldownTime = rvLadderRuntime.resolvedDailyLimitCooldown

            val adCategory = dailyRvLadderLimit.toString() + "@" + rvLadderCooldownTime.toString()

            // Calculate RV IPD using historical client method
            val rvIpd = getRvIpdInLastLookBackDays()
            val calendarDays = AdmonMediation.instance.applicationData.calendarDay
            val mpData = rvIpd.toString() + "@" + calendarDays

            AdmonMediation.instance.mediation.trackAd("rv_ladder",
                "is_eligible",
                reason,
                "FALSE",
                adCategory,
                mpData
            )
            FeatureHealth.checkEligibility("rv_ladder",false,reason,
                dailyRvLadderLimit.toString() + "@" + rvLadderCooldownTime.toString() + "@" + mpData)

            Logger.d("Feature:", "rvLadder: Eligibility tracking sent - eligible=false, reason=$reason")

          } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error sending eligibility tracking with failure reason", e)
          }
    }

    /**
     * Sets userW2ePerDauDay to placement 3 impressions divided by active days over the look-back
     * window, for example 42 impressions over 7 active days gives 6.0.
     */
    suspend fun calculateActualUserValues() {
        try {
            val lookBackDays = rvLadderRuntime.lookBackPeriod

            // Same window as getRvIpdInLastLookBackDays, so the tracked count and this rate use
            // the same days.
            val lookBackStartTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(lookBackDays.toLong())
            val periodEndTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1) // (D-1)

            // Calculate W2E PER DAU DAY based on actual user data
            val totalRvImpsLastNDays = AdmonMediation.instance.featureController.historicalClient.getPlacementImpsCountLastNDays(
                3, lookBackStartTimestamp, periodEndTimestamp)

            val totalDausLastNDays = AdmonMediation.instance.featureController.historicalClient.getDauDaysLastNDays(lookBackStartTimestamp, periodEndTimestamp)

            // No active days gives 0.0 instead of dividing by zero.
            val w2ePerDauDay = if (totalDausLastNDays > 0) {
                totalRvImpsLastNDays.toDouble() / totalDausLastNDays.toDouble()
            } else 0.0

            userW2ePerDauDay = w2ePerDauDay

            Logger.d("Feature:", "rvLadder: Actual values - userW2ePerDauDay=$w2ePerDauDay")

        } catch (e: Exception) {
            // A failure also resets the rate to 0.0, so buckets never use the previous value.
            Logger.e("Feature:", "rvLadder: calculateActualUserValues", e)
            userW2ePerDauDay = 0.0
        }
    }

    /**
     * Lock user and runtime values from current calculations
     */
    private fun lockUserAndRuntimeValues() {
        // Lock user value from current calculated state
        savedUserW2ePerDauDay = userW2ePerDauDay

        // Lock runtime values from current parsed values
        savedDailyLimitCount = rvLadderRuntime.resolvedDailyLimitCount
        // The rest of the class reads these saved copies instead of rvLadderRuntime, so a later
        // loadRuntime does not change the current ladder's limit, cooldown, icon, notifications or
        // popup.
        savedDailyLimitCooldown = rvLadderRuntime.resolvedDailyLimitCooldown
        savedShowIconAfterCompletion = rvLadderRuntime.showIconAfterCompletion
        savedNotificationConfig = rvLadderRuntime.rvLadderNotif
        savedAutoPopupConfig = rvLadderRuntime.autoPopup

        Logger.d("Feature:", "rvLadder: Locked user values - userW2ePerDauDay=$savedUserW2ePerDauDay")
        Logger.d("Feature:", "rvLadder: Locked runtime values - dailyLimit=$savedDailyLimitCount, cooldown=$savedDailyLimitCooldown, showIcon=$savedShowIconAfterCompletion, notif=$savedNotificationConfig")
    }

    /**
     * Quiet hours are 23:00 today up to 06:00 tomorrow plus any time before 06:00 today; returns
     * false on error.
     */
    private fun isTimeOutsideQuietHours(notificationTime: Long): Boolean {
        return try {
            val todayMidnight = MediationUtil.localMidnightTimestamp * 1000L
            val quietStart = todayMidnight + (23 * 60 * 60 * 1000L) // 11 PM today
            val quietEnd = todayMidnight + (30 * 60 * 60 * 1000L)   // 6 AM tomorrow (30 hours from midnight)

            // && binds tighter than ||, so the test is (within 23:00 to 06:00 tomorrow) or (before
            // 06:00 today); example: 22:15 is outside, 23:15 and 05:30 are inside.
            val isInQuietHoursWindow = (notificationTime >= quietStart) &&
                (notificationTime < quietEnd) ||
                (notificationTime < todayMidnight + (6 * 60 * 60 * 1000L))
            !isInQuietHoursWindow
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: isTimeOutsideQuietHours", e)
            false
        }
    }


    /**
     * Checks the calendar day against "^"-separated "min_max" ranges with both ends inclusive;
     * "-1" or an invalid string means no exclusion.
     */
    private fun isUserExcludedByDiff(): Boolean {
        val excludeMinDiff = rvLadderRuntime.excludeMinDiff
        val currentDay = AdmonMediation.instance.applicationData.calendarDay

        // If no exclude ranges defined, return false (not excluded)
        if (excludeMinDiff == "-1" || !MediationUtil.isValidString(excludeMinDiff)) {
            return false
        }

        try {
            // Parse exclude ranges: "4_5^10_13" -> ["4_5", "10_13"]
            val excludeRanges = excludeMinDiff.split("^")
            // Example: "4_5^10_13" excludes days 4, 5 and 10 through 13, so day 11 is excluded and
            // day 6 is not.
            for (range in excludeRanges) {
                val minMaxArray = range.split("_")

                // Ranges without exactly one "_" or with non-numeric bounds are skipped, not
                // treated as errors.
                if (minMaxArray.size != 2) {
                 continue
                }

                val min = minMaxArray[0].toIntOrNull()
                val max = minMaxArray[1].toIntOrNull()

                if (min == null || max == null) {
                  continue
                }

                // If day is within excluded range, user is excluded
                if (currentDay >= min && currentDay <= max) {
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error parsing exclude diff ranges: $excludeMinDiff", e)
            // A parse failure counts as not excluded, so the user stays eligible.
            return false
        }

        // Day is not in any excluded range, user is eligible
        return false
    }
}
