/*
 * Checks that the mediation config fetched from the config host is written to disk only when it is
 * complete, and that health counters record each step when health tracking is on. Each test puts a
 * canned answer in place through the before hook, then polls for the saved file or for the
 * recorded request before asserting.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.feature.FeatureHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The mediation config is downloaded from the config host and kept on disk for the next start;
 * with health tracking on, each step is reported.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigDownloadTest {
    /**
     * A getter, so the game id from the feature host config is read at each use; the file sits in
     * an Admon folder beside the app's files directory.
     */
    private val saved get() = File(RuntimeEnvironment.getApplication().filesDir.parent, "Admon/${FeatureHost.config.game}-prod-config.json")

    @Test
    fun validConfigIsKeptAndReported() {
        val config = """{"version":2,"publicationDate":"2026-01-02","maxAds":[]}"""
        // The answer is set in before so that it is already in place when start fetches the
        // config.
        val admon = FeatureHost.start(before = { FeatureHost.answers["/misc_web_server/configs/prod/admon/*"] = 200 to config }) {
            variants["admon_health_tracking"] = 1
        }
        try {
            FeatureHost.waitFor { saved.exists() && saved.readText() == config }
            // Keeps counters with a health segment and takes their third pipe-separated field, so
            // a counter such as x|health|config_saved yields config_saved.
            val health = FeatureHost.config.counters("ad_tracking_max").filter { it.contains("|health|") }.map { it.split("|")[2] }
            assertTrue(health.toString(), health.containsAll(listOf("config_download_attempt", "config_downloaded", "config_saved")))
        } finally {
            // Runs in finally, so health tracking is switched off even when the wait or the
            // assertion fails.
            admon.isHealthTrackingEnabled = false
        }
    }

    @Test
    fun invalidConfigIsNotKept() {
        // This body lacks the version and publicationDate fields that the kept config has.
        FeatureHost.start(before = { FeatureHost.answers["/misc_web_server/configs/prod/admon/*"] = 200 to """{"maxAds":[]}""" })
        FeatureHost.waitFor { FeatureHost.requests.any { it.contains("/config.json") } }
        // The request only shows that a download was tried; settling first means a missing file
        // was rejected, not merely not yet written.
        FeatureHost.settle()
        assertFalse(saved.exists())
    }
}
