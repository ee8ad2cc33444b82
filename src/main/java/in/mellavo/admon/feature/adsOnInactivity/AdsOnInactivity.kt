/*
 * Shows a full-screen ad after the user has been idle for a configured time, driven by one
 * cancellable timer job and host callbacks. initialize loads the selected runtime config and
 * checks eligibility, then arms the timer. When the timer fires, checkAndShowAd either reschedules
 * for the remaining idle time or runs the gates in canShowAdOnInactivity, shows an optional
 * toaster and, after a delay, asks the mediation layer to show the ad. Ad-hidden and
 * display-failure callbacks rearm the timer with a tier delay from calculateDelayPostShow, while
 * user interaction resets the tier count. Pause, resume, screen-change and ad-load callbacks
 * update the shared flags that decide whether a new timer may be started.
 */
package `in`.mellavo.admon.feature.adsOnInactivity

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

class AdsOnInactivity : FeatureInterface {

    /**
     * Holds the parsed config (times, caps, tiers, ad units); its values are only meaningful after
     * loadRuntime returned true.
     */
    private val adsOnInactivityRuntime = AdsOnInactivityRuntime()

    /**
     * Stays -1 until the first inactivity ad is shown, and while it is -1 the screen-gap gate in
     * canShowAdOnInactivity is skipped.
     */
    private var userScreenChangeCount = -1
    private var lastUserInteraction = 0L
    /**
     * Number of inactivity ads shown since the last user interaction; it selects the delay tier
     * and is reset to 0 by onUserInteraction.
     */
    private var inactivityAdCount = 0

    private var isFeatureEnabled = false
    private var isAdPlaying = false
    private var isAppPaused = false
    private var isAdShownAtLeastOnce = false
    /**
     * Set once the toaster/show sequence starts, so a second timer firing during the toaster delay
     * returns early instead of showing twice.
     */
    private var isTryingToShow = false
    private var timerJob: Job? = null
    /**
     * Delay for the next timer, scaled by 1000 when scheduling; -1 means no further ad should be
     * scheduled until something resets it.
     */
    private var inactivityAdTimeDelay = -1
    /**
     * Used only to pick the "exclude_networks" reason label and for tracking when no ad is
     * available.
     */
    private var excludedNetworks = ""

    // Picks the delay tier matching the number of consecutive inactivity ads; -1 if none applies.
    private fun calculateDelayPostShow(): Int {
        // Each pair is (delay, ad count) and a count of -1 matches every remaining ad count. For
        // [(30, 2), (60, -1)], an inactivityAdCount of 1 gives a running total of 3, and 1 < 3
        // returns 30. A count of 3 fails that check (3 < 3) and falls to the -1 tier, returning
        // 60.
        var scaledTotal = 1
        for (item in adsOnInactivityRuntime.timeBetweenAds) {
            scaledTotal += item.second
            if (item.second == -1 || inactivityAdCount < scaledTotal) {
                Logger.d(
                    "Feature:",
                    "AdsOnInactivity: calculateDelayPostShow ${item.first}",
                )
                return item.first
            }
        }
        Logger.d(
            "Feature:",
            "AdsOnInactivity: calculateDelayPostShow -1",
        )
        return -1
    }

