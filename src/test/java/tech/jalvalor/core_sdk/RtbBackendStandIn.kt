package tech.jalvalor.core_sdk

import ads.cache.AdUnitCollection
import ads.cache.InHouseInfoSerializer
import kotlinx.serialization.builtins.ListSerializer
import tech.jalvalor.core_sdk.core.InHouseInfo
import ads.cache.RemoteConfigSerializer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.RemoteConfig

/**
 * Stand-in for the RTB SDK's backends on a free loopback port: the config service (the app's ad
 * units), house ads, stats and fail-log uploads, and the bid server of the RTB sub-SDK. A bid is
 * made from the request: its price beats the floor, and its markup names the app, device and ad
 * unit (VAST for units named "video" or "mrec", native JSON for native requests, else HTML); its
 * trackers and media point back here. It also serves Firebase Remote Config (the SDK version's
 * entry and the house ads). It records every request; the SDK is pointed at it by the system
 * properties "crackle.server" and "firebase.remoteconfig.url".
 */
class RtbBackendStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://localhost:${server.address.port}"
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    val units = CopyOnWriteArrayList<AdUnitInfo>()
    val ssps = listOf("3", "10", "12", "13", "17")
    val houseAds = CopyOnWriteArrayList<InHouseInfo>()
    /** When set, the config endpoint answers 503. */
    @Volatile var configDown = false

    init {
        server.createContext("/") { handle(it) }
        server.start()
        System.setProperty("crackle.server", url)
        System.setProperty("firebase.remoteconfig.url", "$url/remote-config")
    }

    /**
     * An ad unit of [format] ("Interstitial", "Banner"...) served by the GMA adapters from
     * [gmaUnit] (or the SSPs [ssps]), at most [cap] times an hour when [cap] > 0, with the house ads
     * whose ids it lists; the Mintegral adapter (SSP 12) loads [mintegralUnit] ("placement~unit") at any floor.
     */
    fun unit(format: String, id: String, gmaUnit: String = "ca-app-pub-1/$id", cap: Int = 0, houseAdIds: String = "", ssps: List<String> = listOf("3", "13"), mintegralUnit: String = "") = AdUnitInfo(
        a = format, b = id, c = id + houseAdIds, d = gmaUnit, e = gmaUnit, f = 0.5, h = AdUnitCollection(CopyOnWriteArrayList(ssps)), bs = mintegralUnit, az = 100, v = 1,
        l = if (cap > 0) cap else -1, s = if (cap > 0) 3600 else 0, t = 1, aq = 5000L,
    ).also { units.add(it) }

    /** A house ad [id] showing the image at [imagePath] here; its impressions and clicks ping here. */
    fun houseAd(id: String, imagePath: String) = InHouseInfo(
        a = "$url/track/house/impression", b = "$url/track/house/click", c = "$url/landing", d = "0", e = url, f = "",
        g = 1, h = -1, i = 0L, j = Long.MAX_VALUE, l = id, n = "$url$imagePath",
    ).also { houseAds.add(it) }

    fun config() = RemoteConfig(f = true, m = true, z = true, b = AdUnitCollection(CopyOnWriteArrayList(units)), d = AdUnitCollection(CopyOnWriteArrayList(ssps)), ao = 30)

    fun paths() = requests.map { it.first }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        requests.add(path to body)
        val answer = when {
            path.endsWith("/getAppIdAdUnitsMap") && configDown -> null.also { send(exchange, 503, ByteArray(0)) }
            path.endsWith("/getAppIdAdUnitsMap") -> Json.encodeToString(RemoteConfigSerializer, config())
            path.contains("/getServerConfig") -> "[]"
            // Firebase Remote Config: this SDK version's entry and the house ads.
            path == "/remote-config" -> JSONObject().put("csd_1_2_4", "1.2.4")
                .put("cih_1_2_4", Json.encodeToString(ListSerializer(InHouseInfoSerializer), houseAds)).toString()
            // A VAST document to follow from a wrapper.
            path.startsWith("/vast/") -> vast(path.substringAfterLast("/"), "a wrapped ad")
            path.startsWith("/rtb/v1/bid/") -> bid(path.substringAfterLast("/").toInt(), JSONObject(body))
            // Served as plain bytes: the JVM's URL.getContent would decode an image itself.
            path.startsWith("/media/") -> null.also {
                exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                send(exchange, 200, PNG)
            }
            else -> "{}"
        } ?: return
        send(exchange, if (answer.isEmpty()) 204 else 200, answer.toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun bid(format: Int, request: JSONObject): String {
        val imp = request.getJSONObject("imp")
        val unit = imp.getString("tagid")
        if (unit.contains("nofill")) return ""
        val banner = imp.optJSONObject("banner")
        val about = "${request.getJSONObject("app").getString("bundle")} on ${request.getJSONObject("device").getString("model")}, unit $unit"
        val adm = when {
            format == 4 -> nativeAd(about)
            unit.contains("video") || unit.contains("mrec") -> vast(imp.getString("id"), about)
            else -> "<div id=\"ad\">Ad for $about</div><a href=\"$url/landing\">Learn more</a>"
        }
        fun tracker(name: String) = "$url/track/bid/$name"
        return JSONObject().put("price", imp.getDouble("bidfloor") + 0.25).put("cur", "USD").put("adm", adm)
            .put("expiryTime", 600).put("demandPartner", "sa").put("creativeWidth", banner?.optInt("w") ?: 0)
            .put("creativeHeight", banner?.optInt("h") ?: 0).put("impressionTracker", tracker("impression"))
            .put("clickTracker", tracker("click")).put("viewabilityUrl", tracker("viewable")).put("rewardedUrl", tracker("rewarded"))
            .put("firstQuarterTracker", tracker("q1")).put("secondQuarterTracker", tracker("q2"))
            .put("thirdQuarterTracker", tracker("q3")).put("fourthQuarterTracker", tracker("q4")).toString()
    }

    private fun vast(impId: String, about: String): String {
        val events = listOf("creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip",
            "closeLinear", "mute", "unMute", "pause", "resume")
        val tracking = events.joinToString("") { "<Tracking event=\"$it\">$url/track/vast/$it?imp=$impId</Tracking>" }
        return """<VAST version="4.0"><Ad id="$impId"><InLine><AdSystem>stand-in</AdSystem><AdTitle>$about</AdTitle>
            <Impression id="i">$url/track/vast/impression</Impression><Error>$url/track/vast/error?code=[ERRORCODE]</Error>
            <Creatives><Creative><Linear skipoffset="00:00:05"><Duration>00:00:30</Duration>
            <TrackingEvents>$tracking</TrackingEvents>
            <VideoClicks><ClickThrough>$url/landing</ClickThrough><ClickTracking>$url/track/vast/click</ClickTracking></VideoClicks>
            <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360" bitrate="500">$url/media/video.mp4</MediaFile></MediaFiles>
            <Icons><Icon program="AdChoices" width="20" height="20" xPosition="left" yPosition="bottom">
            <StaticResource creativeType="image/png">$url/media/icon.png</StaticResource>
            <IconClicks><IconClickThrough>$url/privacy</IconClickThrough><IconClickTracking>$url/track/vast/icon</IconClickTracking></IconClicks></Icon></Icons>
            </Linear></Creative><Creative><CompanionAds><Companion id="end" width="320" height="480">
            <StaticResource creativeType="image/png">$url/media/endcard.png</StaticResource>
            <TrackingEvents><Tracking event="creativeView">$url/track/vast/endCardView</Tracking></TrackingEvents>
            <CompanionClickThrough>$url/landing</CompanionClickThrough><CompanionClickTracking>$url/track/vast/endCardClick</CompanionClickTracking>
            </Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>"""
    }

    private fun nativeAd(about: String) = JSONObject()
        .put("assets", JSONArray()
            .put(JSONObject().put("id", 1).put("title", JSONObject().put("text", "Ad for $about")))
            .put(JSONObject().put("id", 2).put("img", JSONObject().put("type", 3).put("url", "$url/media/main.png")))
            .put(JSONObject().put("id", 5).put("data", JSONObject().put("type", 1).put("value", "A game for $about")))
            .put(JSONObject().put("id", 6).put("data", JSONObject().put("type", 2).put("value", "Install"))))
        .put("link", JSONObject().put("url", "$url/landing"))
        .put("clicktrackers", JSONArray().put(JSONObject().put("link", "$url/track/native/click")))
        .put("eventtrackers", JSONArray().put(JSONObject().put("event", 1).put("method", 1).put("url", "$url/track/native/impression")))
        .put("privacy", "$url/privacy").toString()

    companion object {
        /** A 1x1 PNG: the stand-in's images (icon, end card, native image) and video bytes. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
    }

    override fun close() {
        System.clearProperty("crackle.server")
        System.clearProperty("firebase.remoteconfig.url")
        server.stop(0)
    }
}
