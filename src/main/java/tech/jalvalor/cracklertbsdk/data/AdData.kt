package tech.jalvalor.cracklertbsdk.data

import android.view.View
import androidx.annotation.Keep
import ve.NativeAdData

/** A loaded full-screen ad: its price (CPM) and currency. */
@Keep
data class AdDataFullScreen(val cpm: Double, val currency: String)

/** A loaded banner: its price (CPM), size in dp, expiry in seconds and the demand partner's name. */
@Keep
data class AdData(val cpm: Double, val width: Int, val height: Int, val expiryTime: Int, val dpName: String)

/** A loaded native ad: its assets, the view that shows its media, and its price (CPM). */
@Keep
class AdDataNative(val assets: NativeAdData, val price: Double) {
    val title get() = assets.title
    val body get() = assets.body
    val cta get() = assets.cta
    val rating get() = assets.rating
    val sponsor get() = assets.sponsor
    val imageUri get() = assets.imageUri
    val mediaView: View? get() = assets.mediaView
}

/** A reward earned by watching a rewarded ad. */
@Keep
data class CrackleReward(val amount: Int, val type: String) {
    val label get() = type
}
