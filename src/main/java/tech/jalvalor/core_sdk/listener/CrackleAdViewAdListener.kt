package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** Events of a banner, unified or native ad. */
@Keep
interface CrackleAdViewAdListener {
    fun onAdLoaded(eCPM: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdClicked()
}
