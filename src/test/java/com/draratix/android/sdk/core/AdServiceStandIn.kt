/*
 * Runs a loopback HTTP server that answers the SDK's paths. Every request's path and body are
 * recorded before a switch on the path picks the answer. Tests steer the answers through fill,
 * requiredInformation, updatedScript and imageFailures, which are read on each request, and read
 * sent bodies back with body(path).
 */
package com.draratix.android.sdk.core

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the SDK's ad service, on a free loopback port: it serves the distributor's
 * placements, ads (an HTML page with the offer viewer's bridge calls), their image, a newer core
 * script when one is set, and records every request.
 */
class AdServiceStandIn : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, so url is only known once the server exists.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://localhost:${server.address.port}"
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list is used.
     */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    var fill = true
    var requiredInformation: List<String>? = null
    var updatedScript: String? = null
    /**
     * The number of next /img.png requests answered with 500; with 2, two requests fail and the
     * third gets the PNG.
     */
    var imageFailures = 0

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    /**
     * Parses the latest body sent to path, or returns null if none was sent; a body that isn't
     * JSON makes JSONObject throw.
     */
    fun body(path: String): JSONObject? = requests.lastOrNull { it.first == path }?.second?.let { JSONObject(it) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        requests.add(path to body)
        when (path) {
            "/v1/initialize" -> if (JSONObject(body).optString("distributor_id") == "unknown") {
                send(exchange, 406, "Distributor not supported".toByteArray())
            } else {
                // The session token echoes user_id, so user "u1" gets "token-u1".
                val answer = JSONObject()
                    .put("placements", JSONArray().put(placement(1, "interstitial")).put(placement(2, "rewarded")))
                    .put("session_token", "token-" + JSONObject(body).getString("user_id"))
                    .put("logging", true)
                    .put("om", JSONObject().put("url", "$url/omsdk.js").put("partner", "Draratix").put("version", "1.0"))
                // The newer script entry is offered only while updatedScript is set.
                updatedScript?.let { answer.put("js", JSONObject().put("version", 2).put("path", "/sdk_core_v2.js")) }
                send(exchange, 200, answer.toString().toByteArray())
            }
            "/v1/ads" -> send(exchange, 200, JSONObject().put("ad", if (fill) ad() else JSONObject.NULL).toString().toByteArray())
            "/sdk_core_v2.js" -> send(exchange, 200, updatedScript.orEmpty().toByteArray())
            "/img.png" -> if (imageFailures-- > 0) send(exchange, 500, ByteArray(0)) else send(exchange, 200, png())
            else -> send(exchange, 200, "{}".toByteArray())
        }
    }

    private fun placement(id: Int, type: String) = JSONObject().put("id", id).put("name", type).put("type", type)

    private fun ad() = JSONObject()
        .put("id", "ad-1")
        .put("html", "<html><body><script>AndroidOfferViewerJavascriptInterface.pageReady();</script>An offer</body></html>")
        .put("reward_text", "coins")
        .put("reward_quantity", 50)
        .put("image", "$url/img.png")
        .put("close_delay_ms", 5000)
        .put("required_information", requiredInformation?.let { JSONArray(it) } ?: JSONObject.NULL)

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        // A length of -1 tells HttpExchange there is no body, whereas 0 would start a chunked
        // response.
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * A delay of 0 stops the server without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}
