package loader

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd

/**
 * Downloads one asset of an interstitial (video, end card or icon) to the app's files and gives
 * the ad its local file URI for the player. A failed download leaves the remote URL in use.
 */
internal class CacheAssetCoroutine(
    private val url: String,
    private val assetType: String,
    private val ad: CrackleRtbInterstitialAd,
) {
    fun download() {
        try {
            val connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
            val cacheDir = File(ad.appContext!!.filesDir, "cached_assets_cr").apply { mkdirs() }
            val file = File(cacheDir, "${assetType}_${url.hashCode()}." + ad.resolveFileExtension(url, assetType))
            try {
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            val path = "file://${file.absolutePath}"
            when (assetType) {
                "video" -> ad.localVideoPath = path
                "endCard" -> ad.localEndCardPath = path
                "icon" -> ad.localIconPath = path
            }
        } catch (_: Throwable) {
        }
    }
}
