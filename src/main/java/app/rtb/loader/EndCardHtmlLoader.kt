/*
 * Fills the bundled end-card HTML template with the first click end card, an MRAID path, and the
 * first privacy icon's image and placement. Then it loads the result into the video's web view.
 * The template is read from assets first. If that read fails, the method returns and nothing is
 * loaded. Any exception thrown during substitution or loading is swallowed by runCatching, so the
 * web view keeps its previous content.
 */
package app.rtb.loader

import app.video.omid.VastDefaults
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class EndCardHtmlLoader(private val video: CrackleRtbMrecVideo) {

    fun load() {
        // A missing or unreadable asset yields null from getOrNull, which ends load() before any
        // substitution.
        val htmlTemplate = runCatching {
            video.resources.assets.open("video_ad_ec.html")
                .bufferedReader()
                .use { it.readText() }
        }.getOrNull() ?: return

        runCatching {
            var loadedHtml = htmlTemplate
            val supportedTypes = VastDefaults.typeOrder

            val endCard = video.clickEndCards?.getOrNull(0)
            val endCardMimeType = endCard?.type
            val endCardUrl = endCard?.url
            val endCardIframeUrl = endCard?.iframeUrl
            val endCardHtmlContent = endCard?.htmlContent

            // Precedence is image, then iframe, then raw HTML. For example, a type outside
            // typeOrder with a non-empty iframeUrl takes the iframe branch. If no branch applies,
            // the placeholder tag stays in the page.
            loadedHtml = when {
                // The condition checks the end card's url, but when usesVastData is false the src
                // written is extraData instead.
                endCardMimeType in supportedTypes && !endCardUrl.isNullOrEmpty() ->
                    loadedHtml.replace(
                        oldValue = "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                        newValue =
                            """<img id="endCardImg" src="${
                                escapeAttribute(
                                    if (video.usesVastData.get()) endCard?.url
                                    else video.extraData
                                )
                            }" alt="" > </img>""".trimIndent(),
                    )

                !endCardIframeUrl.isNullOrEmpty() ->
                    loadedHtml.replace(
                        oldValue = "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                        newValue =
                            """<iframe id="endCardImg" src="${escapeAttribute(endCardIframeUrl)}" alt="" > </iframe> """.trimIndent(),
                    )

                // Unlike the URL branches, this content is inserted as-is, without passing through
                // escapeAttribute.
                !endCardHtmlContent.isNullOrEmpty() ->
                    loadedHtml.replace(
                        oldValue = "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                        newValue = endCardHtmlContent,
                    )

                else -> loadedHtml
            }

            // Every occurrence of mraid.js is rewritten, so a relative script reference resolves
            // to the bundled asset.
            loadedHtml = loadedHtml.replace("mraid.js", "file:///android_asset/mraid.js")

            // Only the first privacy icon is used. When it is absent, the position and size
            // placeholders below fall back to their defaults.
            val privacyIcon = video.privacyIcons?.getOrNull(0)
            loadedHtml =
                if (video.usesVastData.get()) {
                    loadedHtml.replace("PRIVACY_IMG", privacyIcon?.imageUrl?.trim() ?: "")
                } else {
                    loadedHtml.replace("PRIVACY_IMG", video.privacyImageBase64)
                }

            // Defaults place the icon at the bottom left. Height and width become empty strings
            // rather than a pixel value.
            loadedHtml = loadedHtml.replace("POS_Y", privacyIcon?.positionY ?: "bottom")
            loadedHtml = loadedHtml.replace("POS_X", privacyIcon?.positionX ?: "left")
            // A height of "20" becomes "20px".
            loadedHtml = loadedHtml.replace("ICON_HEIGHT", privacyIcon?.height?.plus("px") ?: "")
            loadedHtml = loadedHtml.replace("ICON_WIDTH", privacyIcon?.width?.plus("px") ?: "")

            // The asset base URL lets relative references in the page, such as mraid.js, load from
            // the app's assets.
            video.webView?.loadDataWithBaseURL(
                "file:///android_asset/",
                loadedHtml,
                "text/html",
                "UTF-8",
                null,
            )
        }
    }

    /**
     * Ampersands are replaced first so the entities added by the later replacements are not
     * escaped a second time. For example, a"b&c becomes a&quot;b&amp;c.
     */
    private fun escapeAttribute(value: Any?): String =
        value.toString()
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
}
