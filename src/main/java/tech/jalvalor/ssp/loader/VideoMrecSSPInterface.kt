package tech.jalvalor.ssp.loader

import android.content.Context
import androidx.annotation.Keep
import app.functions.ImpressionCallback
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Kept through code shrinking so the interface and its member names stay unchanged.
 */
@Keep
interface VideoMrecSSPInterface {
    val name: String

    fun init(context: Context, impressionCallback: ImpressionCallback)

    fun loadVideo(
        context: Context, adUnitId: String, adFormat: AdFormat, mrecSSPListener: VideoMrecSSPListener
    )

    fun destroyVideo(videoAd: Any)

}

/** What a video MREC SSP reports of a load: the ad's view and object, or an error; then its clicks and impressions. */
@Keep
interface VideoMrecSSPListener {
    fun onAdLoaded(frameLayout: android.widget.FrameLayout?, videoMrecAd: Any)
    fun onAdLoadFailed(adsError: tech.jalvalor.core_sdk.AdsError)
    fun onAdClicked()
    fun onAdImpression()
}
