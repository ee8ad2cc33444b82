package tech.jalvalor.cracklertbsdk.vast

/**
 * A parsed VAST ad (VastParser): its linear creative, impressions, click, error and verification
 * URLs, its icons and companions (end cards). The players read it under their own names.
 */
class VastAd(
    val adId: String,
    val adSystem: String,
    val wrapperUrl: String?,
    val adTitle: String,
    val errors: ArrayList<String>,
    val impressions: ArrayList<VastKeyValue>,
    val creative: VastCreative?,
    var icons: ArrayList<IconResource>,
    var companions: ArrayList<MediaFile>,
    var clickThrough: String?,
    val clickTrackings: ArrayList<String>,
    var verifications: ArrayList<TrackingUrls>,
) {
    val linear get() = creative
    val endCards get() = companions
    val clickEndCards get() = companions
    val privacyIcons get() = icons
    val clickUrl get() = clickThrough
    val clickThroughUrl get() = clickThrough
    val trackingUrls get() = verifications
    val errorUrls get() = errors
    val errorTrackers get() = errors
    val clickTrackers get() = clickTrackings
    val clickUrls get() = clickTrackings
    val clickThroughTrackers get() = clickTrackings
    val impressionUrls get() = impressions.mapNotNull { it.value }
    val impressionUrl get() = impressionUrls
}

/** The linear creative: its duration ("HH:MM:SS"), media files, skip offset and tracking events. */
class VastCreative(
    var duration: String,
    var mediaFiles: List<VastMediaFile>?,
    var skipOffsetSeconds: Int,
    val trackingEvents: MutableMap<String, MutableList<String>>?,
) {
    val eventTrackers get() = trackingEvents
    val trackingUrls get() = trackingEvents
    val offsetTime get() = skipOffsetSeconds
}

/** One rendition of the video. */
class VastMediaFile(
    val id: String,
    val type: String,
    val delivery: String,
    val bitrate: Int,
    val width: Int,
    val height: Int,
    val url: String,
) {
    val mediaUrl get() = url
    val value: String? get() = url
    val key get() = delivery
}

/** A companion ad, shown as the end card: a static image, an iframe or HTML. */
class MediaFile(
    val id: String,
    val width: String,
    val height: String,
    var creativeType: String,
    var staticResource: String?,
    var htmlResource: String?,
    val clickTrackings: ArrayList<String>,
    var iFrameResource: String?,
    var clickThrough: String?,
    var trackingEvents: MutableMap<String, MutableList<String>>?,
) {
    val mimeType get() = creativeType
    val type get() = creativeType
    val key get() = creativeType
    val staticResourceUrl get() = staticResource
    val url get() = staticResource
    val iframeResource get() = iFrameResource
    val iframeUrl get() = iFrameResource
    val htmlContent get() = htmlResource
    val endCardHtml get() = htmlResource
    val clickUrl get() = clickThrough
    val clickTrackers get() = clickTrackings
    val trackingUrls get() = trackingEvents
}

/** An icon of the creative (the privacy icon): its image, place and click. */
class IconResource(
    val program: String,
    val width: String,
    val height: String,
    val xPosition: String,
    val yPosition: String,
    var staticResource: String,
    var creativeType: String,
    val clickTrackings: ArrayList<String>?,
    var clickThrough: String?,
) {
    val mimeType get() = creativeType
    val key get() = creativeType
    val staticResourceUrl get() = staticResource
    val imageUrl get() = staticResource
    val resourceUrl get() = staticResource
    val imageData get() = staticResource
    val positionX get() = xPosition
    val positionY get() = yPosition
    val clickUrl get() = clickThrough
    val clickTrackers get() = clickTrackings.orEmpty()
    val trackers get() = clickTrackings.orEmpty()
    val viewTrackers get() = clickTrackings.orEmpty()
}

/** A verification script of the ad (OM SDK): its vendor, script URL and parameters. */
class TrackingUrls(
    val vendor: String,
    var javaScriptResource: String?,
    var verificationParameters: String?,
) {
    val vendorUrls get() = vendor
    val jsResourceUrls get() = javaScriptResource
    val paramsUrls get() = verificationParameters
    val parameters get() = verificationParameters
}

/** An id and a URL, such as an impression tracker. */
class VastKeyValue(val key: String?, val value: String?)
