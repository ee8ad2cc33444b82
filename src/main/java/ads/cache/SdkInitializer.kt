/*
 * Starts the ad SDK in a fixed order: restore cached config and stats from ConfigStore into shared
 * singletons, start CrackleSdk, optionally chain a crash handler, prune old stats, then initialize
 * each enabled cached ad unit. Later steps read AdCache.config, so the restore runs first. If the
 * restore fails, startup goes on with whatever AdCache already holds. Each stage has its own catch
 * and an outer catch covers the rest, so no Throwable escapes initialize.
 */
package ads.cache

import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleSdk

class SdkInitializer(private val context: Context) {

    suspend fun initialize() {
        try {
            // Load cached ad configuration and stats
            val configStore = ConfigStore(context)
            try {
                AdCache.country.set(configStore.getCountryCode(context))
                AdCache.config = configStore.getAdUnits()
                AdCache.expiryConfig = configStore.getServerInfo()
                AdCache.timeoutConfig = configStore.getUserInfo()
                with(FailedAdRecorder) { configStore.getInAppBid().saveFailedAds() }
                FrequencyCapper.apply { store = configStore.getFreqCap() }
                AdStatsTracker.data = configStore.getSdkData()
                AdStatsTracker.inHouseData = configStore.getServerData()
            } catch (e: Throwable) {
                ErrorReporter.reportError(e.stackTraceToString(), "GETTING_LOCAL_DATA_EXCEPTION")
            }

            // Start the Crackle SDK core
            CrackleSdk.triggerInit(context)

            // Setup global uncaught exception handler for crash reporting
            try {
                // This reads the flag from the config restored above. The previous default handler
                // is captured before the new one is installed, so every throwable is still passed
                // on to it.
                if (AdCache.config.crashReportingEnabled) {
                    val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
                    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                        handleUncaughtException(defaultHandler, thread, throwable)
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(e.stackTraceToString(), "UncaughtExceptionHandler_SETUP_EXCEPTION")
            }

            // Remove outdated ad stats
            try {
                // Keeps only the units whose label isDateWithinDays accepts for a 15-day window,
                // then swaps in a new copy-on-write collection that holds them.
                val filteredUnits = AdStatsTracker.data.payload.units
                    .filter { isDateWithinDays(15, it.label) }
                AdStatsTracker.data.payload = AdUnitCollection(CopyOnWriteArrayList(filteredUnits.toList()))
            } catch (e: Throwable) {
                ErrorReporter.reportError(e.stackTraceToString(), "REMOVED_DATA_EXCEPTION")
            }

            // Retrieve the Crackle key from metadata if not already configured
            val crackleKey = AdCache.config.crackleKey.takeIf { it.isNotEmpty() }
                ?: context.packageManager
                    ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    ?.metaData?.getString("crackle_key")
                ?: ""

            // Initialize ad units available in the cache
            AdCache.cacheMap
                .toList()
                .filter { (_, unit) ->
                    AdCache.config.enabledNetworks.units.contains(unit.name)
                }
                .forEach { entry ->
                    val (id, unit) = entry
                    // Maps a cache id to the key used for both the class-code and Crackle lookups.
                    // Ids 9, 12 and 15 give s2=, s5= and s6=; any other id, such as 7, gives s7=.
                    val adKey = when (id) {
                        "9" -> "s2="
                        "12" -> "s5="
                        "15" -> "s6="
                        else -> "s$id="
                    }
                    // Id 10 takes config.classCode directly instead of looking it up in
                    // classCodes.
                    val classCode = if (id == "10") {
                        AdCache.config.classCode
                    } else {
                        AdCache.getClassPathValue(AdCache.config.classCodes, adKey)
                    }
                    // crackleKey comes from config, or from the crackle_key manifest metadata when
                    // the config value is empty.
                    val crackleId = AdCache.getCrackleValue(crackleKey, adKey)
                    unit.init(
                        context, crackleId, classCode, AdCache.config.sspInitParam,
                        AdStatsTracker.data.sessionKey,
                        ApplyAppVolumeAction(context, entry)
                    )
                }

            FirebaseBootstrap.initialize(context, crackleKey)
            // Launch background ad unit syncer
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                // The syncer runs on Dispatchers.IO in the process lifecycle scope. initialize
                // returns without waiting for it, and the syncer shares the configStore used
                // above.
                AdUnitDataSyncer(context, configStore).run(this)
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "INIT_CRACKLE_SDK_EXCEPTION")
        }
    }

    companion object {
        private fun handleUncaughtException(defaultHandler: Thread.UncaughtExceptionHandler?, thread: Thread, throwable: Throwable) {
            // Only traces containing "tech.jalvalor" are reported. Every throwable still goes on to
            // the default handler.
            if (throwable.stackTraceToString().contains("tech.jalvalor")) {
                // The flag is checked again at crash time, so a config that disables reporting
                // later stops reports even though the handler stays installed.
                if (AdCache.config.crashReportingEnabled) {
                    ErrorReporter.reportError(
                        "thread=$thread&throwable=${throwable.stackTraceToString()}",
                        if (throwable is OutOfMemoryError) "OUT_OF_MEMORY_ERROR" else "UncaughtExceptionHandler_EXCEPTION"
                    )
                    try {
                        // Blocks the crashing thread for one second before handing off. A failed
                        // sleep is swallowed so the throwable still reaches the default handler.
                        Thread.sleep(1000L)
                    } catch (_: Throwable) {
                        // Ignored if sleep fails
                    }
                }
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
