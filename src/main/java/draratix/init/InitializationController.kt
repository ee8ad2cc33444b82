/*
 * Runs SDK initialization through the JavaScript engine. initialize suspends the caller and asks
 * the JS initializationController to init from native. It resumes with whichever InitResult JS
 * later reports through this listener. dispatchResult resumes the pending continuation once and
 * clears it. Other JS callbacks run as coroutines on this scope and need initialize to have set
 * initializationDelegator first.
 */
package draratix.init

import android.content.Context
import com.draratix.android.sdk.core.DraraTixController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.Partner
import app.core.ClientErrorController
import imagecache.ErrorType
import app.jsengine.JsEngine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import app.measurement.MeasurementCoroutineScope
import app.scripts.SdkSingleton
import app.scripts.updateSharingEndpoint
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class InitializationController(
    private val jsEngine: JsEngine,
    private val errorCaptureController: ClientErrorController,
    private val context: Context,
    scope: CoroutineScope
) : InitializationListener, CoroutineScope {

    /**
     * Set by initialize; initializeOMSDK and setSharingEndpoint read it, so calling them before
     * initialize throws UninitializedPropertyAccessException.
     */
    lateinit var initializationDelegator: DraraTixController
    /**
     * Holds the suspended initialize call until one result is dispatched; null means nothing is
     * waiting.
     */
    private var pendingInit: Continuation<InitResult>? = null
    /**
     * Every launch in this class runs in this scope, because coroutineContext returns its context.
     */
    private val scope: CoroutineScope = scope + CoroutineName("InitializationController")

    init {
        jsEngine.addInterface("HYPRInitListener", this)
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    // Initialization flow

    internal suspend fun initialize(controller: DraraTixController): InitResult = suspendCoroutine { continuation ->
        this.initializationDelegator = controller
        this.pendingInit = continuation

        val host = URL(DraraTixProperties.baseUrl)

        // URL.port is -1 when no port is given, so a base URL with port 8443 gives host:8443, and
        // one without a port gives only the host.
        val domain = if (host.port != -1) {
            "${host.host}:${host.port}"
        } else {
            host.host
        }

        // Registered before the script runs; dispatchResult removes it once a result is delivered.
        jsEngine.listeners.add(this)

        val security = SdkSingleton.security

        // domain is quoted as a JS string while security is inserted raw; initialize stays
        // suspended until a callback reaches dispatchResult.
        jsEngine.evaluate(
            "globalThis.initializationController.initFromNative('$domain', $security);"
        )
    }

    private fun dispatchResult(result: InitResult) {
        val continuation = pendingInit

        // A result arriving when no initialize is pending, such as a second one, is reported and
        // dropped, so the continuation is never resumed twice.
        if (continuation == null) {
            errorCaptureController.report(
                ErrorType.HYPRErrorTypeSDKInternalError,
                "Initialization received complete already. Ignoring ${result.javaClass.simpleName}",
                4
            )
            return
        }

        // Cleared before resume, so a result dispatched while resuming takes the duplicate branch.
        pendingInit = null
        continuation.resume(result)

        jsEngine.listeners.remove(this)
    }

    // InitializationListener (called from JS)

    override fun initializationFailed(error: String) {
        // Any error text containing "406" anywhere maps to InitNotSupportedResult; other text is
        // kept in InitErrorResult.
        if (error.contains("406")) {
            dispatchResult(InitNotSupportedResult)
        } else {
            dispatchResult(InitErrorResult(error))
        }
    }

    override fun initializationSuccessWithPlacements(placementsJson: String, clear: Int) {
        // The clear flag is stored only when SdkSingleton.controller is non-null; the success
        // result is dispatched either way.
        SdkSingleton.controller?.clearFlag = clear
        dispatchResult(InitSuccessResult(placementsJson))
    }

    override fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        // Runs asynchronously on this scope; presenter ends as either null or a
        // MeasurementCoroutineScope.
        launch {
            val appContext = initializationDelegator.module.context
            val networkController = initializationDelegator.module.networkController
            val coroutineScope = initializationDelegator.module.scope

            try {
                Omid.activate(appContext)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e(
                    "OpenMeasurementController",
                    "Open Measurement SDK failed to activate with exception: ${e.localizedMessage}"
                )
                DraraTixLog.e(
                    "OpenMeasurementController",
                    "Open Measurement SDK failed to activate"
                )
                // Failures still set presenter to null, so the consumer always gets an answer, just without
                // a measurement scope.
                initializationDelegator.module.presenter = null
                return@launch
            }

            val partner = try {
                Partner.createPartner(omPartnerName, omApiVersion)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e(
                    "OpenMeasurementController",
                    "Error creating Open Measurement Partner with error: ${e.localizedMessage}"
                )
                initializationDelegator.module.presenter = null
                return@launch
            }

            // Reached only when activation and partner creation both succeed.
            initializationDelegator.module.presenter = MeasurementCoroutineScope(
                partner,
                networkController,
                coroutineScope,
                Dispatchers.IO
            )
        }
    }

    override fun setEnableAllLogs(enabled: Boolean) {
        launch {
            DraraTixLog.setAllLoggingEnabled(context, enabled)
        }
    }

    override fun setSharingEndpoint(sharingEndpoint: String) {
        launch {
            // Relaunched on initializationDelegator's own scope, so the update runs there rather
            // than in this controller's.
            initializationDelegator.launch {
                initializationDelegator.updateSharingEndpoint(sharingEndpoint)
            }
        }
    }

    override fun updateJavascript(url: String, version: Int, timestamp: Int) {
        DraraTixLog.d(
            "InitController",
            "updateJavascript to version $version"
        )
        // Ends the pending initialize like the other outcomes; version is only logged.
        dispatchResult(
            UpdateJsResult(
                coreJsUrl = url,
                timestamp = timestamp
            )
        )
    }
}