    private suspend fun canShowAdOnInactivity(): Boolean {
        if (!isFeatureEnabled()) {
            Logger.d(
                "Feature:",
                "AdsOnInactivity: feature disabled",
            )
            return false
        }

        // Disabled, no-ads and full-screen-ad-playing cases return before any reason is tracked;
        // only the gates below report why an ad was skipped.
        if (
            AdmonMediation.instance.featureController.historicalClient
                .userNoAdsStatus
        ) {
            Logger.d(
                "Feature:",
                "AdsOnInactivity: feature disabled",
            )
            return false
        }

        val mediation = AdmonMediation.instance.mediation
        if (mediation.isAnyFullScreenAdPlaying()) {
            return false
        }

        var canShow = true
        var cannotShowReason = ""

        // Failing gates do not return early but append to the reason, joined with "@", so one
        // tracking event lists every cause, e.g. "screen_gap@daily_cap".
        if (
            !FeatureUtil.isUserPuzzleNumEligible(
                adsOnInactivityRuntime.minPuzzle,
            )
        ) {
            canShow = false
            cannotShowReason += "min_puzzle"
        }

        if (
            userScreenChangeCount != -1 &&
            userScreenChangeCount < adsOnInactivityRuntime.screenGap
        ) {
            canShow = false
            cannotShowReason += if (cannotShowReason.isNotEmpty()) "@" else ""
            cannotShowReason += "screen_gap"
        }

        // Placement impressions are counted from local midnight up to now and compared with the
        // daily cap; reaching the cap exactly already blocks.
        val todaysMidnight: Long = MediationUtil.localMidnightTimestamp
        val now: Long = MediationUtil.getCurrentTimestamp()
        val impsTodayCount: Int =
            AdmonMediation.instance.featureController.historicalClient
                .getPlacementImpsCountLastNDays(
                    10,
                    todaysMidnight,
                    now,
                )
        Logger.d(
            "Feature:",
            "AdsOnInactivity: daily cap limit $todaysMidnight $now $impsTodayCount ${adsOnInactivityRuntime.dailyCap}",
        )
        if (impsTodayCount >= adsOnInactivityRuntime.dailyCap) {
            canShow = false
            cannotShowReason += if (cannotShowReason.isNotEmpty()) "@" else ""
            cannotShowReason += "daily_cap"
            Logger.d(
                "Feature:",
                "AdsOnInactivity: daily limit reached $impsTodayCount ${adsOnInactivityRuntime.dailyCap}",
            )
        }

        if (!isAdAvailable()) {
            canShow = false
            cannotShowReason += if (cannotShowReason.isNotEmpty()) "@" else ""
            cannotShowReason +=
                if (getExcludedNetworks().isNotEmpty()) {
                    "exclude_networks"
                } else {
                    "ad_not_available"
                }
        }

        if (!canShow) {
            Logger.d(
                "Feature:",
                "AdsOnInactivity: cannot show - $cannotShowReason",
            )
            AdmonMediation.instance.featureController.unifiedTracking
                .adOnInactivityNotShownTracking(
                    cannotShowReason,
                    getExcludedNetworks(),
                )
        }
        return canShow
    }

    private suspend fun checkAndShowAd() {
        // If the user was active more recently than the inactivity time, the timer is rearmed for
        // the remainder only. For example, with inactivityTime 60 and 45 elapsed, the delay
        // becomes 15.
        if (
            MediationUtil.getCurrentTimestamp() - lastUserInteraction <
                adsOnInactivityRuntime.inactivityTime
        ) {
            inactivityAdTimeDelay =
                adsOnInactivityRuntime.inactivityTime -
                    (
                        MediationUtil.getCurrentTimestamp() -
                            lastUserInteraction
                    ).toInt()
            scheduleAdOnInactivity()
            return
        }
        val gameConfigDelay =
            AdmonMediation.instance.admonConfig.canShowAdOnInactivity()
        // When the game config refuses, the full inactivity time is waited again rather than the
        // remainder.
        if (!gameConfigDelay) {
            Logger.d(
                "Feature:",
                "AdsOnInactivity: game config blocked ad show, rescheduling",
            )
            inactivityAdTimeDelay = adsOnInactivityRuntime.inactivityTime
            this.scheduleAdOnInactivity()
            return
        }
        // On a failed gate no timer is rearmed here; a later ad load, interaction or resume is
        // what starts the next attempt.
        if (!canShowAdOnInactivity()) {
            return
        }

        if (isTryingToShow) {
            return
        }

        AdmonMediation.instance.featureController.unifiedTracking
            .userInactivityTracking(
                MediationUtil.getCurrentTimestamp() - lastUserInteraction,
                isAdAvailable(),
            )

        // Set before the toaster is shown so that the flag covers the whole toaster delay until
        // the delayed task resolves it.
        isTryingToShow = true
        Logger.d(
            "Feature:",
            "AdsOnInactivity: showing toaster",
        )

        if (adsOnInactivityRuntime.toasterTime > 0) {
            AdmonMediation.instance.featureListeners?.showAdOnInactivityToaster(
                adsOnInactivityRuntime.toasterTime,
                adsOnInactivityRuntime.uiSwitch,
            )

            AdmonMediation.instance.featureController.unifiedTracking
                .adOnInactivityToasterShow()
        }

        // The ad is shown only after the toaster time plus half a second, leaving the toaster its
        // display window before the ad covers it.
        ExecutorUtil.scheduleTask(
            {
                Logger.d(
                    "Feature:",
                    "AdsOnInactivity: check showing ad",
                )

                var isAdShowCalled = false
                // The user counts as still idle only if no interaction happened within the toaster
                // time. An interaction during the toaster, or a pause, cancels the show and clears
                // isTryingToShow.
                if (
                    MediationUtil.getCurrentTimestamp() - lastUserInteraction >
                        adsOnInactivityRuntime.toasterTime &&
                        !isAppPaused
                ) {
                    // The tier count and screen-change counter are updated before the show call,
                    // so a failed show still advances to the next delay tier.
                    inactivityAdCount++
                    userScreenChangeCount = 0
                    isAdPlaying = true
                    isAdShownAtLeastOnce = true

                    Logger.d(
                        "Feature:",
                        "AdsOnInactivity: showing ad",
                    )
                    val mediation = AdmonMediation.instance.mediation
                    isAdShowCalled = mediation.showAdsOnInactivity()
                } else {
                    isTryingToShow = false
                }

                // Covers both a cancelled show and a mediation call returning false;
                // onAdDisplayFailed then rearms the timer with the tier delay.
                if (!isAdShowCalled) {
                    onAdDisplayFailed()
                }
            },
            adsOnInactivityRuntime.toasterTime * 1000L +
                500L,
            { exception ->
                Logger.e(
                    "Feature:",
                    "AdsOnInactivity: exception while trying to show ad",
                    exception,
                )
            },
        )
    }

