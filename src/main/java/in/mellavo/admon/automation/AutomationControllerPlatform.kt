/*
 * Serves HTTP on the loopback address only, so just this device can reach it. It starts in its
 * constructor and rethrows any start failure. For each request it parses the body, takes the
 * postData entry, passes the URI and that entry to the callback, and answers with the text "true"
 * or "false".
 */
package `in`.mellavo.admon.automation

import fi.iki.elonen.NanoHTTPD

import `in`.mellavo.admon.util.Logger

import java.net.InetAddress
import java.util.HashMap

class AutomationControllerPlatform(port: Int, private val callback: AutomationControllerInterface) : NanoHTTPD(InetAddress.getLoopbackAddress().hostAddress, port) {
    init {
        try {
            start()
        } catch (e: Exception) {
            Logger.d("Automation:", "httpServer: error while starting the server $e")
            throw e
        }
    }

    override fun serve(session: IHTTPSession): Response {
        val uri: String = session.uri
        Logger.d("Automation:", "httpServer: uri = $uri")
        val map = HashMap<String, String>()
        try {
            // NanoHTTPD stores a raw POST body under the key "postData"; if that entry is absent,
            // an empty string is passed.
            session.parseBody(map)
            val postData = map["postData"] ?: ""
            Logger.d("Automation:", "httpServer: postData = $postData")
            return newFixedLengthResponse(callback.handleRequest(uri, postData).toString())
        } catch (e: Exception) {
            Logger.d("Automation:", "error while parsing uri = $uri error = $e")
        }
        // Any exception during parsing or handling ends in the reply "false".
        return newFixedLengthResponse("false")
    }
}
