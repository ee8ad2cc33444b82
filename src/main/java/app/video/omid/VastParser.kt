/*
 * Parses a VAST ad from XML into a VastAd and follows wrapper chains until a document without a
 * wrapper URL is reached. fetchWrapper calls parseVast repeatedly on the same VastParser, which
 * holds the state shared across calls: the current XML text, the ad built so far and the wrapper
 * depth. The first parse, at depth 0, creates the VastAd; later parses merge tracking events and
 * append impressions, errors and click trackings into it. When a VASTAdTagURI is present, the
 * fetched text replaces vastXml, the depth grows and parseVast returns false, so the loop parses
 * again; otherwise media, icons, companions and skip data are written into the ad and true ends
 * the loop.
 */
package app.video.omid

import java.io.StringReader
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import tech.jalvalor.cracklertbsdk.vast.IconResource
import tech.jalvalor.cracklertbsdk.vast.MediaFile
import tech.jalvalor.cracklertbsdk.vast.TrackingUrls
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastCreative
import tech.jalvalor.cracklertbsdk.vast.VastKeyValue
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile
import tracker.TrackingFetcher

/**
 * Holds the mutable state of one wrapper chain, so one instance serves one ad request; maxDuration
 * is the default skip offset in seconds when a Linear has no skipoffset attribute.
 */
class VastParser(vastXmlStr: String, val maxDuration: Int) {
    /**
     * Starts as the constructor text and is replaced by each fetched wrapper target, so every
     * parseVast call reads the newest document.
     */
    var vastXml: String = vastXmlStr
    /**
     * Stays null until the first parseVast call, which runs at depth 0 and always assigns it.
     */
    var vastAd: VastAd? = null
    /**
     * Zero means the next parse creates the ad; any higher value means the next parse merges into
     * it.
     */
    var wrapperDepth: Int = 0

    /**
     * Returns the finished ad, or null on timeout or on anything thrown by parsing or fetching;
     * cancellation of the caller is rethrown so it still propagates.
     */
    suspend fun fetchWrapper(): VastAd? {
        try {
            // The 300000 ms limit, five minutes, covers the whole chain of hops together, not each
            // fetch on its own.
            return withTimeout(300000L) {
                var res = parseVast(this@VastParser)
                // Runs once per wrapper hop: each false result means vastXml now holds a newly
                // fetched document, and the loop is bounded only by the timeout above.
                while (!res) {
                    res = parseVast(this@VastParser)
                }
                // Non-null here because the first parseVast call, at depth 0, always assigns
                // vastAd before returning.
                vastAd!!
            }
        } catch (e: TimeoutCancellationException) {
            return null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return null
        }
    }

