package ad.loader

import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Runs when a banner view's network load for [adRequestId] has ended: the view asks again under
 * the same id, so a loaded ad is shown from the cache and a failed load reports no fill.
 */
internal class AdLoadCallback(
    private val adView: CrackleAdView,
    private val adUnitInfo: AdUnitInfo,
    private val adRequestId: String,
) : () -> Unit {
    override fun invoke() = adView.requestAd(adRequestId, adUnitInfo)
}

/** Defaults for ad requests. */
internal object AdRequestDefaults {
    /** A banner view's load needs no refresh step of its own: the view schedules its refresh. */
    val AD_VIEW: () -> Unit = {}
}
