/*
 * Runs a two-ad sequence for one game placement. showAnyAdAvailable picks the top two eligible ad
 * units, tags the first with the back-to-back placement and asks the mediation controller to show
 * it. The display, hide and failure callbacks then step through the sequence, and isFirstAdPlaying
 * tells which ad each event belongs to. Hiding the first ad starts the second. Hiding the second
 * ad, or any failure, clears the tags, hides the counter and loading screen, and reports to the
 * placement interface. showAnyAdAvailable must run before the callbacks, since it sets both ad
 * unit names and the first-ad flag.
 */
package `in`.mellavo.admon.mediation.max.model.backToBackAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.backToBackAds.BackToBackAds
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

class BackToBackController(
    private val placementController: BackToBackAdInterface,
    private val actualGamePlacement: Int,
    private val backToBackPlacement: Int
) {

    internal val backToBackAds: BackToBackAds
    
    @Volatile
    private var isAdPlaying: Boolean = false
    
    /**
     * True from a successful first show request until the first ad hides or a display fails, and
     * it routes every callback to the first-ad or second-ad branch. Each change is copied into
     * applicationData.
     */
    @Volatile
    private var isFirstAdPlaying: Boolean = false
    
    /**
     * Empty until a sequence starts, and emptied again when the sequence ends or fails.
     */
    @Volatile
    private var secondAdUnitToShow: String = ""
    
    /**
     * Set per sequence but never cleared, so it keeps the last first unit's name.
     */
    @Volatile
    private var adUnitToShow: String = ""

    init {
        // Built with both placement numbers, the game one for eligibility checks and the
        // back-to-back one for tagging ad units.
        backToBackAds = BackToBackAds(actualGamePlacement, backToBackPlacement)
        ExecutorUtil.launchDefault({
            backToBackAds.initialize()
            Logger.d("Feature:", "BackToBack: BackToBackController: initialized for game Placement $actualGamePlacement")
        })
    }

    /**
     * For the first ad it sends view tracking for both units, shows counter 1 and the loading
     * screen, and forwards the event to the placement. For the second ad it shows counter 2 and
     * hides the loading screen without forwarding. Availability is sent in both cases.
     */
    fun onAdDisplayed(maxAdInfo: MaxAdInfo) {
        Logger.d("Feature:", "BackToBack: BackToBackController: onAdDisplayed: Ad displayed")
        // Mark the ad as actively playing
        isAdPlaying = true
        if (isFirstAdPlaying) {
            // Send view tracking when the first ad is actually displayed
            backToBackAds.sendViewTracking(adUnitToShow, secondAdUnitToShow)

            // First ad displayed, show AC counter 1/2 and the loading screen
            Logger.d("Feature:", "BackToBack: BackToBackController: onAdDisplayed: First ad playing, showing counter 1")
            AdmonMediation.instance.featureController.featurePlatform.showAdCounterForBackToBack(1)
            
            AdmonMediation.instance.featureController.featurePlatform.showAdLoadingBlackScreen()
            
            placementController.onAdDisplayedLogic(maxAdInfo)
        } else {
            // Second ad displayed, show AC counter 2/2 and hide loading screen
            Logger.d("Feature:", "BackToBack: BackToBackController: onAdDisplayed: Second ad playing, showing counter 2 and hiding loading screen")
            AdmonMediation.instance.featureController.featurePlatform.showAdCounterForBackToBack(2)

            AdmonMediation.instance.featureController.featurePlatform.hideAdLoadingBlackScreen()

        }
        
        // Send back-to-back availability once an ad is actually displayed
        backToBackAds.sendBackToBackAvailability()
    }

    /**
     * After the first ad it records the shown ad, tags the second unit and requests it, and the
     * sequence ends at once if that request returns false. After the second ad it records it and
     * ends the sequence.
     */
    fun onAdHidden(maxAdInfo: MaxAdInfo) {
        Logger.d("Feature:", "BackToBack: BackToBackController: onAdHidden: Ad hidden")

        if (isFirstAdPlaying) {
            backToBackAds.sendBackToBackAdShownTracking(secondAdUnitToShow, 1)
            // Cleared before the second request, so the second ad's display and hide events take
            // the else branches.
            isFirstAdPlaying = false
            AdmonMediation.instance.applicationData.setIsBackToBackFirstAdPlaying(isFirstAdPlaying)
            Logger.d("Feature:", "BackToBack: BackToBackController: onAdHidden: First ad finished, requesting second ad")
            AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.setInterpretedAdTypeForAdUnit(
                secondAdUnitToShow,
                backToBackPlacement
            )
            // A null decision maker or controller counts as a failed request through the false
            // fallback.
            val secondAdRequestResult = AdmonMediation.instance.mediation.singleMediationDecisionMaker
                ?.maxController?.showAnyBackToBackAdUnitAvailable(secondAdUnitToShow) ?: false
            
            Logger.d("Feature:", "BackToBack: BackToBackController: onAdHidden: Second ad request result: $secondAdRequestResult")
            
            if (!secondAdRequestResult) {
                // Second ad failed to show, hide loading screen and clean up
                Logger.d("Feature:", "BackToBack: BackToBackController: onAdHidden: Second ad failed to show, cleaning up")
                AdmonMediation.instance.featureController.featurePlatform.hideAdLoadingBlackScreen()
                isAdPlaying = false
                notifySequenceComplete(maxAdInfo)
                resetInterpretedAdType()
                secondAdUnitToShow = ""
            }
        } else {
            // Second ad finished, send its shown tracking
            backToBackAds.sendBackToBackAdShownTracking(secondAdUnitToShow, 2)
            Logger.d("Feature:", "BackToBack: BackToBackController: onAdHidden: Second ad finished, back-to-back sequence complete")
            
            // Hide loading screen since second ad completed and clean up
            AdmonMediation.instance.featureController.featurePlatform.hideAdLoadingBlackScreen()
            isAdPlaying = false
            notifySequenceComplete(maxAdInfo)
            resetInterpretedAdType()
            secondAdUnitToShow = ""

        }
    }

    /**
     * A failed first ad is forwarded to the placement as a failure with no reward. A failed second
     * ad counts as a completed sequence, so the reward, hidden and complete callbacks still run.
     * Either way the flags, tags and second unit are reset.
     */
    fun onAdDisplayFailed(maxAdInfo: MaxAdInfo, maxError: String) {
        Logger.d("Feature:", "BackToBack: BackToBackController: onAdViewFailed: Ad failed")
        AdmonMediation.instance.featureController.featurePlatform.hideAdLoadingBlackScreen()
        AdmonMediation.instance.featureController.featurePlatform.hideAdCounterForBackToBack()
        if (!isFirstAdPlaying) {
            // Second ad failed: complete the sequence; first ad failed: forward the failure
            notifySequenceComplete(maxAdInfo)
        } else {
            placementController.onAdDisplayFailedLogic(maxAdInfo, maxError)
        }
        
        // Reset state
        isFirstAdPlaying = false
        AdmonMediation.instance.applicationData.setIsBackToBackFirstAdPlaying(isFirstAdPlaying)
        isAdPlaying = false
        
        // Reset the interpreted ad type since back-to-back sequence has ended
        resetInterpretedAdType()
        // Clear any pending second ad
        secondAdUnitToShow = ""
        
    }

    /**
     * Hides the counter, adds one to the shown-sequence count, then calls reward, hidden and
     * sequence-complete on the placement in that order. All three exit paths of a sequence pass
     * through here.
     */
    private fun notifySequenceComplete(ad: MaxAdInfo) {
        // Hide ad counter when sequence completes
        AdmonMediation.instance.featureController.featurePlatform.hideAdCounterForBackToBack()

        // Update back-to-back count when sequence completes
        backToBackAds.updateBackToBackAdsShownCount()
        
        // Reward the user once the sequence completes
        placementController.onUserRewardedLogic(ad)
        
        Logger.d("Feature:", "BackToBack: BackToBackController: notifySequenceComplete: Updated back-to-back count after sequence completion")

        placementController.onAdHiddenLogic(ad)
        placementController.onBackToBackSequenceComplete(ad)
    }

    /**
     * Removes the tag from both units. secondAdUnitToShow must still hold its name at this point,
     * which is why every caller empties it only after this call.
     */
    fun resetInterpretedAdType() {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.resetInterpretedAdTypeForAdUnit(
            adUnitToShow)
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.resetInterpretedAdTypeForAdUnit(
            secondAdUnitToShow)
    }

    /**
     * Returns true only when the first show request succeeds. If the gating check fails or fewer
     * than two units are eligible, it returns false and changes nothing. Example: sorted eligible
     * units [A, B, C] make A first and B second, and C is not used.
     */
    fun showAnyAdAvailable(): Boolean {
        if (!backToBackAds.canShowBackToBackAds(actualGamePlacement)) {
            Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: cannot show ad for gameplacement: $actualGamePlacement")
            return false
        }

        Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: Starting for gamePlacement: $actualGamePlacement")

        val sortedAdUnits = backToBackAds.getSortedEligibleAdUnits()
        Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: Got ${sortedAdUnits.size} ad units")
        
        if (sortedAdUnits.size < 2) {
            Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: Not enough ad units, returning false")
            return false
        }

        adUnitToShow = sortedAdUnits[0]
        secondAdUnitToShow = sortedAdUnits[1]
        
        Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: adUnitToShow=$adUnitToShow, secondAdUnitToShow=$secondAdUnitToShow, shouldForceCloseSecondAd=${AdmonMediation.instance.applicationData.shouldForceCloseBackToBackAd}")
        
        // Set up first ad properties and start request
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.setInterpretedAdTypeForAdUnit(
            adUnitToShow, backToBackPlacement)

        
        val firstAdRequestResult = AdmonMediation.instance.mediation.singleMediationDecisionMaker
            ?.maxController?.showAnyBackToBackAdUnitAvailable(adUnitToShow) ?: false
        
        Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: First ad request result: $firstAdRequestResult")
        
        // Only a successful request arms the first-ad flag, and that flag is what makes the coming
        // display and hide events follow the first-ad path.
        if (firstAdRequestResult) {
            isFirstAdPlaying = true
            AdmonMediation.instance.applicationData.setIsBackToBackFirstAdPlaying(isFirstAdPlaying)
            Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: Set isFirstAdPlaying to true and stored gamePlacement")
        } else {
            // First ad failed to show, reset the interpreted ad type since it won't be used
            AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.resetInterpretedAdTypeForAdUnit(adUnitToShow)
        }

        Logger.d("Feature:", "BackToBack: BackToBackController: showAnyAdAvailable: Returning: $firstAdRequestResult")
        return firstAdRequestResult
    }
}
