/*
 * Sets up a separately named FirebaseApp from values read through CrackleConfig, fetches Remote
 * Config, and starts runSdkSetup on an IO coroutine when this SDK version has a remote entry. The
 * initialized flag lets only the first call do any of this. Each failure path calls
 * sendPendingLogs instead, and that hands off to ErrorReporter.initialize unless the cached config
 * is still fresh.
 */
package ads.cache

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.RemoteConfigSettings
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FirebaseBootstrap {

    @JvmField
    val initialized = AtomicBoolean(false)

    fun initialize(context: Context, crackleKey: String) {
        // getAndSet lets only the first caller through, even across threads. The flag is never
        // reset, so a setup that failed is not tried again.
        if (initialized.getAndSet(true)) return
        try {
            val options = FirebaseOptions.Builder()
                .setApplicationId(CrackleConfig.getCrackleValue(crackleKey, "fai="))
                .setApiKey(CrackleConfig.getCrackleValue(crackleKey, "fak="))
                .setProjectId(CrackleConfig.getCrackleValue(crackleKey, "fpi="))
                .build()
            val app =
                FirebaseApp.initializeApp(context, options, "crackle_${context.packageName}")
            val remoteConfig = try {
                FirebaseRemoteConfig.getInstance(app)
            } catch (e: Throwable) {
                sendPendingLogs(context)
                return
            }

            val settings = RemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build()
            remoteConfig?.setConfigSettingsAsync(settings)

            // Whether the fetch succeeds or fails, the result is handled in onRemoteConfigFetched.
            remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
                onRemoteConfigFetched(remoteConfig, context, task)
            }
        } catch (t: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                t.stackTraceToString(),
                "FIREBASE_SETUP_ISSUE",
                crackleKey
            )
            sendPendingLogs(context)
        }
    }


    private fun onRemoteConfigFetched(
        remoteConfig: FirebaseRemoteConfig,
        context: Context,
        task: Task<Boolean>
    ) {
        if (!task.isSuccessful) {
            sendPendingLogs(context)
            return
        }

        // For "1.2.4", versionKey becomes 1_2_4, so the lookups use csd_1_2_4 and cih_1_2_4.
        val versionKey = "1.2.4".replace(".", "_")
        val crackleSdkVersionKey = "csd_$versionKey"
        val crackleIntegrationHashKey = "cih_$versionKey"

        val remoteCrackleSdkVersion = remoteConfig.getString(crackleSdkVersionKey)
        val crackleIntegrationHash = remoteConfig.getString(crackleIntegrationHashKey)

        // getString gives an empty string for a missing key, so an empty value means this version
        // has no entry. The report includes every key the config does hold, joined with commas.
        if (remoteCrackleSdkVersion.isEmpty()) {
            ErrorReporter.reportErrorWithDefaults(
                crackleIntegrationHash,
                "FIREBASE_VERSION_NOT_EXIST",
                "?req=$versionKey&exist=${remoteConfig.all.keys.joinToString(",")}"
            )
            sendPendingLogs(context)
            return
        }

        // The coroutine is tied to the process lifecycle rather than to any caller.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            runSdkSetup(context, remoteCrackleSdkVersion, crackleIntegrationHash)
        }
    }


    fun sendPendingLogs(context: Context) {
        // Skip when the cached config is still fresh for this SDK version
        val currentTime = System.currentTimeMillis()
        // Because of abs, a lastUpdateMillis set in the future also counts as a distance. Example:
        // with lastUpdateMillis 600000 before now, cacheDuration 3600000 and label "1.2.4", the
        // method returns early. Any other label goes on to ErrorReporter.initialize.
        if (abs(currentTime - CrackleConfig.config.lastUpdateMillis) < CrackleConfig.config.cacheDuration && AdStatsTracker.data.label == "1.2.4") {
            return
        }

        ErrorReporter.initialize(context)
    }
}
