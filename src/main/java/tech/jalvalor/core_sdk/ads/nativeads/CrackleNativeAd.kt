package tech.jalvalor.core_sdk.ads.nativeads

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.Keep

/**
 * A loaded native ad: the network's ad object, the SSP it came from, its assets when the network
 * gives them, and the handler and context some networks need to show it.
 */
@Keep
class CrackleNativeAd(
    val ad: Any,
    val sspName: String = "",
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val starRating: Double? = null,
    val store: String? = null,
    val advertiser: String? = null,
    val iconUri: Uri? = null,
    val icon: Drawable? = null,
    val mediaUri: Uri? = null,
    val cover: Drawable? = null,
    val mediaView: View? = null,
    val hasVideo: Boolean? = null,
) {
    var handler: Any? = null
        private set
    var context: Context? = null
        private set

    constructor(ad: Any, context: Context) : this(ad) {
        this.context = context
    }

    constructor(ad: Any, handler: Any?, context: Context) : this(ad) {
        this.handler = handler
        this.context = context
    }

    /** An ad with its fields and the network's loader object, which the SSP's show and destroy use. */
    constructor(
        ad: Any, sspName: String, handler: Any?, headline: String?, body: String?, callToAction: String?,
        starRating: Double?, store: String?, advertiser: String?, iconUri: Uri?, icon: Drawable?, mediaUri: Uri?,
        cover: Drawable?, mediaView: View?, hasVideo: Boolean?,
    ) : this(ad, sspName, headline, body, callToAction, starRating, store, advertiser, iconUri, icon, mediaUri, cover,
        mediaView, hasVideo) {
        this.handler = handler
    }
}
