/*
 * Prepares Open Measurement tracking for a video ad, then starts loading it. When the OM SDK is
 * active, a partner is created on the video. With a partner, the OM SDK script is read from the
 * assets, verification resources are built from three parallel lists, and a native video session
 * configuration and context are stored on the video. Loading through
 * ShowFullScreenVideo.loadVideoAd happens with or without a partner. Any exception is reported to
 * the listener as error 900 and the video is finished.
 */
package app.video.omid

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import java.net.URL
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class SessionStartTask(
    private val video: ShowFullScreenVideo,
    private val verificationUrls: ArrayList<String?>,
    private val verificationVendorKeys: ArrayList<String?>,
    private val verificationParams: ArrayList<String?>,
    private val contentUrl: String,
    private val customData: String
) {
    fun execute() {
        try {
            if (Omid.isActive()) {
                video.partner = Partner.createPartner("crackletech", "1.5.2")
            }
            // The local copy lets the null check smart-cast. A partner already set on the video is
            // used even when Omid is not active now.
            val partner = video.partner
            if (partner != null) {
                val omsdk = video.assets.open("omsdk-v1_5_2.js").bufferedReader().use {
                    it.readText()
                }
                val verificationScripts = ArrayList<VerificationScriptResource>()
                // The lists are matched by index, and a missing key or params entry reads as null,
                // which selects the resource without parameters. For example, URLs [a, b] with
                // keys [k] give a with parameters, if params[0] is non-empty, and b without.
                verificationUrls.forEachIndexed { index, js ->
                    val key = verificationVendorKeys.getOrNull(index)
                    val params = verificationParams.getOrNull(index)
                    if (key.isNullOrEmpty() || params.isNullOrEmpty()) {
                        // Null URLs are skipped. A malformed URL makes the URL constructor throw,
                        // which sends the whole task into the catch below.
                        if (js == null) return@forEachIndexed
                        verificationScripts.add(
                            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                                URL(js)
                            )
                        )
                    } else {
                        if (js == null) return@forEachIndexed
                        verificationScripts.add(
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                key,
                                URL(js),
                                params
                            )
                        )
                    }
                }
                // Native code owns both impression and media events, in line with the tasks that
                // report them from the app side.
                video.adSessionConfiguration =
                    AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO,
                        ImpressionType.ONE_PIXEL,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        false
                    )
                // contentUrl is also passed as the session's content URL, and the custom reference
                // data is null.
                video.adSessionContext = AdSessionContext.createNativeAdSessionContext(
                    partner,
                    omsdk,
                    verificationScripts,
                    contentUrl,
                    null
                )
            }
            ShowFullScreenVideo.loadVideoAd(
                video,
                contentUrl, customData
            )
        } catch (throwable: Throwable) {
            // The error text is the message followed by one stack frame per line.
            ShowFullScreenVideo.adListener?.onError(
                900, "${throwable.message}\n${
                    throwable.stackTrace.joinToString("\n")
                }"
            )
            video.finish()
        }
    }

}
