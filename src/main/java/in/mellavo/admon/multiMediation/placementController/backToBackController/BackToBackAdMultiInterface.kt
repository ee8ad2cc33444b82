/*
 * Callbacks for back-to-back ad display, failure and hide events keyed by ad unit name; the reward
 * and sequence-complete hooks have empty defaults, so implementers may skip them.
 */
package `in`.mellavo.admon.multiMediation.placementController.backToBackController

interface BackToBackAdMultiInterface {
    fun onAdDisplayFailed(adUnitName: String, error: String)
    fun onAdDisplayed(adUnitName: String)
    fun onAdHidden(adUnitName: String)
    fun onUserRewardedLogic(adUnitName: String) {
        // Default implementation
    }
    fun onBackToBackSequenceComplete(adUnitName: String) {
        // Default implementation
    }
}
