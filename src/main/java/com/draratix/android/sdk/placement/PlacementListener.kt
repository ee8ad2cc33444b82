package com.draratix.android.sdk.placement

/** Told about a placement's ads, on the main thread. */
interface PlacementListener {
    fun onAdAvailable(placement: Placement)
    fun onAdNotAvailable(placement: Placement)
    fun onAdStarted(placement: Placement)
    fun onAdClosed(placement: Placement, finished: Boolean)
    fun onAdDisplayError(placement: Placement, error: String)
}

/** A [PlacementListener] that is also told of the payout of a rewarded ad. */
interface RewardedPlacementListener : PlacementListener {
    fun onAdRewarded(placement: Placement, rewardText: String, rewardQuantity: Int)
}
