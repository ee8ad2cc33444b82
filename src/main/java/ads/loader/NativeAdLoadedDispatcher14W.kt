/*
 * Forwards each native ad that the Google Mobile Ads loader reports to ZZS14.w, together with the
 * request values captured at construction.
 */
package ads.loader

import Hc.l_2
import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.jvm.internal.e0_2
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.ads.ZZS14

internal class NativeAdLoadedDispatcher14W(
    private val ref: e0_2,
    private val amount: Double,
    private val context: Context,
    private val adLoader: ZZS14,
    private val adSizes: List<*>,
    private val count: Int,
    private val placementId: String,
    private val adViewListener: CrackleAdViewAdListener,
    private val callback: l_2,
) : NativeAd.OnNativeAdLoadedListener {
    override fun onNativeAdLoaded(ad: NativeAd) {
        // No AtomicBoolean is passed here, and amount comes before context, unlike the order in
        // NativeAdLoadedDispatcher14B.
        ZZS14.w(ref, amount, context, adLoader, adSizes, count, placementId, adViewListener, callback, ad)
    }
}
