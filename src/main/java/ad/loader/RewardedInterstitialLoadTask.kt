/*
 * Starts a rewarded-interstitial load through the ad type's shared loader as a fresh, non-bidding
 * first attempt.
 */
package ad.loader

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class RewardedInterstitialLoadTask(
    private val context: Context,
    private val adUnit: AdUnitInfo,
    private val adListener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val price: Double,
    private val onLoaded: () -> Unit,
    private val index: Int
) : () -> Unit {

    override fun invoke() {
        // The current time in milliseconds goes in as the third argument. Bidding is false, both
        // counters start at 0, settings are a new MediationRecord, caching is off and the session
        // is AdErrors.internalError. Only index and the listeners, price and callback come from
        // the caller.
        CrackleRewardedInterstitialAd.adLoader.loadAds(
            context, adUnit, System.currentTimeMillis().toString(),
            adListener, rewardListener, price, false, onLoaded,
            0, 0,
            MediationRecord(), false,
            AdErrors.internalError, index
        )
    }
}
