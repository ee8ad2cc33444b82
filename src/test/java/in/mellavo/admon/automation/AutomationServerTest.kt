/*
 * Checks the loopback automation server that test mode starts. With it, HTTP posts can override
 * runtimes. If it cannot bind its port, automation stays off and the SDK still starts. Each test
 * sets AutomationController.PORT before FeatureHost.start, because the server binds during start.
 */
package `in`.mellavo.admon.automation

import `in`.mellavo.admon.feature.FeatureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

/**
 * In test mode (odd build: the manifest's 1) the QA automation server answers on loopback and overrides
 * runtimes. Its server stays for the JVM: a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AutomationServerTest {
    /**
     * Posts a JSON body to the automation server on loopback and returns the reply body as UTF-8
     * text.
     */
    private fun post(path: String, body: String): String {
        val connection = URL("http://127.0.0.1:${AutomationController.PORT}$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream throws on an HTTP error status, so only successful replies come back
        // as text.
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.automation"])
    fun serverOverridesRuntimes() {
        // Binding port 0 gets a free port from the system, and use closes the socket at once so
        // the automation server can bind that port.
        AutomationController.PORT = ServerSocket(0).use { it.localPort }
        val admon = FeatureHost.start {
            flags["testMode"] = true
            runtimes["admon_sample"] = "from_game"
        }
        // The testMode flag is what starts the server.
        assertTrue(admon.isAutomationRunning)
        // The server replies true for an accepted override, and getRuntime then returns the posted
        // value instead of the game's.
        assertEquals("true", post("/userRuntime", """{"admon_sample":"from_qa"}"""))
        assertEquals("from_qa", admon.admonConfig.getRuntime("admon_sample"))
        assertEquals("false", post("/unknown", "{}"))
    }

    /** A port already taken leaves automation off, and the SDK still starts. */
    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.automation"])
    fun busyPortLeavesAutomationOffAndTheSdkStarted() {
        // The socket stays bound on loopback for the whole block, so the automation server's bind
        // fails while start runs.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { busy ->
            AutomationController.PORT = busy.localPort
            val admon = FeatureHost.start { flags["testMode"] = true }
            assertFalse(admon.isAutomationRunning)
        }
    }
}
