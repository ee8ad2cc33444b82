/*
 * Adapts the Google Mobile Ads native-ad load callback to ZZS18.j. The constructor captures the
 * request's values, including an AtomicBoolean loaded flag, and each loaded NativeAd is passed on
 * with them.
 */
package ads.loader

import Hc.l_2
import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.jvm.internal.e0_2
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.ads.ZZS18
import java.util.concurrent.atomic.AtomicBoolean

internal class NativeAdLoadedDispatcher18(
    private val ref: e0_2,
    private val context: Context,
    private val amount: Double,
    private val adSizes: List<*>,
    private val adLoader: ZZS18,
    private val count: Int,
    private val placementId: String,
    private val loaded: AtomicBoolean,
    private val adViewListener: CrackleAdViewAdListener,
    private val callback: l_2,
) : NativeAd.OnNativeAdLoadedListener {
    override fun onNativeAdLoaded(ad: NativeAd) {
        // Arguments follow the constructor's field order, with the ad last; this class keeps no
        // state besides those fields.
        ZZS18.j(ref, context, amount, adSizes, adLoader, count, placementId, loaded, adViewListener, callback, ad)
    }
}
