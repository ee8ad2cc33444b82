/*
 * Decides whether an app-open ad may surface, and tracks pause, resume and trigger outcomes.
 * initialize skips no-ads users and loads the experiment runtime through loadRuntime. Only if that
 * load succeeds does it run updateEligibility, which sets the enabled flag that every later call
 * checks. canShowAppOpen first returns false silently on hard blocks. It then lets each soft block
 * compete through updateNoShowEligibilityReason, so one reason is tracked. handleAppOpenAdShown
 * and onPuzzleClear set and count down the shared gaps, and appResume counts down the frequency
 * gap.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.TrackConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class SurfacingAppOpen : FeatureInterface {

    /**
     * Only updateEligibility sets this true, and only canShowAppOpen sets it back to false, on a
     * payer or no-ads block; nothing else resets it.
     */
    private var isFeatureEnabled = false
    /**
     * Set true at the start of each canShowAppOpen call; any call to updateNoShowEligibilityReason
     * turns it false.
     */
    private var shouldShowAppOpenAd = false
    /**
     * Key of the winning no-show reason; empty means no reason has been recorded yet in this
     * check.
     */
    private var doNotShowReason = ""
    private var doNotShowReasonValue = ""
    private val surfacingAppOpenRuntime = SurfacingAppOpenRuntime()
    /**
     * Set to frequencyGap + 1 when an ad is shown and lowered by each enabled resume;
     * canShowAppOpen blocks while it is above zero, and it may go below zero.
     */
    private var frequencyGapCount = 0

    /**
     * This function checks whether app open ad can be shown on particular pause screen
     * @return true - if the ad can be shown on that screen.
     */
    private fun canShowAppOpenOnPauseScreen(): Boolean {

        var appPauseScreen = AdmonMediation.instance.mediation.mediationData.screenAfterAppPause
        // An empty pause screen maps to the same "actual_minimize" key that appPause and appResume
        // track, so enabledScreens must list it to allow ads on a plain minimize.
        if (appPauseScreen.isEmpty()) appPauseScreen = "actual_minimize"

        // Exact string match only; an empty enabledScreens list means no screen ever qualifies.
        return surfacingAppOpenRuntime.enabledScreens.any { it == appPauseScreen }
    }

    /**
     * This function pics up the reason for showing no ad if the feature is enabled and ad is not shown
     * @param screen tracking screen
     * @param value value acc to that screen
     */

    private fun updateNoShowEligibilityReason(screen: String, value: String) {
        try {
            // Cleared before the priority lookup, so the ad stays blocked even if the lookup
            // throws.
            this.shouldShowAppOpenAd = false

            // A lower priority number wins; a reason missing from the table has null priority.
            val currPriority = TrackConstants.AD_APP_OPEN_TRACKING_PRIORITY[screen]
            val prevPriority = TrackConstants.AD_APP_OPEN_TRACKING_PRIORITY[this.doNotShowReason]
            // When the current reason has no priority, which includes the empty reason right after
            // the reset, the new reason is taken unconditionally, so the first soft block always
            // records itself.
            if (prevPriority != null) {
                // Ties go to the later reason. With a previous priority of 3, a new priority of 2
                // replaces it, while a new reason missing from the table keeps the old one.
                if (currPriority != null && currPriority <= prevPriority) {
                    this.doNotShowReason = screen
                    this.doNotShowReasonValue = value
                }
            } else {
                this.doNotShowReason = screen
                this.doNotShowReasonValue = value
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "AppOpen: exception while calculating tracking priority", e)
        }
    }

    /**
     * This function updates the flags related to tracking
     */
    private fun updateTrackingFlags() {
        val trackingSamplingRate = surfacingAppOpenRuntime.trackingSamplingRate
        val mediationData = AdmonMediation.instance.mediation.mediationData
        // The flag is only drawn again when none exists yet (-1) or the sampling rate has changed;
        // otherwise the session keeps its earlier decision.
        if (mediationData.appOpenTrackingFlag != -1 &&
            trackingSamplingRate == mediationData.appOpenTrackingFraction
        ) {
            return
        }

        // Stored first, so a later call with the same rate returns early.
        mediationData.appOpenTrackingFraction = trackingSamplingRate

        // An integer from 0 to 100 inclusive gives 0.00 to 1.00 in steps of 0.01. A rate of 0.3
        // passes for 31 of the 101 values.
        val randomNumber = (0..100).random() / 100.0
        // A rate of 0 never tracks, even when the draw is 0.0.
        val eligibility = trackingSamplingRate > 0 && randomNumber <= trackingSamplingRate
        Logger.d("Mediation: Max: Feature:", "AppOpen: updateEligibilityForTracking: updated flag - $eligibility")

        mediationData.appOpenTrackingFlag = if (eligibility) 1 else 0
    }

    fun appPause() {
        if (AdmonMediation.instance.mediation.mediationData.appOpenTrackingFlag == 1) {
            val appPauseScreen = AdmonMediation.instance.mediation.mediationData.screenAfterAppPause
            var screenName = appPauseScreen
            if (appPauseScreen.isEmpty()) {
                screenName = "actual_minimize"
            }

            AdmonMediation.instance.mediation.trackAd(
                "app_open",
                "app_minimize",
                screenName,
                "",
                "",
                ""
            )
        }
    }

    fun appResume() {
        // A disabled feature neither counts down the frequency gap nor adds soft launches.
        if (!isFeatureEnabled) return

        frequencyGapCount--

        //only for soft launch calculations
        AdmonMediation.instance.applicationData.incrementTotalSoftLaunchInADay()

        if (AdmonMediation.instance.mediation.mediationData.appOpenTrackingFlag == 1) {
            val appPauseScreen = AdmonMediation.instance.mediation.mediationData.screenAfterAppPause
            var screenName = appPauseScreen
            if (appPauseScreen.isEmpty()) {
                screenName = "actual_minimize"
            }

            // Elapsed time since the stored pause, in whatever unit the two timestamp helpers
            // share.
            val timeAway = MediationUtil.getCurrentTimestamp() - AdmonMediation.instance.applicationData.getAppPauseTime()
            AdmonMediation.instance.mediation.trackAd(
                "app_open",
                "app_resume",
                screenName,
                "" + timeAway,
                "",
                ""
            )
        }
    }

    /**
     * This function checks whether a particular appOpen ad can be shown or not
     * and tracks the trigger with the highest priority reason when it cannot.
     * @return true or false accordingly
     */
    fun canShowAppOpen(): Boolean {

        // Reset on every call so a reason from an earlier check does not leak into this one.
        shouldShowAppOpenAd = true
        doNotShowReason = ""
        doNotShowReasonValue = ""

        val isInternalAdOpen = AdmonMediation.instance.applicationData.interstitialView
                || AdmonMediation.instance.applicationData.rewardedVideoView
                || AdmonMediation.instance.applicationData.appOpenView

        // Hard blocks return false without a tracked trigger event.
        if (!isFeatureEnabled
            || !canShowAppOpenOnPauseScreen()
            || isInternalAdOpen
            || AdmonMediation.instance.mediation.isAdBreakScreenVisibleForSta()) return false

        // A payer or no-ads block also switches the feature off for every later call until
        // updateEligibility runs again.
        if (!FeatureUtil.isUserPayerFlagEligible(surfacingAppOpenRuntime.payerFlag)
            || AdmonMediation.instance.featureController.historicalClient.userNoAdsStatus) {
            isFeatureEnabled = false
            return false
        }

        // From here on each check only records a reason, and all of them still run so the
        // highest-priority reason is the one tracked.
        if(AdmonMediation.instance.mediation.mediationData.appOpenPuzzleGap > 0) {
            updateNoShowEligibilityReason("puzzle_gap",
                AdmonMediation.instance.mediation.mediationData.appOpenPuzzleGap.toString())
        }

        // Index 1 holds the rewarded cooldown and index 0 the interstitial one; toInt drops any
        // fraction.
        val rewardedAdCd = surfacingAppOpenRuntime.timeLastAds[1].toInt()
        val interstitialAdCd = surfacingAppOpenRuntime.timeLastAds[0].toInt()
        val curTimestamp = MediationUtil.getCurrentTimestamp()
        val lastRewardedAdCloseTime = AdmonMediation.instance.applicationData.getLastRewardedVideoCloseTime()
        val lastInterstitialAdCloseTime = AdmonMediation.instance.applicationData.getLastInterstitialCloseTime()
        var notShowMaxTime = 0L

        // With a cooldown of 30 and an interstitial closed 10 ago, a remaining gap of 20 is
        // recorded.
        if((curTimestamp - lastInterstitialAdCloseTime) <= interstitialAdCd) {
            val timeGap = interstitialAdCd - (curTimestamp - lastInterstitialAdCloseTime)
            if (timeGap > 0) {
                notShowMaxTime = timeGap
                updateNoShowEligibilityReason("it_ad_cooldown", timeGap.toString())
            }
        }

        if ((curTimestamp - lastRewardedAdCloseTime) <= rewardedAdCd) {
            val timeGap = rewardedAdCd - (curTimestamp - lastRewardedAdCloseTime)
            // Only offered as a reason when it outlasts the interstitial gap. With an interstitial
            // gap of 20, a rewarded gap of 15 is skipped, while a gap of 25 goes on to the
            // priority compare.
            if (timeGap > notShowMaxTime) {
                updateNoShowEligibilityReason("w2e_ad_cooldown", timeGap.toString())
                notShowMaxTime = timeGap
            }
        }

        val appPauseTime = AdmonMediation.instance.applicationData.getAppPauseTime()
        val ifeLaunchCoolDownTime = surfacingAppOpenRuntime.launchCoolDownTime
        // Measured from the app pause time; unlike the ad cooldowns, it does not raise
        // notShowMaxTime.
        if((curTimestamp - appPauseTime) <= ifeLaunchCoolDownTime) {
            val timeGap = ifeLaunchCoolDownTime - (curTimestamp - appPauseTime)
            if (timeGap > notShowMaxTime) {
                updateNoShowEligibilityReason("launch_cooldown_time", timeGap.toString())
            }
        }

        // Resumes counted in appResume add to the day's sessions. For example, 2 sessions plus 1
        // soft launch gives 3, which a minSessionDay of 3 still blocks.
        val sessionDay = AdmonMediation.instance.applicationData.sessionNumOfTheDay +
                AdmonMediation.instance.applicationData.getTotalSoftLaunchInADay()
        if(sessionDay <= surfacingAppOpenRuntime.minSessionDay){
            updateNoShowEligibilityReason("min_session", sessionDay.toString())
        }

        if(this.frequencyGapCount > 0) {
            updateNoShowEligibilityReason(
                "frequency_gap",
                this.frequencyGapCount.toString()
            )
        }

        // The fail event carries only the single winning reason and its value.
        if (!shouldShowAppOpenAd) {
            AdmonMediation.instance.mediation.trackAd(
                "app_open",
                "app_open_trigger",
                AdmonMediation.instance.applicationData.screen + "@app_open",
                "fail",
                this.doNotShowReason,
                this.doNotShowReasonValue
            )
            return false
        }

        AdmonMediation.instance.mediation.trackAd(
            "app_open",
            "app_open_trigger",
            AdmonMediation.instance.applicationData.screen + "@app_open",
            "success",
            "",
            ""
        )
        return true
    }

    fun canShowITOrVIAsAppOpen(): Boolean {
        return surfacingAppOpenRuntime.appOpenBackfillSwitch == 1
    }

    fun getAppOpenITCompareSwitch(): Boolean {
        return surfacingAppOpenRuntime.itCompareSwitch == 1
    }

    fun getAppOpenITMultiplier(): Double {
        return surfacingAppOpenRuntime.itCompareMultiplier
    }

    fun handleAppOpenAdShown() {
        // With a frequencyGap of 2 the count becomes 3. If canShowAppOpen runs after appResume on
        // each resume, the two resumes that leave 2 and 1 are blocked and the third is allowed.
        frequencyGapCount = surfacingAppOpenRuntime.frequencyGap + 1
        // Written to shared mediation data; onPuzzleClear lowers it, and canShowAppOpen blocks
        // while it is above zero.
        AdmonMediation.instance.mediation.mediationData.appOpenPuzzleGap = surfacingAppOpenRuntime.puzzleGap
    }

    override suspend fun initialize() {
        // No-ads users skip runtime and eligibility, so the feature stays disabled.
        if (AdmonMediation.instance.featureController.historicalClient.userNoAdsStatus) {
            return
        }

        if (!loadRuntime()) return

        updateEligibility()

        if (isFeatureEnabled) {
            // Resets the soft-launch count on the day's first session, before any enabled
            // appResume adds to it.
            if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
                AdmonMediation.instance.applicationData.setTotalSoftLaunchInADay(0)
            }

            updateTrackingFlags()
        }
    }

    fun isAppOpenAdsEligibleInTheSession(): Boolean {
        return isFeatureEnabled
    }

    override fun loadRuntime(): Boolean {
        return try {
            var isRuntimeLoaded = false
            val runtimeData1 = AdmonMediation.instance.admonConfig.getRuntime("admon_appopen_var1")
            val runtimeData2 = AdmonMediation.instance.admonConfig.getRuntime("admon_appopen_var2")
            val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_appopen")
            val runtime: String
            // Only variant 1 or 2 with a valid runtime string loads. Any other case leaves
            // isRuntimeLoaded false and reports an empty runtime to FeatureHealth.
            when {
                variant == 1
                        && MediationUtil.isValidString(runtimeData1) -> {
                    isRuntimeLoaded = surfacingAppOpenRuntime.loadRuntime(runtimeData1)
                    runtime = runtimeData1
                }

                variant == 2
                        && MediationUtil.isValidString(runtimeData2) -> {
                    isRuntimeLoaded = surfacingAppOpenRuntime.loadRuntime(runtimeData2)
                    runtime = runtimeData2
                }

                else -> {
                    runtime = ""
                }
            }
            FeatureHealth.checkRuntime(
                "AppOpen",
                isRuntimeLoaded,
                runtime,
                surfacingAppOpenRuntime.toString()
            )
            isRuntimeLoaded
        } catch (e: Exception) {
            // Any exception while reading config or parsing counts as a failed load.
            Logger.e("Mediation: Max: Feature:", "AppOpen: Could not get runtime or experiment for app open ads", e)
            false
        }
    }

    fun onPuzzleClear() {
        AdmonMediation.instance.mediation.mediationData.decAppOpenPuzzleGap()
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "AppOpen: updateEligibility")
        var isEligible = true
        val appData = AdmonMediation.instance.applicationData

        // Each failed check appends its key and its value followed by "@", so two failures give
        // "launch_switch@puzzle_num@" with the values in the same order.
        val failReason = StringBuilder()
        val failReasonValue = StringBuilder()

        if (surfacingAppOpenRuntime.launchSwitch != 1) {
            isEligible = false
            failReason.append("launch_switch").append("@")
            failReasonValue.append(surfacingAppOpenRuntime.launchSwitch).append("@")
        }

        if (!FeatureUtil.isUserCalendarDayEligible(surfacingAppOpenRuntime.minCohort)) {
            isEligible = false
            failReason.append("calendar_day").append("@")
            failReasonValue.append(appData.calendarDay).append("@")
        }

        if (!FeatureUtil.isUserPayerFlagEligible(surfacingAppOpenRuntime.payerFlag)) {
            isEligible = false
            failReason.append("payer_flag").append("@")
            failReasonValue.append(appData.payerStatus).append("@")
        }

        if (!FeatureUtil.isUserPuzzleNumEligible(surfacingAppOpenRuntime.minPuzzle)) {
            isEligible = false
            failReason.append("puzzle_num").append("@")
            failReasonValue.append(appData.puzzle).append("@")
        }

        FeatureHealth.checkEligibility(
            "AppOpen",
            isEligible,
            failReason.toString(),
            failReasonValue.toString()
        )

        // Ineligibility returns without changing the flag, so a true value set earlier stays true.
        if (!isEligible) return

        Logger.d("Mediation: Max: Feature:", "AppOpen: feature enabled")
        isFeatureEnabled = true
    }
}