    val aoMultiplier: Double
        get() = adsOnInactivityRuntime.appOpenMultiplier

    val eligibleAdUnits: List<String>
        get() {
            // The eligible units are recomputed on every read, which onAdLoaded relies on for each
            // loaded unit.
            adsOnInactivityRuntime.updateEligibleAdUnits()

            return adsOnInactivityRuntime.eligibleAdUnits
        }

    val excludeNetworks: List<String>
        get() = adsOnInactivityRuntime.excludeNetworks

    fun getForceCloseTime(interstitialAdStrategy: Int): Int {
        // Needs at least three entries. Strategy 1 reads index 1, strategy 4 reads index 0, and
        // any other strategy reads index 2; otherwise -1 is returned.
        if (adsOnInactivityRuntime.forceCloseTime.size < 3) {
            return -1
        }
        return when (interstitialAdStrategy) {
            1 -> adsOnInactivityRuntime.forceCloseTime[1].toInt()
            4 -> adsOnInactivityRuntime.forceCloseTime[0].toInt()
            else -> adsOnInactivityRuntime.forceCloseTime[2].toInt()
        }
    }

    private fun getExcludedNetworks(): String = excludedNetworks

    val rvMultiplier: Double
        get() = adsOnInactivityRuntime.rvMultiplier

    val viMultiplier: Double
        get() = adsOnInactivityRuntime.viMultiplier

    private fun isAdAvailable(): Boolean =
        AdmonMediation.instance.mediation.isAdsOnInactivityAvailable()

    private fun isFeatureEnabled(): Boolean = isFeatureEnabled

    private fun isTimerRunning(): Boolean = timerJob?.isActive == true

    override suspend fun initialize() {
        Logger.d(
            "Feature:",
            "AdsOnInactivity: initialize",
        )
        if (!loadRuntime()) {
            return
        }

        updateEligibility()

        // Marks "now" as the last interaction so that the first ad waits a full inactivity period
        // from start-up.
        if (isFeatureEnabled()) {
            lastUserInteraction = MediationUtil.getCurrentTimestamp()
            if (!isTimerRunning()) {
                inactivityAdTimeDelay = adsOnInactivityRuntime.inactivityTime
                this.scheduleAdOnInactivity()
            }
        }
    }

