package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** Events of a full-screen ad (interstitial, rewarded, rewarded interstitial, app open). */
@Keep
interface CrackleAdListener {
    fun onAdLoaded(eCPM: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdDismissed()
    fun onAdFailedToShow(adsError: AdsError)
}
