/*
 * Decides when to show a screen-transition ad as the user moves between app screens. initialize
 * picks a runtime config by experiment variant, then checks whether the user qualifies and
 * restores the persisted counters. After that, onScreenChange drives the flow: it counts eligible
 * screen arrivals, tracks expected popups, schedules a show for an eligible transition, and calls
 * checkAndShowAd, which shows an ad only if checkTriggerConditions passes. onAdDisplayed and
 * onPuzzleClear update the counters that later trigger checks read, and saveData/resetData persist
 * two of them. Nearly every method reads the lateinit screenTransitionAdsRuntime, which exists
 * only once loadRuntimes has run.
 */
package `in`.mellavo.admon.features.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.util.GameInfo
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import r5.PrimitiveSettings

/**
 * State is per instance; most entry points return early while featureEligibility is false.
 */
class ScreenTransitionAds {

	/**
	 * Set only after the runtime loads and the eligibility check runs. If the flag is off or
	 * loading fails, it stays false, so a later initialize call tries again.
	 */
	private var initDone = false
	/**
	 * Assigned only in loadRuntimes, and only when the experiment variant is non-zero.
	 */
	private lateinit var screenTransitionAdsRuntime: ScreenTransitionAdsRuntime
	/**
	 * Stored only at the moment the user becomes eligible, which is why saveData checks
	 * featureEligibility before dereferencing it.
	 */
	private var settings: PrimitiveSettings? = null
	/**
	 * Set by resetData so that a later eligibility check does not reload the persisted counters
	 * over the zeroed ones.
	 */
	private var dataResetForTheDay = false
	private var decisionMaker: DecisionMakerInterFace? = null
	/**
	 * Turned on only by checkAndUpdateFeatureEligibility and turned off by the user check in
	 * checkTriggerConditions.
	 */
	var featureEligibility: Boolean = false
		private set
	/**
	 * Puzzle clears still to wait after an ad. Example: with a runtime gap of 2, an ad on puzzle A
	 * sets it to 3. Clearing A makes it 2 and the next puzzle is blocked, clearing that makes it 1
	 * and the next is blocked, and clearing that makes it 0, so the fourth puzzle may show an ad.
	 */
	private var puzzleGap: Int = 0
	private var numAdsSeenOnAPuzzle: Int = 0
	/**
	 * Counts down on arrivals at eligible screens and must reach 0 before an ad can show. It
	 * starts at transitionFreqThreshold.
	 */
	private var transitionCount: Int = 0
	/**
	 * A pending show, kept across calls while a popup is expected.
	 */
	private var isShowScheduled: Boolean = false
	/**
	 * Holds the wasExpectingPopup argument from the previous onScreenChange call.
	 */
	private var wasExpectingPopup: Boolean = false
	/**
	 * Last non-popup screen seen. Popups do not update it, so returning from a popup to the same
	 * screen does not count as a new transition.
	 */
	private var lastScreenName: String = ""
	/**
	 * Stays -1 when no popup is expected; otherwise it holds MediationUtil.currentTimestamp + 2
	 * from the previous call.
	 */
	private var wasExpectingPopupTimeLimit: Long = -1

	// MARK: Load functions

	private fun loadRuntimes(): Boolean {
		val sta = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_screen_transition_ads")
		// Variant 0 is the control group, so nothing is loaded and initialize gives up.
		if (sta == 0) {
			Logger.d("mediation log: adsSdk: sta: Feature in control, returning")
			return false
		}

		// Any variant other than 1 or 2 passes an empty runtime string, and the runtime's own
		// loadRuntimes decides whether that counts as success.
		val staRuntime = when (sta) {
			1 -> AdmonMediation.instance.admonConfig.getRuntime("admon_sta_set1")
			2 -> AdmonMediation.instance.admonConfig.getRuntime("admon_sta_set2")
			else -> ""
		}
		screenTransitionAdsRuntime = ScreenTransitionAdsRuntime()
		return screenTransitionAdsRuntime.loadRuntimes(staRuntime)
	}

	// MARK: Data handling functions

	private fun loadData(settings: PrimitiveSettings) {
		// Both counters default to 0 when nothing has been saved yet.
		puzzleGap = settings.getInt("STA_PUZ_GAP", 0)
		numAdsSeenOnAPuzzle = settings.getInt("STA_SEEN", 0)
		Logger.d("mediation log: adsSdk: sta: load: puzzleGap $puzzleGap")
		Logger.d("mediation log: adsSdk: sta: load: numAdsSeenOnAPuzzle $numAdsSeenOnAPuzzle")
	}