    override fun loadRuntime(): Boolean {
        val baseRuntime =
            AdmonMediation.instance.admonConfig.getRuntime(
                "admon_ad_on_inactivity_set1",
            )
        val testRuntime =
            AdmonMediation.instance.admonConfig.getRuntime(
                "admon_ad_on_inactivity_set2",
            )
        // Both config sets must be valid strings even though the experiment variant uses only one
        // of them.
        if (!MediationUtil.isValidString(
                baseRuntime,
            ) ||
            !MediationUtil.isValidString(testRuntime)
        ) {
            return false
        }

        // Only variants 1 and 2 are accepted; any other variant leaves the feature unconfigured
        // and returns false.
        val runtime =
            when (
                AdmonMediation.instance.admonConfig.getExperimentVariant(
                    "admon_ad_on_inactivity",
                )
            ) {
                1 -> baseRuntime
                2 -> testRuntime
                else -> return false
            }

        val runtimeParsed = adsOnInactivityRuntime.loadRuntime(runtime)
        // The parse result, raw string and parsed runtime are reported to the health check before
        // being returned.
        FeatureHealth.checkRuntime(
            "AdsOnInactivity",
            runtimeParsed,
            runtime,
            adsOnInactivityRuntime.toString(),
        )
        return runtimeParsed
    }

    fun onAdDisplayFailed() {
        if (!isFeatureEnabled()) {
            return
        }

        Logger.d(
            "Feature:",
            "AdsOnInactivity: onAdDisplayFailed - rescheduling",
        )

        isAdPlaying = false
        isTryingToShow = false

        // When the tier delay is -1, scheduleAdOnInactivity does nothing, so ads stop until a user
        // interaction resets the count.
        if (!isTimerRunning()) {
            inactivityAdTimeDelay = calculateDelayPostShow()
            this.scheduleAdOnInactivity()
        }
    }

    fun onAdHidden() {
        if (!isFeatureEnabled()) {
            return
        }

        Logger.d(
            "Feature:",
            "AdsOnInactivity: onAdHidden - scheduling next ad",
        )

        isAdPlaying = false
        isTryingToShow = false
        // Restarts the screen-gap count from the hidden ad, so the next ad needs screenGap screen
        // changes after this one.
        userScreenChangeCount = 0

        if (!isTimerRunning()) {
            inactivityAdTimeDelay = calculateDelayPostShow()
            this.scheduleAdOnInactivity()
        }
    }

    fun onAdLoaded(adUnitName: String) {
        if (eligibleAdUnits.contains(adUnitName)) {
            onAdAvailabilityChanged()
        }
    }

    private fun onAdAvailabilityChanged() {
        if (!isFeatureEnabled()) {
            return
        }

        Logger.d(
            "Feature:",
            "AdsOnInactivity: onAdAvailabilityChanged",
        )
        // A new check is started only when the feature is idle: no timer, no ad, not paused and a
        // delay still pending. This typically means an earlier attempt found no ad available.
        if (
            isTimerRunning() ||
            isAdPlaying ||
            isAppPaused ||
            inactivityAdTimeDelay == -1
        ) {
            return
        }

        // Runs checkAndShowAd at once on a background coroutine; the idle-time check inside still
        // reschedules if the user was recently active.
        ExecutorUtil.launchDefault({
            checkAndShowAd()
        })
    }

    fun onAppPause() {
        if (!isFeatureEnabled()) {
            return
        }

        Logger.d(
            "Feature:",
            "AdsOnInactivity: pausing timer",
        )
        isAppPaused = true
        if (isTimerRunning()) {
            // Cancelling drops the remaining wait; onAppResume restarts from the full inactivity
            // time, not from the remainder.
            timerJob?.cancel()
        }
    }

    fun onAppResume() {
        if (!isFeatureEnabled()) {
            return
        }
        isAppPaused = false
        // Resume does not restart the timer when the tier delay is -1, so an exhausted tier
        // sequence stays stopped.
        if (
            isFeatureEnabled() &&
            !isTimerRunning() &&
            !isAdPlaying &&
            inactivityAdTimeDelay != -1
        ) {
            inactivityAdTimeDelay = adsOnInactivityRuntime.inactivityTime
            this.scheduleAdOnInactivity()
        }
    }

    fun onScreenChange() {
        if (!isFeatureEnabled()) {
            return
        }

        // Screens are counted only after an ad has been shown, since the counter only serves the
        // gap between inactivity ads.
        if (!isAdShownAtLeastOnce) {
            return
        }

        if (userScreenChangeCount == -1) {
            userScreenChangeCount = 0
        }
        userScreenChangeCount++

        Logger.d(
            "Feature:",
            "AdsOnInactivity: onScreenChange - count: $userScreenChangeCount",
        )
    }

