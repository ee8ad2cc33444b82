package tech.jalvalor.cracklertbsdk.listeners

import androidx.annotation.Keep
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/** Events of an RTB interstitial. */
@Keep
interface CrackleRtbInterstitialAdListener {
    fun onAdLoadSucceeded(adData: AdDataFullScreen)
    fun onAdLoadFailed(error: AdError)
    fun onAdDisplayed()
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdClicked()
    fun onAdImpression()
    fun onAdDismissed()
}

/** Events of an RTB rewarded ad: those of an interstitial and the reward. */
@Keep
interface CrackleRtbRewardedAdListener : CrackleRtbInterstitialAdListener {
    fun onUserRewarded(rwd: CrackleReward)
}

/** Events of an RTB banner or MREC view. */
@Keep
interface CrackleRtbBannerViewListener {
    fun onAdLoadSucceeded(data: AdData)
    fun onAdLoadFailed(error: AdError)
    fun onAdImpression()
    fun onAdDisplayed()
    fun onAdFailedToDisplay()
    fun onAdClicked()
}

/** Events of an MREC video view, with the quartiles and viewability its trackers follow. */
@Keep
interface CrackleRtbMrecListener {
    fun onAdLoadSucceeded()
    fun onAdLoadFailed()
    fun onAdDisplayed()
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdFirstQuartileGenerated()
    fun onAdSecondQuartileGenerated()
    fun onAdThirdQuartileGenerated()
    fun onAdFourthQuartileGenerated()
    fun onAdViewabilityGenerated()
}

/** Events of an RTB native ad. */
@Keep
interface CrackleRtbNativeListener {
    fun onAdLoadSucceeded(adData: AdDataNative)
    fun onAdLoadFailed(error: AdError)
    fun onAdImpression()
    fun onAdDisplayed()
    fun onAdFailedToDisplay()
    fun onAdClicked()
}
