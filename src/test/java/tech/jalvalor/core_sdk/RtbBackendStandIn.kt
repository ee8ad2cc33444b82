package tech.jalvalor.core_sdk

import ads.cache.AdUnitCollection
import ads.cache.SdkConfigSerializer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.RemoteConfig

/**
 * Stand-in for the RTB SDK's backends on a free loopback port: the config service (the app's ad
 * units), house ads, stats and fail-log uploads. It records every request; the SDK is pointed at
 * it by the system property "crackle.server".
 */
class RtbBackendStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://localhost:${server.address.port}"
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    val units = CopyOnWriteArrayList<AdUnitInfo>()
    var ssps = listOf("3")

    init {
        server.createContext("/") { handle(it) }
        server.start()
        System.setProperty("crackle.server", url)
    }

    /** An ad unit of [format] ("Interstitial", "Banner"...) served by the GMA adapter from [gmaUnit]. */
    fun unit(format: String, id: String, gmaUnit: String = "ca-app-pub-1/$id", cap: Int = 0) = AdUnitInfo(
        a = format, b = id, c = id, d = gmaUnit, f = 0.5, h = AdUnitCollection(CopyOnWriteArrayList(ssps)), l = if (cap > 0) cap else -1, s = if (cap > 0) 3600 else 0,
        t = 1, aq = 5000L,
    ).also { units.add(it) }

    fun config() = RemoteConfig(f = true, m = true, z = true, b = AdUnitCollection(CopyOnWriteArrayList(units)), d = AdUnitCollection(CopyOnWriteArrayList(ssps)))

    fun paths() = requests.map { it.first }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path to exchange.requestBody.readBytes().decodeToString())
        val answer = when {
            path.endsWith("/getAppIdAdUnitsMap") -> Json.encodeToString(SdkConfigSerializer, config())
            path.contains("/getServerConfig") -> "[]"
            else -> "{}"
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        System.clearProperty("crackle.server")
        server.stop(0)
    }
}