	fun saveData() {
		// Without this guard, settings could still be null here.
		if (!featureEligibility) return

		try {
			settings!!.putInt("STA_PUZ_GAP", puzzleGap)
			settings!!.putInt("STA_SEEN", numAdsSeenOnAPuzzle)
			Logger.d("mediation log: adsSdk: sta: data saved: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
		} catch (e: Exception) {
			AdmonMediation.instance.admonConfig.logException(e)
		}
	}

	fun resetData() {
		if (!featureEligibility) return

		puzzleGap = 0
		numAdsSeenOnAPuzzle = 0
		saveData()
		// Set after saving, so a later eligibility check skips loadData and keeps these zeros.
		dataResetForTheDay = true
		Logger.d("mediation log: adsSdk: sta: resetting data on day change")
	}

	// MARK: Helper functions

	private fun checkAndUpdateFeatureEligibility(settings: PrimitiveSettings) {
		// Users with no-ads payer status never become eligible.
		if (AdmonMediation.instance.featureController.historicClient.userNoAdsPayerStatus) {
			return
		}

		val fakeUserPnp = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
		val isPayer = AdmonMediation.instance.featureController.historicClient.userPayerStatus

		// A min diff of -1 turns the feature off for that payer group.
		var pnpWeek: Int = if (isPayer) screenTransitionAdsRuntime.payerMinDiff else screenTransitionAdsRuntime.nonPayerMinDiff

		if (pnpWeek == -1) return
		// A puzzleNumber of -1 means the puzzle is unknown, so eligibility is not granted.
		// Example: nonPayerMinDiff 7, calendar day 10, puzzle 21 with minPuzzle 20 makes the user
		// eligible, but puzzle 20 would not, since the comparison is strict.
		if (fakeUserPnp >= pnpWeek && AdmonMediation.instance.featureController.historicClient.puzzleNumber != -1) {
			val puzzleNumber = AdmonMediation.instance.featureController.historicClient.puzzleNumber
			if (puzzleNumber > screenTransitionAdsRuntime.minPuzzle) {
				featureEligibility = true
				// The first ad needs the full threshold of eligible transitions, just as after any
				// displayed ad.
				transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold
				this.settings = settings
				Logger.d("mediation log: adsSdk: sta: Feature eligible")

				decisionMaker?.checkAndInitAppOpenAds()
				try {
					if (!dataResetForTheDay) {
						loadData(this.settings!!)
					}
				} catch (e: Exception) {
					AdmonMediation.instance.admonConfig.logException(e);
				}
			}
		}
	}

	private fun checkAndShowAd(prevScreenName: String) {
		if (checkTriggerConditions(prevScreenName)) {
			// Uses the same type 7 as this feature's own cooldown and availability checks.
			AdmonMediation.instance.admonConfig.showAnyAdAvailableNative(7, GameInfo.screenName, GameInfo.puzzleInfo)
		}
	}

	/**
	 * Runs every check without returning early, so the trigger_fail event records all failing
	 * reasons in slots 0 to 10, joined with "@". Example: if only the transition count of 2 fails,
	 * it sends "0@0@0@0@0@0@0@0@1@0@0" with "2" in slot 8 of the values.
	 */
	private fun checkTriggerConditions(prevScreenName: String): Boolean {
		if (!featureEligibility) return false

		if (decisionMaker != null && decisionMaker!!.isAnyFullScreenAdPlaying) return false

		// trigger_fail checks
		val triggerFail = Array(11) { "0" }
		val triggerFailVal = Array(11) { "0" }
		var checkPassed = true

		// check overall feature cooldown
		val staTimeSinceLastClosed = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(7)
		val staCooldown = screenTransitionAdsRuntime.screenTransitionAdsCooldown.toLong()
		val transitionCoolDownLeft = staCooldown - staTimeSinceLastClosed
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: screen transition cooldown left $transitionCoolDownLeft")
		// A cooldown of -1 skips the check. Because of <=, an elapsed time exactly equal to the
		// cooldown still fails, with 0 left.
		if (screenTransitionAdsRuntime.screenTransitionAdsCooldown != -1 && staTimeSinceLastClosed <= staCooldown) {
			triggerFail[0] = "1"
			triggerFailVal[0] = transitionCoolDownLeft.toString()
			checkPassed = false
		}

		// check cross family cooldown with AO
		val aaTimeSinceLastClosed = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(4)
		val aaCooldown = screenTransitionAdsRuntime.appOpenAdsCooldown.toLong()
		val appOpenCoolDownLeft = aaCooldown - aaTimeSinceLastClosed
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: app open cooldown left $appOpenCoolDownLeft")
		if (screenTransitionAdsRuntime.appOpenAdsCooldown != -1 && aaTimeSinceLastClosed <= aaCooldown) {
			triggerFail[1] = "1"
			triggerFailVal[1] = appOpenCoolDownLeft.toString()
			checkPassed = false
		}

		// check cross family cooldown with AA
		val audioAdTimeSinceLastClosed = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(6)
		val audioAdCooldown = screenTransitionAdsRuntime.audioAdsCooldown.toLong()
		val audioAdCoolDownLeft = audioAdCooldown - audioAdTimeSinceLastClosed
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: audio ad cooldown left $audioAdCoolDownLeft")
		if (screenTransitionAdsRuntime.audioAdsCooldown != -1 && audioAdTimeSinceLastClosed <= audioAdCooldown) {
			triggerFail[2] = "1"
			triggerFailVal[2] = audioAdCoolDownLeft.toString()
			checkPassed = false
		}

		// check cross family cooldown with IT
		val itTimeSinceLastClosed = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(1)
		val itCooldown = screenTransitionAdsRuntime.itAdsCooldown.toLong()
		val itCoolDownLeft = itCooldown - itTimeSinceLastClosed
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: it ad cooldown left $itCoolDownLeft")
		if (screenTransitionAdsRuntime.itAdsCooldown != -1 && itTimeSinceLastClosed <= itCooldown) {
			triggerFail[3] = "1"
			triggerFailVal[3] = itCoolDownLeft.toString()
			checkPassed = false
		}

		// check cross family cooldown with RV
		val rvTimeSinceLastClosed = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(3)
		val rvCooldown = screenTransitionAdsRuntime.rvAdsCooldown.toLong()
		val rvCoolDownLeft = rvCooldown - rvTimeSinceLastClosed
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: rv ad cooldown left $rvCoolDownLeft")
		if (screenTransitionAdsRuntime.rvAdsCooldown != -1 && rvTimeSinceLastClosed <= rvCooldown) {
			triggerFail[4] = "1"
			triggerFailVal[4] = rvCoolDownLeft.toString()
			checkPassed = false
		}

		// check cross family cooldown with mid_puzzle
		val midPuzzleTimeSinceLastClosed = AdmonMediation.instance.admonConfig.getTimeSinceLastClose(5)
		val midPuzzleCooldown = screenTransitionAdsRuntime.midPuzzleAdsCooldown.toLong()
		val midPuzzleCoolDownLeft = midPuzzleCooldown - midPuzzleTimeSinceLastClosed
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: mid puzzle ad cooldown left $midPuzzleCoolDownLeft")
		if (screenTransitionAdsRuntime.midPuzzleAdsCooldown != -1 && midPuzzleTimeSinceLastClosed <= midPuzzleCooldown) {
			triggerFail[5] = "1"
			triggerFailVal[5] = midPuzzleCoolDownLeft.toString()
			checkPassed = false
		}

		// check cooldown puzzle gap
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: puzzle gap $puzzleGap")
		// The gap blocks only while no ad has been seen on the current puzzle, so the puzzle that
		// showed the ad is limited by the cap below instead.
		if (puzzleGap > 0 && numAdsSeenOnAPuzzle <= 0) {
			triggerFail[6] = "1"
			triggerFailVal[6] = puzzleGap.toString()
			checkPassed = false
		}

		// check ads seen on a puzzle
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: ads seen $numAdsSeenOnAPuzzle")
		if (numAdsSeenOnAPuzzle >= screenTransitionAdsRuntime.maxScreenTransitionAds) {
			triggerFail[7] = "1"
			triggerFailVal[7] = numAdsSeenOnAPuzzle.toString()
			checkPassed = false
		}

		// check transition count
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: transition count $transitionCount")
		// Any remaining count blocks the ad; onScreenChange brings it down to 0.
		if (transitionCount > 0) {
			triggerFail[8] = "1"
			triggerFailVal[8] = transitionCount.toString()
			checkPassed = false
		}

		// check ads availability
		val adAvailable = AdmonMediation.instance.admonConfig.isAnyAdAvailableNative(7, GameInfo.screenName, false)
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: ad available $adAvailable")
		if (!adAvailable) {
			triggerFail[9] = "1"
			triggerFailVal[9] = "0"
			checkPassed = false
		}

		// check if user is valid, this needs to be checked in every case
		val fakeUserPnp = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
		val isPayer = AdmonMediation.instance.featureController.historicClient.userPayerStatus
		val pnpWeek: Int = if (isPayer) screenTransitionAdsRuntime.payerMinDiff else screenTransitionAdsRuntime.nonPayerMinDiff
		val isUserNoAdsPayer = AdmonMediation.instance.featureController.historicClient.userNoAdsPayerStatus
		Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: pnp: calendar - minDiff - noAdsStatus $fakeUserPnp - $pnpWeek - $isUserNoAdsPayer")
		// This check runs whatever the earlier results were, and failing it switches the feature
		// off entirely.
		if (fakeUserPnp < pnpWeek || isUserNoAdsPayer) {
			// Must come before clearing featureEligibility, because saveData does nothing once it
			// is false.
			saveData()
			featureEligibility = false
			triggerFail[10] = "1"
			triggerFailVal[10] = "${isPayer}_${pnpWeek}_${fakeUserPnp}_$isUserNoAdsPayer"
			Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: not showing ad: trigger fail state ${triggerFail.joinToString("@")}")
			AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "screen_transition", "trigger_fail", triggerFail.joinToString(separator = "@"), triggerFailVal.joinToString(separator = "@"), "${prevScreenName}@${GameInfo.screenName}", "")
			return false
		}

		if (!checkPassed) {
			Logger.d("mediation log: adsSdk: sta: checkTriggerConditions: not showing ad: trigger fail state ${triggerFail.joinToString("@")}")
			AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "screen_transition", "trigger_fail", triggerFail.joinToString(separator = "@"), triggerFailVal.joinToString(separator = "@"), "${prevScreenName}@${GameInfo.screenName}", "")
			return false
		}