    companion object {

        /**
         * Parses the current VAST document into [VastParser.vastAd].
         * Returns true when the ad is complete, false when a wrapper URL was
         * followed and the fetched document has to be parsed again.
         */
        suspend fun parseVast(s: VastParser): Boolean {
            // A new pull parser is built on every call because vastXml changes between wrapper
            // hops.
            val mFactory = XmlPullParserFactory.newInstance()
            mFactory.isNamespaceAware = true
            val mParser = mFactory.newPullParser()
            mParser.setInput(StringReader(s.vastXml))
            var eventType = mParser.eventType
            // Per-document collections: they are appended to the shared ad at the end of the call,
            // so each hop adds its own entries.
            val impressions = ArrayList<VastKeyValue>()

            val clickTrackings = ArrayList<String>()
            var duration = ""
            var adTitle = ""
            var adSystem = ""
            var adId = ""
            // Used when the document has no Linear element; at depth 0 it becomes the ad's
            // creative with a skip offset of 5.
            var creative =
                VastCreative("", emptyList<VastMediaFile>(), 5, mutableMapOf<String, MutableList<String>>())
            var wrapperUrl: String? = null
            var clickThrough: String? = null
            val icons = ArrayList<IconResource>()
            val companions = ArrayList<MediaFile>()
            var errorUrl: String? = null
            val verifications = ArrayList<TrackingUrls>()
            // Only kept when no Linear was parsed; a final document without Linear then writes 30
            // into the creative.
            var skipOffset = 30


            // Dispatches on each start tag; the Linear, AdVerifications and Companion branches
            // advance this same parser to their own end tag, and the next call below then moves
            // past it.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {

                    XmlPullParser.START_TAG -> when (mParser.name) {
                        "Ad" -> {
                            // With several Ad elements, the last id read wins.
                            adId = mParser.getAttributeValue(null, "id") ?: ""
                        }
                        "AdSystem" -> {
                            adSystem = mParser.nextText() ?: ""
                        }
                        "AdTitle" -> {
                            adTitle = mParser.nextText() ?: ""
                        }
                        "Impression" -> {
                            // Each impression adds one entry for its text and, when attributionsrc
                            // is set, a second entry with the same id, e.g. id "a" yields ("a",
                            // url) and ("a", src).
                            val impId = mParser.getAttributeValue(null, "id") ?: ""
                            val impressionSource = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                            val value: String = mParser.nextText().trim()
                            impressions.add(VastKeyValue(impId, value))
                            if (impressionSource != "") {
                                impressions.add(VastKeyValue(impId, impressionSource.trim()))
                            }
                        }
                        "Linear" -> {
                            // Built fresh for each Linear, so a later Linear in the same document
                            // replaces the earlier creative.
                            val mediaFiles = ArrayList<VastMediaFile>()
                            var trackingEvents = mutableMapOf<String, MutableList<String>>()
                            val skipOffsetAttr = mParser.getAttributeValue(null, "skipoffset") ?: ""

                            // The loop starts on the Linear start tag itself, which matches no
                            // case, and stops at its end tag.
                            while (eventType != XmlPullParser.END_TAG || mParser.name != "Linear") {
                                if (eventType == XmlPullParser.START_TAG) {
                                    when (mParser.name) {
                                        "Duration" -> {
                                            // Written to the outer variable so the final
                                            // document's duration can later be copied into the ad.
                                            duration = mParser.nextText() ?: ""
                                        }
                                        "ClickThrough" -> {
                                            // Last ClickThrough wins; its attributionsrc goes into
                                            // the same ad-level click tracking list as
                                            // ClickTracking entries.
                                            val clickThroughSource = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                            clickThrough = mParser.nextText().trim()
                                            if (clickThroughSource != "") {
                                                clickTrackings.add(clickThroughSource.trim())
                                            }
                                        }
                                        "ClickTracking" -> {
                                            val clickTrackingSource = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                            clickTrackings.add(mParser.nextText().trim())
                                            if (clickTrackingSource != "") {

                                                clickTrackings.add(clickTrackingSource.trim())
                                            }
                                        }
                                        "MediaFile" -> {

                                            // Average bitrate: with minBitrate 500 and maxBitrate
                                            // 1500 it is 1000; if either is missing, the bitrate
                                            // attribute is used, and 100 if that is missing or not
                                            // a number.
                                            val maxBitrate = mParser.getAttributeValue(null, "maxBitrate")?.toIntOrNull()
                                            val minBitrate = mParser.getAttributeValue(null, "minBitrate")?.toIntOrNull()
                                            val avgBitrate: Int =
                                                if (maxBitrate == null || minBitrate == null) {
                                                    mParser.getAttributeValue(null, "bitrate")?.toIntOrNull() ?: 100
                                                } else {
                                                    (maxBitrate + minBitrate) / 2
                                                }
                                            val mediaFileId = mParser.getAttributeValue(null, "id") ?: ""
                                            val type = mParser.getAttributeValue(null, "type") ?: ""
                                            val width = mParser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
                                            val height = mParser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
                                            // Files without a delivery attribute are marked
                                            // progressive.
                                            val delivery = mParser.getAttributeValue(null, "delivery") ?: "progressive"
                                            val value = mParser.nextText().trim()
                                            mediaFiles.add(
                                                VastMediaFile(
                                                    mediaFileId,
                                                    type,
                                                    delivery,
                                                    avgBitrate,
                                                    width,
                                                    height,
                                                    value
                                                )
                                            )
                                        }
                                        "Tracking" -> {
                                            // This local shadows the loop's eventType, so the
                                            // Linear loop's event state is not changed here.
                                            val eventType = mParser.getAttributeValue(null, "event") ?: ""
                                            val trackingSource = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                            val uri = mParser.nextText().trim()
                                            // Groups URLs by event name: two Tracking elements
                                            // with event "start" give a "start" list of two, and
                                            // an attributionsrc on each adds one more entry per
                                            // element.
                                            if (!trackingEvents.containsKey(eventType))
                                                trackingEvents[eventType] = ArrayList()
                                            trackingEvents[eventType]?.add(uri)
                                            if (trackingSource != "") {
                                                if (!trackingEvents.containsKey(eventType))
                                                    trackingEvents[eventType] = ArrayList()
                                                trackingEvents[eventType]?.add(trackingSource.trim())
                                            }
                                        }
                                        "Icons" -> {
                                            // Walks the Icons block with its own event variable
                                            // from the Icons start tag to its end tag; the Linear
                                            // loop then advances past that end tag.
                                            var icon: IconResource? = null
                                            val icons2 = ArrayList<IconResource>()
                                            var iconEventType = mParser.eventType
                                            while (iconEventType != XmlPullParser.END_TAG || mParser.name != "Icons") {
                                                if (iconEventType == XmlPullParser.START_TAG) {
                                                    when (mParser.name) {
                                                        "Icon" -> {
                                                            val iconProgram = mParser.getAttributeValue(null, "program") ?: ""
                                                            // Width and height stay strings, defaulting to "19"
                                                            // and "15" when absent.
                                                            val iconWidth = mParser.getAttributeValue(null, "width") ?: "19"
                                                            val iconHeight = mParser.getAttributeValue(null, "height") ?: "15"
                                                            val iconXPosition = mParser.getAttributeValue(null, "xPosition") ?: ""
                                                            val iconYPosition = mParser.getAttributeValue(null, "yPosition") ?: ""
                                                            // Created at the Icon start tag, filled by the child
                                                            // elements below and added to the list at the Icon
                                                            // end tag.
                                                            icon = IconResource(
                                                                program = iconProgram,
                                                                width = iconWidth,
                                                                height = iconHeight,
                                                                xPosition = iconXPosition,
                                                                yPosition = iconYPosition,
                                                                staticResource = "",
                                                                creativeType = "not_supported",
                                                                clickTrackings = ArrayList(),
                                                                clickThrough = null
                                                            )
                                                        }
                                                        "StaticResource" -> {
                                                            // A missing creativeType attribute gives an empty
                                                            // string here, replacing the "not_supported"
                                                            // default.
                                                            icon?.creativeType = mParser.getAttributeValue(null, "creativeType") ?: ""
                                                            icon?.staticResource = mParser.nextText()?.trim() ?: ""
                                                        }
                                                        "IconClickThrough" -> {
                                                            val iconClickThroughSource = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                                            val clickThrough = mParser.nextText().trim()
                                                            // The attributionsrc of an IconClickThrough is
                                                            // stored as a click tracking URL, while the element
                                                            // text becomes the icon's click-through.
                                                            if (iconClickThroughSource.isNotEmpty())
                                                                if (icon != null)
                                                                    icon.clickTrackings?.add(iconClickThroughSource)
                                                            if (icon != null)
                                                                icon.clickThrough = clickThrough
                                                        }
                                                        "IconClickTracking" -> {
                                                            val iconClickTrackingSource = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                                            val clickTracking = mParser.nextText().trim()
                                                            if (icon != null)
                                                                icon.clickTrackings?.add(clickTracking)
                                                            if (iconClickTrackingSource.isNotEmpty()) {
                                                                if (icon != null)
                                                                    icon.clickTrackings?.add(iconClickTrackingSource)
                                                            }
                                                        }
                                                    }
                                                } else if (iconEventType == XmlPullParser.END_TAG && mParser.name == "Icon") {
                                                    if (icon != null) {
                                                        icons2.add(icon)
                                                    }
                                                }
                                                iconEventType = mParser.next()
                                            }
                                            // Icons from every Icons block in every Linear of this
                                            // document are accumulated.
                                            icons.addAll(icons2)
                                        }
                                    }
                                }
                                eventType = mParser.next()
                            }
                            // Duration in whole seconds: "00:01:30.500" gives 90; the fraction is
                            // not used, and a missing or non-matching duration gives 0.
                            val regexp = "(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?"
                            val pattern: Pattern = Pattern.compile(regexp)
                            val matcher: Matcher = pattern.matcher(duration)
                            var totalSkipOffset = 0
                            if (duration != "" && matcher.matches()) {
                                val hours = matcher.group(1)?.toIntOrNull() ?: 0
                                val minutes = matcher.group(2)?.toIntOrNull() ?: 0
                                val seconds = matcher.group(3)?.toIntOrNull() ?: 0
                                totalSkipOffset = hours * 3600 + minutes * 60 + seconds
                            }

                            // skipoffset is either a percentage of the duration or an HH:MM:SS[.mmm] time
                            skipOffset = s.maxDuration
                            // No skipoffset attribute: the skip time is the smaller of maxDuration
                            // and the duration, e.g. 15 and 30 give 15, while 15 and 10 give 10.
                            if (skipOffsetAttr.isEmpty() || skipOffsetAttr == "") {
                                skipOffset = skipOffset.coerceAtMost(totalSkipOffset)
                            } else {
                                val regexp2 = "(\\d+)%"
                                val pattern2 = Pattern.compile(regexp2)
                                val matcher2: Matcher = pattern2.matcher(skipOffsetAttr)
                                if (matcher2.matches()) {
                                    val percent = matcher2.group(1)?.toIntOrNull()
                                    if (percent != null) {
                                        // Percentage of the parsed duration, rounded down: "25%"
                                        // of a 120-second ad gives 30.
                                        skipOffset = (percent * totalSkipOffset / 100.0).toInt()
                                    }
                                } else {
                                    val regexp3 = "(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?"
                                    val pattern3 = Pattern.compile(regexp3)
                                    val matcher3: Matcher = pattern3.matcher(skipOffsetAttr)
                                    if (matcher3.matches()) {
                                        val hours = matcher3.group(1)?.toIntOrNull() ?: 0
                                        val minutes = matcher3.group(2)?.toIntOrNull() ?: 0
                                        val seconds = matcher3.group(3)?.toIntOrNull() ?: 0
                                        val millis = matcher3.group(4)?.toIntOrNull() ?: 0
                                        // Integer division rounds down to whole seconds, so
                                        // "00:00:05.750" gives 5.
                                        val resultSkipOffset = hours * 3600 + minutes * 60 + seconds + millis / 1000

                                        skipOffset = resultSkipOffset
                                    }
                                }
                            }


                            creative = VastCreative(
                                duration,
                                mediaFiles,
                                skipOffset,
                                trackingEvents,
                            )
                        }
                        "AdVerifications" -> {
                            // Each Verification start tag replaces the object that the following
                            // JavaScriptResource and VerificationParameters fill.
                            var verification: TrackingUrls? = null
                            // Runs from the AdVerifications start tag to its end tag, in the same
                            // way as the Linear loop.
                            while (eventType != XmlPullParser.END_TAG || mParser.name != "AdVerifications") {
                                if (eventType == XmlPullParser.START_TAG) {
                                    when (mParser.name) {
                                        "Verification" -> {
                                            val vendor = mParser.getAttributeValue(null, "vendor") ?: ""
                                            verification = TrackingUrls(vendor, null, null)
                                        }
                                        "JavaScriptResource" -> {
                                            verification?.javaScriptResource = mParser.nextText()?.trim() ?: ""
                                        }
                                        "VerificationParameters" -> {
                                            verification?.verificationParameters = mParser.nextText()
                                        }
                                    }
                                }
                                eventType = mParser.next()
                            }
                            // Added once, after the whole AdVerifications block has been read.
                            if (verification != null) verifications.add(verification)
                        }
                        "VASTAdTagURI" -> {
                            // Its presence decides at the end of the call whether another document
                            // is fetched and parsed.
                            wrapperUrl = mParser.nextText()
                        }
                        "Error" -> {
                            // With several Error elements, the last one read is the one added to
                            // the ad.
                            errorUrl = mParser.nextText().trim()
                        }
                        "Companion" -> {
                            // These locals shadow the outer adId and clickTrackings, so companion
                            // clicks stay in the companion and do not reach the ad-level list.
                            val adId = mParser.getAttributeValue(null, "id") ?: ""
                            val adWidth = mParser.getAttributeValue(null, "width") ?: ""
                            val adHeight = mParser.getAttributeValue(null, "height") ?: ""
                            val clickTrackings = ArrayList<String>()
                            // The creative type stays "not_supported" unless a StaticResource sets
                            // it.
                            val ad = MediaFile(
                                adId, adWidth, adHeight,
                                "not_supported", null, null, clickTrackings,
                                null, null, null
                            )
                            var trackingEvents = mutableMapOf<String, MutableList<String>>()
                            // Runs from the Companion start tag to its end tag, so all resources,
                            // tracking and clicks inside it belong to this one companion.
                            while (eventType != XmlPullParser.END_TAG || mParser.name != "Companion") {
                                if (eventType == XmlPullParser.START_TAG) {
                                    when (mParser.name) {
                                        "HTMLResource" -> {
                                            ad.htmlResource = mParser.nextText().trim()
                                        }
                                        "StaticResource" -> {
                                            ad.creativeType = mParser.getAttributeValue(null, "creativeType") ?: ""
                                            ad.staticResource = mParser.nextText().trim()
                                        }
                                        "IFrameResource" -> {
                                            ad.iFrameResource = mParser.nextText().trim()
                                        }
                                        "Tracking" -> {
                                            // Grouped by event name in the same way as Linear
                                            // tracking, but kept on this companion.
                                            val eventType = mParser.getAttributeValue(null, "event") ?: ""
                                            val sourceId = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                            val uri = mParser.nextText().trim()
                                            if (!trackingEvents.containsKey(eventType))
                                                trackingEvents[eventType] = ArrayList()
                                            trackingEvents[eventType]?.add(uri)
                                            if (sourceId != "") {
                                                if (!trackingEvents.containsKey(eventType))
                                                    trackingEvents[eventType] = ArrayList()
                                                trackingEvents[eventType]?.add(sourceId.trim())
                                            }
                                        }
                                        "CompanionClickThrough" -> {
                                            val sourceId = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                            if (sourceId.isNotEmpty()) {
                                                // For CompanionClickThrough the attributionsrc
                                                // becomes a click tracking entry, while the element
                                                // text becomes the click-through.
                                                ad.clickTrackings.add(sourceId)
                                            }
                                            ad.clickThrough = mParser.nextText().trim()
                                        }
                                        "CompanionClickTracking" -> {
                                            val sourceId = mParser.getAttributeValue(null, "attributionsrc") ?: ""
                                            if (sourceId.isNotEmpty()) {
                                                ad.clickTrackings.add(sourceId)
                                            }
                                            ad.clickTrackings.add(mParser.nextText().trim())
                                        }
                                    }
                                }
                                eventType = mParser.next()
                            }
                            // Attached only after the loop, once all Tracking elements of this
                            // companion are grouped.
                            ad.trackingEvents = trackingEvents

                            companions.add(ad)
                        }
                    }
                }
                eventType = mParser.next()
            }
            // The first document parsed creates the ad; errors, impressions and click trackings
            // start as empty lists and are filled after this branch.
            if (s.wrapperDepth == 0) {
                s.vastAd = VastAd(
                    adId,
                    adSystem,
                    wrapperUrl,
                    adTitle,
                    ArrayList(),
                    ArrayList(),
                    creative,
                    icons,
                    companions,
                    clickThrough,
                    ArrayList(),
                    verifications
                )
            } else {
                // Later documents only merge linear tracking events by event name: an outer
                // "start" list [a] and an inner [b] become [a, b].
                for ((key, value) in creative.trackingEvents ?: emptyMap()) {

                    s.vastAd?.creative?.trackingEvents?.let {
                        if (!it.containsKey(key)) it[key] = ArrayList()
                        it[key]?.addAll(value)
                    }
                }

            }
            // Runs at every depth, so error URLs, impressions and click trackings from wrappers
            // and the final ad accumulate.
            if (errorUrl != null) s.vastAd?.errors?.add(errorUrl)
            s.vastAd?.impressions?.addAll(impressions)
            s.vastAd?.clickTrackings?.addAll(clickTrackings)
            // No wrapper URL means this is the final ad, so its content is written over the
            // wrapper's; empty collections leave the earlier values in place.
            if (wrapperUrl == null) {
                creative.mediaFiles?.let {
                    if (it.isNotEmpty()) {
                        s.vastAd?.creative?.mediaFiles = it
                    }
                }
                clickThrough?.let { s.vastAd?.clickThrough = it }
                if (icons.isNotEmpty()) {
                    s.vastAd?.icons = icons
                }
                if (companions.isNotEmpty()) {
                    s.vastAd?.companions = companions
                }
                if (verifications.isNotEmpty()) {
                    s.vastAd?.verifications = verifications
                }
                // Duration and skip offset are always overwritten, even when the final document
                // has no Linear.
                s.vastAd?.creative?.duration = duration
                s.vastAd?.creative?.skipOffsetSeconds = skipOffset
                return true
            } else {
                // The fetched text replaces vastXml, so the next parseVast call reads the wrapped
                // document.
                val wrapperXml: String = TrackingFetcher.fetch(wrapperUrl)
                s.vastXml = wrapperXml
                // The next document is the wrapped ad: its parse adds to the ad built so far.
                s.wrapperDepth++

            }
            // False makes fetchWrapper call parseVast again on the newly fetched document.
            return false
        }
    }
}
