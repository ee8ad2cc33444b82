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
