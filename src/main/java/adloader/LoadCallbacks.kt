package adloader

import app.functions.PaidEventCallback
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitInfo

/** Runs when a unified load has ended: the loader asks again under the same id, so a loaded ad is served from the cache. */
internal class UnifiedLoadCallback(
    private val loader: CrackleAdLoader, private val nativeCallback: PaidEventCallback,
    private val adViewCallback: PaidEventCallback, private val adUnitInfo: AdUnitInfo, private val requestUuid: String
) : () -> Unit {
    override fun invoke() = loader.loadUnifiedAd(nativeCallback, adViewCallback, adUnitInfo, requestUuid)
}

/** The native counterpart of [UnifiedLoadCallback]. */
internal class FallbackLoadCallback(
    private val loader: CrackleAdLoader, private val nativeCallback: PaidEventCallback,
    private val adUnitInfo: AdUnitInfo, private val requestUuid: String
) : () -> Unit {
    override fun invoke() = loader.loadNativeAd(nativeCallback, adUnitInfo, requestUuid)
}

/** Starts a native load of an ad unit under a fresh millisecond-timestamp id. */
internal class DefaultLoadCallback(
    private val loader: CrackleAdLoader, private val nativeCallback: PaidEventCallback
) : (AdUnitInfo) -> Unit {
    override fun invoke(adUnitInfo: AdUnitInfo) =
        loader.loadNativeAd(nativeCallback, adUnitInfo, System.currentTimeMillis().toString())
}
