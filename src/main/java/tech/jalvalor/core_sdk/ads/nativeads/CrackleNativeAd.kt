package tech.jalvalor.core_sdk.ads.nativeads

import android.content.Context
import androidx.annotation.Keep

/** A loaded native ad: the network's ad object, its handler where the network has one, and the context it loaded in. */
@Keep
class CrackleNativeAd(val ad: Any, val handler: Any?, val context: Context) {
    constructor(ad: Any, context: Context) : this(ad, null, context)
}
