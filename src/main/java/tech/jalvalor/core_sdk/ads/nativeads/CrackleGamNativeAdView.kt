package tech.jalvalor.core_sdk.ads.nativeads

import androidx.annotation.Keep
import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.core_sdk.ads.CrackleAdLoader

/** Native ads an SSP handed over for a GAM native view, with the loader that asked for them. */
@Keep
object CrackleGamNativeAdView {
    val cacheNativeAd = CopyOnWriteArrayList<Pair<CrackleAdLoader, CrackleNativeAd>>()
}
