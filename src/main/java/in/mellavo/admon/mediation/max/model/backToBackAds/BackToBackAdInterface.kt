/*
 * Callbacks a placement implements so a back-to-back controller can hand it display, hide,
 * failure, reward and sequence-end events; reward and sequence-end default to doing nothing.
 */
package `in`.mellavo.admon.mediation.max.model.backToBackAds

import `in`.mellavo.admon.mediation.max.MaxAdInfo

interface BackToBackAdInterface {
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int)
    fun onAdDisplayedLogic(ad: MaxAdInfo)
    fun onAdHiddenLogic(ad: MaxAdInfo)
    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String)
    fun onUserRewardedLogic(ad: MaxAdInfo) {
        // Default empty implementation
    }
    fun onBackToBackSequenceComplete(ad: MaxAdInfo) {
        // Default empty implementation
    }
}
