package tech.jalvalor.core_sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import ads.cache.ActivityLifecycleTracker
import ads.cache.AdStatsTracker
import ads.cache.AdUnitUtils
import ads.cache.DefaultSspList
import ads.cache.ErrorReporter
import ads.cache.SdkInitializer
import ads.cache.Utils
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ads.cache.SspInitListener
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.ssp.SSP

object CrackleSdk {
    private val initStarted = AtomicBoolean(false)
    private val cachingStarted = AtomicBoolean(false)
    private val pendingInitCallbacks = CopyOnWriteArrayList<Runnable>()

    /**
     * Initialize the SDK
     *
     * @param context Used for SDK initialization
     * @param function Run once the SDK is ready
     */
    @Keep
    fun initialize(
        context: Context,
        function: Runnable
    ) {
        runCatching {
            // Only the first call does setup. For later calls, an empty pending list means startup
            // already drained the callbacks, so this one runs right away on the main thread;
            // otherwise it waits with the rest.
            if (initStarted.getAndSet(true)) {
                if (pendingInitCallbacks.isEmpty()) {
                    TaskExecutor.runOnMainThread { function.run() }
                } else {
                    pendingInitCallbacks.add(function)
                }
                return
            }
            // The first caller's callback waits here until triggerInit finds at least one ready
            // SSP.
            pendingInitCallbacks.add(function)
            Utils.instance.set(context.packageName)
            AdStatsTracker.startTimeMillis.set(System.currentTimeMillis())
            (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
                ActivityLifecycleTracker()
            )
        }.onFailure { error: Throwable ->
            ErrorReporter.reportErrorWithDefaults(
                error.stackTraceToString(),
                "EARLY_INIT_EXCEPTION"
            )
        }
        // Initialize any SSP
        DefaultSspList.sspClassNames.forEach { className: String ->
            runCatching {
                val clazz = Class.forName(className)
                // try Kotlin object getInstance(), fallback to empty constructor
                val ssp = runCatching {
                    // A Kotlin object exposes getInstance as a static method, so it is invoked
                    // with a null receiver.
                    clazz.getMethod("getInstance").invoke(null)
                }.getOrElse {
                    // Classes without getInstance need a public no-argument constructor, or the
                    // failure is reported below.
                    clazz.getDeclaredConstructor().newInstance()
                }
                if (ssp is SSP) {
                    // Ensure adapter version is supported
                    if (ssp.adapterVersion.startsWith("1.2.4")) {
                        //Ensure the SSP is compatible with the publisher
                        if (ssp.isCompatibleWithPublisher) {
                            // sspClassExist holds every compatible adapter, ready or not.
                            // sspsByName holds only ready ones; init-required SSPs join it in
                            // onSspInitialized.
                            Utils.sspClassExist[ssp.name] = ssp
                            // SSPs that need no initialization are ready right away
                            if (!ssp.isInitRequired) {
                                Utils.sspsByName[ssp.name] = ssp
                            }
                        }
                    } else {
                        ErrorReporter.reportErrorWithDefaults(
                            "av=${ssp.adapterVersion}&sv=${ssp.sdkVersion}",
                            "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH"
                        )
                    }
                } else {
                    ErrorReporter.reportErrorWithDefaults(ssp.toString(), "TYPE_NOT_MATCH_TO_SSP")
                }
            }.onFailure {
                // A missing adapter class is expected when that SSP is not bundled, so only other
                // failures are reported.
                if (it !is ClassNotFoundException) {
                    ErrorReporter.reportErrorWithDefaults(
                        it.stackTraceToString(),
                        "SSP_CLASS_READING_EXCEPTION"
                    )
                }
            }
        }

        // SSP discovery above runs on the caller's thread. The rest of startup runs on IO, scoped
        // to the process lifecycle.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            SdkInitializer(context).initialize()
        }
    }

    fun addSspAfterApiCall(context: Context, sspList: ArrayList<String>) {
        runCatching {
            sspList.forEach { sspName ->
                //Get pkg and app details and organise the required details for ad request
                var packageKey = Utils.config.packageKey
                // If the config has no key, fall back to the manifest meta-data "crackle_key", or
                // an empty string if that is absent.
                if (packageKey.isEmpty()) {
                    packageKey = context.packageManager?.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )?.metaData?.getString("crackle_key").orEmpty()
                }

                // Look up the loaded SSP class by name
                Utils.sspClassExist[sspName]?.let { ssp ->

                    val crportKey = when (ssp.name) {
                        "9" -> "s2="
                        "12" -> "s5="
                        "15" -> "s6="
                        else -> "s${ssp.name}="
                    }

                    // SSP "10" uses the dedicated sspKeyFor10
                    val sspKeyForInit = if (ssp.name == "10") {
                        Utils.config.sspKeyFor10
                    } else {
                        Utils.getSspKeyValue(Utils.config.sspKey, crportKey)
                    }

                    val sspConfig = Utils.getCrackleValue(packageKey, crportKey)
                    val initTimeout = Utils.config.sspTimeout

                    //Initialize each ssp
                    with(ssp) {
                        // Names with no loaded adapter are skipped without a report.
                        init(
                            context,
                            sspConfig,
                            sspKeyForInit,
                            initTimeout,
                            AdStatsTracker.data.appInForeground,
                            SspInitListener(context, this),
                        )
                    }
                }
            }
        }.onFailure { error: Throwable ->
            ErrorReporter.reportErrorWithDefaults(
                error.stackTraceToString(),
                "addSSPAfterAPICall_EXCEPTION",
            )
        }
    }

    fun onSspInitialized(context: Context, ssp: SSP) {
        runCatching {
            // Register the initialized SSP
            Utils.sspsByName[ssp.name] = ssp
            // Drop SSPs not listed in the config, then continue initialization
            removeUninitializedSsps()
            // This runs after every SSP init. The first call that finds a ready SSP releases the
            // waiting callbacks.
            triggerInit(context)
        }.onFailure { error: Throwable ->
            ErrorReporter.reportErrorWithDefaults(
                error.stackTraceToString(),
                "onSspInitialized_EXCEPTION"
            )
        }
    }

    /**
     * Removes the SSPs whose names are not listed in the config.
     */
    internal fun removeUninitializedSsps() {
        runCatching {
            // Keys are collected first and then removed through the iterator, so the map is not
            // changed while the filter reads it.
            val keysToRemove = Utils.sspsByName.keys.filter { key ->
                key !in Utils.config.sspData.sspNames
            }
            val it = Utils.sspsByName.iterator()
            while (it.hasNext()) {
                if (it.next().key in keysToRemove) {
                    it.remove()
                }
            }
        }.onFailure { error: Throwable ->
            ErrorReporter.reportErrorWithDefaults(
                error.stackTraceToString(),
                "removeSSPIfInitialized_EXCEPTION"
            )
        }
    }

    internal fun triggerInit(context: Context) {
        runCatching {
            if (Utils.sspsByName.isNotEmpty()) {
                // Drain pending callbacks immediately when initialization is successful
                // Only callbacks this call removes are run, so concurrent calls never run one twice.
                val callbacksToRun = pendingInitCallbacks.toList().filter { pendingInitCallbacks.remove(it) }
                callbacksToRun.forEach { callback ->
                    TaskExecutor.runOnMainThread { runTask(callback) }
                }

                // Caching starts at most once per process and needs a caching-capable SSP; a
                // cacheTimeout of 0 disables it.
                if (Utils.sspsByName.any { it.value.isCachingSupported }
                    && Utils.config.cacheTimeout != 0L
                    && cachingStarted.compareAndSet(false, true)
                ) {
                    cacheAds(context)
                }
            }
        }.onFailure { error: Throwable ->
            ErrorReporter.reportErrorWithDefaults(
                error.stackTraceToString(),
                "TRIGGER_INIT_EXCEPTION"
            )
        }
    }

    private fun runTask(task: Runnable) {
        task.run()
    }

    private fun cacheAds(context: Context) {
        runCatching {
            // Preload the configured number of ads for each ad unit
            Utils.config.adUnitData.adUnits.forEach { adUnitInfo: AdUnitInfo ->
                if (adUnitInfo.cacheCount > 0) {
                    // Each of the cacheCount loads is scheduled separately with the same delay, so
                    // a count of 3 with a 500 delay starts three loads together after that delay.
                    repeat(adUnitInfo.cacheCount) {
                        TaskExecutor.runBackgroundTaskWithDelay(
                            { AdUnitUtils.loadAdByType(adUnitInfo, context, 0.0) },
                            adUnitInfo.cacheDelay
                        )
                    }
                }
            }
        }.onFailure { error: Throwable ->
            ErrorReporter.reportErrorWithDefaults(
                error.stackTraceToString(),
                "CACHE_ADS_EXCEPTION"
            )
        }
    }

    /**
     * Helper function to initialize WebView with required settings for ad SDKs.
     * This configures third-party cookies and other essential settings that some ad networks require.
     *
     * Note: Consumers can also manually configure WebView settings directly.
     *
     * @param view The WebView instance to initialize for ad SDK usage
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Keep
    fun initWebViewForAds(view: WebView) {
        // Enable third-party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)

        // Enable JavaScript, DOM storage and media playback without a user gesture
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }

        // Only adapters loaded by initialize get the view, so calling this before initialize
        // registers it with none.
        Utils.sspClassExist.values.forEach { ssp ->
            ssp.registerWebView(view)
        }
    }
}
