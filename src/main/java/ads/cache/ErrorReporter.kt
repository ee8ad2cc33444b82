package ads.cache

import android.content.Context
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.core.ErrorInfo
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Collects SDK error events together with device metadata and schedules their upload.
 *
 * Pending [AdFailLog] records are kept in [pendingLogs]; each report launches an upload
 * on the IO dispatcher of the process lifecycle scope.
 */
object ErrorReporter {
    /** Event types reported with the plain SDK version; every other type gets a `0.` prefix. */
    private val versionExemptedTypes = listOf(
        "UncaughtExceptionHandler_EXCEPTION",
        "FIREBASE_SETUP_ISSUE",
        "FIREBASE_VERSION_NOT_EXIST",
        "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH",
        "RESPONSE_DECRYPT_ERROR"
    )

    /** Pending, not-yet-uploaded diagnostic records. */
    val pendingLogs: CopyOnWriteArraySet<AdFailLog> = CopyOnWriteArraySet()

    /**
     * Starts a [NetworkConnectivityMonitor] for [context].
     */
    fun initialize(context: Context) {
        // The second argument is passed as given; the monitor is created and not kept here.
        NetworkConnectivityMonitor(context, LaunchOnAppStart(context, 1))
    }

    /**
     * Records one SDK error event and launches an upload of all [pendingLogs]. Does
     * nothing when error reporting is disabled in the config. Events whose
     * [requestEndpoint] is the fail-log endpoint itself are not buffered, so reporting
     * a failed upload cannot loop.
     *
     * A device snapshot is attached to the record; if collecting it throws, the plain
     * [requestBody] is used instead. Failures while buffering are swallowed.
     */
    fun reportError(
        errorMessage: String,
        type: String,
        errorCode: String = "",
        requestBody: String = "",
        requestHeaders: String = "",
        requestParams: String = "",
        requestEndpoint: String = ""
    ) {
        // Checked before the device snapshot is built, so disabled reporting costs nothing.
        if (!SdkConfig.config.isCrashEventTrackingEnabled) {
            return
        }

        // Values are read at report time, so memory and thread counts reflect the moment of the
        // error. The request body goes last, after the metadata.
        val deviceInfo = try {
            "&apiLevel=" + Build.VERSION.SDK_INT +
                    "&osVersion=" + Build.VERSION.RELEASE +
                    "&manufacturer=" + Build.MANUFACTURER +
                    "&brand=" + Build.BRAND +
                    "&model=" + Build.MODEL +
                    "&device=" + Build.DEVICE +
                    "&hardware=" + Build.HARDWARE +
                    "&product=" + Build.PRODUCT +
                    "&memoryMax=" + Runtime.getRuntime().maxMemory() +
                    "&memoryTotal=" + Runtime.getRuntime().totalMemory() +
                    "&memoryFree=" + Runtime.getRuntime().freeMemory() +
                    "&availableProcessors=" + Runtime.getRuntime().availableProcessors() +
                    "&threadCountActive=" + Thread.activeCount() +
                    "&country=" + SdkConfig.defaultRef.get() +
                    "&requestBody=" + requestBody
        } catch (ignored: Throwable) {
            requestBody
        }
        try {
            // Exact string match only; any other spelling of the fail-log endpoint is still
            // buffered.
            if (requestEndpoint != "https://reports.example/logger/v1/saveAdFailLog") {
                pendingLogs.add(
                    AdFailLog(
                        errorMessage.take(60000),
                        errorCode,
                        SdkConfig.pendingKey.get().ifEmpty { "unknown" },
                        (if (versionExemptedTypes.contains(type)) "" else "0.").plus("1.2.4"),
                        type,
                        (SdkConfig.config.consecutiveImpressionCount != 0L).toString(),
                        AdStatsTracker.data.eventType,
                        deviceInfo,
                        requestHeaders,
                        requestParams,
                        requestEndpoint
                    )
                )
            }
            // Reached when the fail-log endpoint was skipped and nothing else is pending; no
            // upload is launched.
            if (pendingLogs.isEmpty()) return
        } catch (ignored: Throwable) {
            // Reporting must never throw; the upload is still launched.
        }
        // The process scope ties the upload to the app process, not to any screen.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            FailLogUploader.uploadFailLogs()
        }
    }

    /**
     * [reportError] with only the message, type and code, as most callers report: in that order,
     * or by the names their callers give them (the loaders' error, source and funName or
     * crash_stack, function_name and extra; the views' stackTraceToString with errorType,
     * exceptionMessage with apiName, or errorTag).
     */
    fun reportErrorWithDefaults(
        error: String = "", source: String = "", funName: String = "",
        crash_stack: String = error, function_name: String = source, extra: String = funName,
        stackTraceToString: String = crash_stack, errorType: String = function_name,
        exceptionMessage: String = stackTraceToString, apiName: String = errorType, errorTag: String = apiName,
    ) = reportError(exceptionMessage, errorTag, extra)

    fun reportException(errorMessage: String, type: String, errorCode: String = "") =
        reportError(errorMessage, type, errorCode)

    fun report(errorMessage: String, type: String, errorCode: String = "") =
        reportError(errorMessage, type, errorCode)

    fun logPendingError(errorMessage: String, type: String) = reportError(errorMessage, type)
}

/** The reporter under the names its callers use. */
typealias Reporter = ErrorReporter
typealias AdFailLog = ErrorInfo

/** Reports this text as an error of [type]. */
@JvmName("reportErrorText")
internal fun String.reportError(type: String) = ErrorReporter.reportError(this, type)

internal fun reportError(exceptionMessage: String, reportCode: String) = ErrorReporter.reportError(exceptionMessage, reportCode)