    fun onToasterClose(data: JsonObject) {
        // A missing or non-boolean key is tracked as false.
        val isToasterClicked = data["toasterClick"]?.jsonPrimitive?.booleanOrNull ?: false
        val isScreenClick = data["screenClick"]?.jsonPrimitive?.booleanOrNull ?: false
        AdmonMediation.instance.featureController.unifiedTracking
            .adOnInactivityToasterClosed(
                isToasterClicked,
                isScreenClick,
            )
    }

    fun onUserInteraction() {
        if (!isFeatureEnabled()) {
            return
        }

        if (isAppPaused) {
            return
        }

        // Interactions while an ad is playing are ignored, so taps on the ad do not reset the tier
        // count or the idle clock.
        if (!isAdPlaying) {
            Logger.d(
                "Feature:",
                "AdsOnInactivity: onUserInteraction",
            )

            // Reports how many inactivity ads were shown in the idle streak that this interaction
            // ends.
            if (inactivityAdCount > 0) {
                AdmonMediation.instance.featureController.unifiedTracking
                    .userActivityTracking(inactivityAdCount)
            }

            inactivityAdCount = 0
            lastUserInteraction = MediationUtil.getCurrentTimestamp()
            // A running timer is left in place; when it fires, checkAndShowAd measures from the
            // updated lastUserInteraction and rearms for the remaining time.
            if (!isTimerRunning()) {
                inactivityAdTimeDelay = adsOnInactivityRuntime.inactivityTime
                this.scheduleAdOnInactivity()
            }
        }
    }

    fun setExcludedNetworks(excludedNetworks: String) {
        this.excludedNetworks = excludedNetworks
    }

    private fun scheduleAdOnInactivity() {
        if (isAppPaused || inactivityAdTimeDelay == -1) {
            return
        }

        Logger.d(
            "Feature:",
            "AdsOnInactivity: scheduleAdOnInactivity: delay - $inactivityAdTimeDelay",
        )
        // Only one timer exists at a time; any pending timer is replaced by the new delay.
        if (isTimerRunning()) {
            timerJob?.cancel()
        }

        timerJob =
            ExecutorUtil.scheduleTask(
                {
                    // The firing timer skips ads already playing; onAdHidden or onAdDisplayFailed
                    // will rearm it afterwards.
                    if (isAdPlaying) {
                        return@scheduleTask
                    }

                    checkAndShowAd()
                },
                inactivityAdTimeDelay * 1000L,
                { exception ->
                    Logger.e(
                        "Feature:",
                        "AdsOnInactivity: exception while scheduling check ad on inactivity",
                        exception,
                    )
                },
            )
    }

    override suspend fun updateEligibility() {
        Logger.d(
            "Feature:",
            "AdsOnInactivity: updateEligibility",
        )

        // A no-ads user returns before the health check, leaving isFeatureEnabled unchanged.
        if (
            AdmonMediation.instance.featureController.historicalClient
                .userNoAdsStatus
        ) {
            Logger.d(
                "Feature:",
                "AdsOnInactivity: feature disabled since no ads user",
            )
            return
        }

        var eligible = true

        var healthReason = ""
        var healthReasonDetails = ""

        // The "@" suffix keeps the reason format used for joined reasons, while the detail carries
        // the current calendar day.
        if (
            !FeatureUtil.isPayerEligibleDiffEligible(
                adsOnInactivityRuntime.payerMinDiff,
            )
        ) {
            eligible = false
            healthReason += "calendar_day@"
            healthReasonDetails +=
                AdmonMediation.instance.applicationData.calendarDay
        }

        FeatureHealth.checkEligibility(
            "AdsOnInactivity",
            eligible,
            healthReason,
            healthReasonDetails,
        )

        if (!eligible) {
            return
        }

        // This method only ever enables the feature; it never sets isFeatureEnabled back to false.
        isFeatureEnabled = true
        Logger.d(
            "Feature:",
            "AdsOnInactivity: feature enabled",
        )
    }
}
