package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** Receives the answer of SSP.getBid: one bid, or the error that ended the request. */
@Keep
interface AdBidListener {
    fun onBidReceived(crackleInAppBid: MediationRecord)
    fun onError(adsError: AdsError)
}
