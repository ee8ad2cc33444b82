/*
 * Collects a placement's callbacks as short strings, in arrival order, for tests to compare and
 * wait on.
 */
package com.draratix.android.sdk.core

import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.RewardedPlacementListener

/** Records a placement's callbacks, one line each. */
class PlacementEvents : RewardedPlacementListener {
    val events = mutableListOf<String>()

    /**
     * Prefix match, so closed finds closed true or closed false, while available does not match
     * notAvailable.
     */
    fun has(prefix: String) = events.any { it.startsWith(prefix) }

    override fun onAdAvailable(placement: Placement) { events += "available" }
    override fun onAdNotAvailable(placement: Placement) { events += "notAvailable" }
    override fun onAdStarted(placement: Placement) { events += "started" }
    override fun onAdClosed(placement: Placement, finished: Boolean) { events += "closed $finished" }
    override fun onAdDisplayError(placement: Placement, error: String) { events += "error $error" }
    override fun onAdRewarded(placement: Placement, rewardText: String, rewardQuantity: Int) { events += "rewarded $rewardQuantity $rewardText" }

    /** Loads [name] after initialization and waits for the answer. */
    fun load(name: String): Placement = DraraTix.getPlacement(name).also {
        // The listener is set before loadAd so the first answer is recorded.
        it.placementListener = this
        it.loadAd()
        // Either answer ends the wait; load returns the placement without asserting which one
        // came.
        AndroidHost.waitFor { has("available") || has("notAvailable") }
    }
}
