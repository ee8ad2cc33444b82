package app.rtb.loader

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

/**
 * Downloads a single ad asset to the private files directory and records its
 * local file URI on [ad]. Failures are silently swallowed.
 */
internal class AssetDownloader(
    private val url: String,
    private val assetType: String,
    private val ad: CrackleRtbRewardedAd,
) {
    fun download() {
        var conn: HttpURLConnection? = null
        try {
            conn = (FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection)
            conn.doInput = true
            conn.connect()

            // The name is built from the asset type and the URL's hash code, which may be
            // negative: for example "video_-12345.<ext>". The same URL and type always map to the
            // same file, so downloading again overwrites it.
            val fileName = "${assetType}_${url.hashCode()}." + CrackleRtbRewardedAd.getFileExtension(ad, url, assetType)
            val cacheDir = File(ad.context!!.filesDir, "cached_assets_cr")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val file = File(cacheDir, fileName)

            conn.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }

            val downloadedPath = "file://${file.absolutePath}"
            // Only "video", "endCard" and "icon" record a path; for any other type the file is
            // written but nothing points to it.
            when (assetType) {
                "video" -> ad.localVideoPath = downloadedPath
                "endCard" -> ad.localEndCardPath = downloadedPath
                "icon" -> ad.localIconPath = downloadedPath
            }
        } catch (_: Throwable) {
        } finally {
            conn?.disconnect()
        }
    }
}