		return true
	}

	/**
	 * A reset restores the threshold; otherwise the count drops by one and never goes below 0.
	 */
	private fun updateTransitionCount(reset: Boolean) {
		if (reset) {
			transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold
		} else {
			transitionCount = if (transitionCount > 0) {
				transitionCount - 1
			} else {
				0
			}
		}
		Logger.d("mediation log: adsSdk: sta: transition count $transitionCount")
	}

	/**
	 * Map values: a destination qualifies with 0 or 2, a source qualifies with 1 or 2, and a
	 * destination value of -1 blocks outside puzzle transitions. Example: going from a jam puzzle
	 * screen to a screen mapped to 0 is eligible, while going to a screen mapped to 1 is not and
	 * is tracked as a failure.
	 */
	private fun isCurTransitionEligibleToShowAd(prevScreenName: String): Boolean {
		if (!MediationUtil.isStringValid(prevScreenName) || !MediationUtil.isStringValid(GameInfo.screenName)) {
			return false
		}

		var isEligible = false
		val curScreenName = GameInfo.screenName
		val isPrevScreenJamPuzzle = AdsSdkConstants.SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE.contains(prevScreenName)
		val isCurScreenJamPuzzle = AdsSdkConstants.SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE.contains(curScreenName)

		// If the other side of a puzzle transition is not in eligibleScreensData, neither branch
		// runs and the result is false with no failure tracked.
		if (isPrevScreenJamPuzzle || isCurScreenJamPuzzle) {
			if (!screenTransitionAdsRuntime.puzzleTransitionSwitch) {
				Logger.d("mediation log: adsSdk: sta: puzzle transition switch is off")
				return false
			}

			if (isPrevScreenJamPuzzle && screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreenName)) {
				val curScreenVal = screenTransitionAdsRuntime.eligibleScreensData[curScreenName]
				isEligible = curScreenVal == 0 || curScreenVal == 2
				checkAndFireTransitionFailTrackingForEligibleScreen(isEligible, prevScreenName)
			} else if (isCurScreenJamPuzzle && screenTransitionAdsRuntime.eligibleScreensData.containsKey(prevScreenName)) {
				val prevScreenVal = screenTransitionAdsRuntime.eligibleScreensData[prevScreenName]
				isEligible = prevScreenVal == 1 || prevScreenVal == 2
				checkAndFireTransitionFailTrackingForEligibleScreen(isEligible, prevScreenName)
			}
		} else {
			// Both screens must be mapped; otherwise the result is false without tracking.
			if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreenName) && screenTransitionAdsRuntime.eligibleScreensData.containsKey(prevScreenName)) {
				if (!screenTransitionAdsRuntime.otherScreensTransitionSwitch) {
					Logger.d("mediation log: adsSdk: sta: other screen transition switch is off")
					return false
				}

				val prevScreenVal = screenTransitionAdsRuntime.eligibleScreensData[prevScreenName]
				val curScreenVal = screenTransitionAdsRuntime.eligibleScreensData[curScreenName]
				if (curScreenVal != null && curScreenVal == -1) {
					checkAndFireTransitionFailTrackingForEligibleScreen(false, prevScreenName)
					return false
				}

				val isPrevEligible = (prevScreenVal == 1) || (prevScreenVal == 2)
				val isCurEligible = (curScreenVal == 0) || (curScreenVal == 2)
				// Either side qualifying is enough. Example: previous 2 and current 1 is eligible,
				// while previous 0 and current 1 is not.
				isEligible = isPrevEligible || isCurEligible
				checkAndFireTransitionFailTrackingForEligibleScreen(isEligible, prevScreenName)
			}
		}

		Logger.d("mediation log: adsSdk: sta: isCurTransitionEligible: $isEligible")
		return isEligible
	}

	/**
	 * Only failures are tracked, and the event value is the previous and current screen names
	 * joined with "@".
	 */
	private fun checkAndFireTransitionFailTrackingForEligibleScreen(eligible: Boolean, transitionName: String) {
		if (eligible) return
		AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "screen_transition", "transition_eligibility_fail", transitionName + "@" + GameInfo.screenName, "screen_switch", "", "")

	}

	// MARK: External functions

	fun initialize(decisionMakerInterFace: DecisionMakerInterFace, primitiveSettings: PrimitiveSettings) {
		if (initDone) return

		// A missing flag gives null and leaves initialization undone.
		val staEnabled = AdmonMediation.instance.admonConfig.featureFlags["sta"] as Boolean?
		if (staEnabled != null && staEnabled) {
			if (!this.loadRuntimes()) {
				return
			}
			this.decisionMaker = decisionMakerInterFace
			this.checkAndUpdateFeatureEligibility(primitiveSettings)
			// Marked done even when the user is not eligible, so later initialize calls do not
			// re-check eligibility.
			this.initDone = true
		}
	}

	/**
	 * Counts the ad against the current puzzle, restarts the transition countdown and starts the
	 * puzzle gap; the extra 1 is used up by clearing this same puzzle.
	 */
	fun onAdDisplayed() {
		if (!featureEligibility) return

		AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "screen_transition", "screen_change", GameInfo.lastScreenName + "@" + GameInfo.screenName, "", "", "")
		updateTransitionCount(reset = true)
		numAdsSeenOnAPuzzle++
		puzzleGap = screenTransitionAdsRuntime.puzzleGap + 1
		Logger.d("mediation log: adsSdk: sta: onAdDisplayed: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
	}

	fun onPuzzleClear(puzzleType: String) {
		if (!featureEligibility) return

		// Reset ads seen on a puzzle
		if (AdsSdkConstants.SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE_TYPE.contains(puzzleType)) {
			numAdsSeenOnAPuzzle = 0
			puzzleGap = if (puzzleGap > 0) {
				puzzleGap - 1
			} else {
				0
			}
			Logger.d("mediation log: adsSdk: sta: onPuzzleClear: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
		}
	}

	fun onScreenChange(isPopup: Boolean, prevScreenName: String, wasExpectingPopup: Boolean, isBusy: Boolean, isSkipped: Boolean) {
		if (!featureEligibility) return

		val curScreenName = GameInfo.screenName
		var shouldReset = false

		// Decrease transition count when an eligible screen is reached
		if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreenName)) {
			// When navigating between two screens in continuation, decrease transition count once
			if (lastScreenName != curScreenName) {
				updateTransitionCount(reset = shouldReset)
			}
		}

		// Reset isShowScheduled after an expected popup is dismissed
		if (!isPopup && this.wasExpectingPopup && isShowScheduled) {
			Logger.d("mediation log: adsSdk: sta: onScreenChange reset show schedule isCurScreenPopup - wasExpectingPopup: $isPopup - ${this.wasExpectingPopup}")
			isShowScheduled = false
		}

		// Cache the intermediate screen
		if (!isPopup) {
			lastScreenName = curScreenName
		} else {
			if(isShowScheduled) {
				// Drop the schedule when the expected popup timed out or doesn't match
				if (this.wasExpectingPopup && wasExpectingPopupTimeLimit < MediationUtil.currentTimestamp) {
					isShowScheduled = false
				} else if (this.wasExpectingPopup && !screenTransitionAdsRuntime.popUpConsiderationVals.contains(curScreenName)) {
					// Reset show schedule
					Logger.d("mediation log: adsSdk: sta: onScreenChange reset show schedule unmatched popup: $curScreenName")
					isShowScheduled = false
					AdmonMediation.instance.admonConfig.trackCounter("ad_tracking_max", "screen_transition", "transition_eligibility_fail", "${prevScreenName}@${GameInfo.screenName}", GameInfo.screenName, "", "")
				}
			}
		}

		// Cache screenInfo popup
		this.wasExpectingPopup = wasExpectingPopup
		wasExpectingPopupTimeLimit = if (wasExpectingPopup) (MediationUtil.currentTimestamp + 2) else -1

		// Check for eligibility if
		// -	another flow isn't showing ads
		// - 	current screen is not skipped
		// -	current screen is not popup.
		if (!isShowScheduled && !isBusy && !isSkipped && !isPopup) {
			isShowScheduled = isCurTransitionEligibleToShowAd(prevScreenName)
		}
		Logger.d("mediation log: adsSdk: sta: onScreenChange isShowScheduled: $isShowScheduled")

		if (wasExpectingPopup || isPopup) {
			// Don't show ad if we are expecting a popup after the current screen
			Logger.d("mediation log: adsSdk: sta: onScreenChange expecting popup or current screen is popup, isShowScheduled: $isShowScheduled")
		} else {
			// The schedule is cleared after the attempt whether or not checkAndShowAd showed
			// anything.
			if (isShowScheduled) {
				checkAndShowAd(prevScreenName)
				isShowScheduled = false
			}
		}
	}

	// MARK: Public functions

	fun getAppOpenReloadAdUnitCount(): Int {
		// Returns 0 for ineligible users. The getters below read the runtime without checking
		// eligibility, so they need loadRuntimes to have run.
		if (!featureEligibility) return 0
		return screenTransitionAdsRuntime.appOpenReloadCount
	}

	fun getAppOpenReloadAdUnits(): List<String> {
		return screenTransitionAdsRuntime.appOpenReloadAdUnits
	}

	fun getAppOpenAsStaReloadCpmThreshold(): Double {
		return screenTransitionAdsRuntime.appOpenReloadCpmThreshold
	}

	fun getItCompareMultipliers(): DoubleArray {
		val multiplier1 = screenTransitionAdsRuntime.itCompareMultiplier1
		val multiplier2 = screenTransitionAdsRuntime.itCompareMultiplier2
		// Always two entries, in the order multiplier1, multiplier2.
		return doubleArrayOf(multiplier1, multiplier2)
	}

	fun getSplashScreenSwitch(): Boolean {
		return screenTransitionAdsRuntime.splashScreenSwitch
	}

	fun getShowCallDelayVal(): Int {
		return screenTransitionAdsRuntime.showCallDelay
	}

	fun getRewardFlowSwitch(): Boolean {
		return screenTransitionAdsRuntime.rewardFlow
	}

	fun getRewardValue(): Int {
		return screenTransitionAdsRuntime.rewardValue
	}

	fun isEligibleForItAds(): Boolean {
		if (!featureEligibility)
			return false

		val fakeUserPnp = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
		val isPayer = AdmonMediation.instance.featureController.historicClient.userPayerStatus
		// Uses thresholds separate from the feature's own min diffs, where -1 means never.
		// Example: a payer with itComparePayerMinDiff 14 on calendar day 14 gets true.
		val pnpWeek: Int = if (isPayer) screenTransitionAdsRuntime.itComparePayerMinDiff else screenTransitionAdsRuntime.itCompareNonPayerMinDiff

		if(fakeUserPnp >= pnpWeek && pnpWeek != -1) {
			return true
		} else {
			return false
		}
	}
}
