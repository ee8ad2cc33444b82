package `in`.mellavo.admon.multiMediation.placementController.backToBack

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.backToBackAds.BackToBackAds
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.backToBackController.BackToBackAdMultiInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * Runs a two-ad sequence. Eligibility is checked against actualGamePlacement, but both ads are
 * requested with backToBackPlacement. Only the first ad's display and failure reach
 * placementController directly. The reward, hidden and sequence-complete callbacks fire once, when
 * the sequence ends.
 */
class BackToBackAdMultiController(
    private val placementController: BackToBackAdMultiInterface,
    private val actualGamePlacement: Int,
    private val backToBackPlacement: Int
) {

    /**
     * True from an accepted first-ad request until that ad hides or fails. Every callback uses it
     * to tell the first ad from the second, and it is mirrored into applicationData.
     */
    @Volatile
    private var isFirstAdPlaying: Boolean = false

    @Volatile
    private var adUnitToShow: String = ""  // Track which ad units we're trying to show

    @Volatile
    private var secondAdUnitToShow: String = ""  // Track the second ad unit from the list

    internal val backToBackAds = BackToBackAds(actualGamePlacement, backToBackPlacement)
    // Format: Feature: BackToBack: Tag: Message

    init {
        // initialize runs on a background executor, so the constructor returns before it finishes.
        ExecutorUtil.launchDefault {
            backToBackAds.initialize()
            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: initialized for gamePlacement $actualGamePlacement"
            )
        }
    }

    // Notify about back to back sequence completion
    private fun notifySequenceComplete(currentAdUnit: String) {
        // The counter is hidden and the shown count updated before any placement callback runs, so
        // those callbacks see the finished state. The reward is granted here even when the second
        // ad never played.
        AdmonMediation.instance.featureController.featurePlatform.hideAdCounterForBackToBack()

        // Increment back-to-back ads shown count when the sequence ends
        backToBackAds.updateBackToBackAdsShownCount()

        Logger.d(
            "Feature:",
            "BackToBack: BackToBackMultiController: notifySequenceComplete: Updated back-to-back count after sequence completion"
        )

        // Call the success callbacks
        placementController.onUserRewardedLogic(currentAdUnit)
        placementController.onAdHidden(currentAdUnit)

        placementController.onBackToBackSequenceComplete(currentAdUnit)
    }

    // Called when an ad display fails
    fun onAdDisplayFailed(adUnitName: String, error: String) {
        Logger.d("Feature:", "BackToBack: BackToBackMultiController: onAdDisplayFailed: Ad failed")
        // Safe to clear first: the completion path below uses adUnitName, not the stored second
        // unit.
        secondAdUnitToShow = ""
        AdmonMediation.instance.featureController.featurePlatform.hideAdLoadingBlackScreen()
        AdmonMediation.instance.featureController.featurePlatform.hideAdCounterForBackToBack()

        // Notify about sequence completion when the second ad fails
        if (!isFirstAdPlaying) {
            notifySequenceComplete(adUnitName)
        } else {
            placementController.onAdDisplayFailed(adUnitName, error)
        }
        isFirstAdPlaying = false
        AdmonMediation.instance.applicationData.setIsBackToBackFirstAdPlaying(isFirstAdPlaying)
        isAdPlaying = false
    }

    // this is called for both ads
    fun onAdDisplayed(adUnitName: String) {
        Logger.d("Feature:", "BackToBack: BackToBackMultiController: onAdDisplayed: Ad displayed")
        isAdPlaying = true

        // The black screen shown with counter 1 stays up after the first ad closes. It covers the
        // gap until the second ad displays or fails.
        if (isFirstAdPlaying) {
            // First ad is now showing, show counter 1
            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: onAdDisplayed: First ad playing, showing counter 1"
            )
            AdmonMediation.instance.featureController.featurePlatform.showAdCounterForBackToBack(1)
            AdmonMediation.instance.featureController.featurePlatform.showAdLoadingBlackScreen()
            // First ad is now displayed, notify the placement controller
            placementController.onAdDisplayed(adUnitName)
        } else {
            // Second ad is now showing, show counter 2 and remove loading screen
            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: onAdDisplayed: Second ad playing, showing counter 2 and hiding loading screen"
            )
            AdmonMediation.instance.featureController.featurePlatform.showAdCounterForBackToBack(2)
            AdmonMediation.instance.featureController.featurePlatform.hideAdLoadingBlackScreen()
            // No callback for second ad
        }

        backToBackAds.sendBackToBackAvailability()
    }

    // Called when an ad is hidden/dismissed
    fun onAdHidden(adUnitName: String) {
        Logger.d("Feature:", "BackToBack: BackToBackMultiController: onAdHidden: Ad hidden")

        // The flag is cleared before the second request, so any callback that request triggers
        // takes the second-ad branch.
        if (isFirstAdPlaying) {
            // Track that the first ad of the back-to-back sequence was shown
            backToBackAds.sendBackToBackAdShownTracking(secondAdUnitToShow, 1)

            // First ad finished, now show second ad
            isFirstAdPlaying = false
            AdmonMediation.instance.applicationData.setIsBackToBackFirstAdPlaying(isFirstAdPlaying)

            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: onAdHidden: First ad finished, requesting second ad"
            )

            // Request second ad with back to back placement
            val requestResult =
                MultiMediationDecisionMaker.instance
                    .checkAndShowAd(secondAdUnitToShow, backToBackPlacement)
            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: onAdHidden: Second ad request result: $requestResult"
            )

            // No second display will follow to remove the black screen, so it is hidden here. The
            // sequence still completes with a reward.
            if (!requestResult) {
                Logger.d(
                    "Feature:",
                    "BackToBack: BackToBackMultiController: onAdHidden: Second ad failed to show, cleaning up"
                )
                AdmonMediation.instance.featureController.featurePlatform.hideAdLoadingBlackScreen()
                notifySequenceComplete(secondAdUnitToShow)
                secondAdUnitToShow = ""
                isAdPlaying = false
            }

        } else {
            // Second ad finished, back-to-back sequence complete

            backToBackAds.sendBackToBackAdShownTracking(secondAdUnitToShow, 2)

            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: onAdHidden: Second ad finished, back-to-back sequence complete"
            )
            // Callbacks receive the stored second unit name, not adUnitName.
            notifySequenceComplete(secondAdUnitToShow)
            secondAdUnitToShow = ""
            isAdPlaying = false

        }
    }

    @Volatile private var isAdPlaying = false

    fun showAnyAdAvailable(): Boolean {

        // The daily and eligibility limits are checked for the game placement, not the
        // back-to-back one.
        if (!backToBackAds.canShowBackToBackAds(actualGamePlacement)) {
            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: showAnyAdAvailable: cannot show ad for gamePlacement: $actualGamePlacement"
            )
            return false
        }


        Logger.d(
            "Feature:",
            "BackToBack: BackToBackMultiController: showAnyAdAvailable: Starting for gamePlacement: $actualGamePlacement"
        )

        // Get two ad units for back-to-back in order: first ad, then second ad
        val adUnits: Array<String> = backToBackAds.getSortedEligibleAdUnits()

        Logger.d(
            "Feature:",
            "BackToBack: BackToBackMultiController: showAnyAdAvailable: Got ${adUnits.size} ad units"
        )

        // The sequence needs two distinct slots. With zero or one eligible unit, nothing is
        // requested and the caller gets false.
        if (adUnits.size < 2) {
            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: showAnyAdAvailable: Not enough ad units, returning false"
            )
            return false
        }

        // Store the ad units to show in order: first ad first, then second ad
        adUnitToShow = adUnits[0]
        secondAdUnitToShow = adUnits[1]

        Logger.d(
            "Feature:",
            "BackToBack: BackToBackMultiController: showAnyAdAvailable: adUnitToShow=$adUnitToShow, secondAdUnitToShow=$secondAdUnitToShow, shouldForceCloseSecondAd=${AdmonMediation.instance.applicationData.shouldForceCloseBackToBackAd}"
        )

        // Start showing the first ad
        val requestResult =
            MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitToShow, backToBackPlacement)
        Logger.d(
            "Feature:",
            "BackToBack: BackToBackMultiController: showAnyAdAvailable: First ad request result: $requestResult"
        )

        // Tracking and the first-ad flag are set only when the first request was accepted. On
        // false, the flag keeps its earlier value.
        if (requestResult) {

            backToBackAds.sendViewTracking(adUnitToShow, secondAdUnitToShow)

            // Mark that we're starting with the first ad
            isFirstAdPlaying = true
            AdmonMediation.instance.applicationData.setIsBackToBackFirstAdPlaying(isFirstAdPlaying)

            Logger.d(
                "Feature:",
                "BackToBack: BackToBackMultiController: showAnyAdAvailable: Set isFirstAdPlaying to true"
            )
        }

        Logger.d(
            "Feature:",
            "BackToBack: BackToBackMultiController: showAnyAdAvailable: Returning: $requestResult"
        )
        return requestResult
    }



}
