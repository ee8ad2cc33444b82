/*
 * Implements the public SDK interface by recording settings such as consent, mediation details,
 * test mode and user extras, and by forwarding placement, state and token queries to the current
 * controller, with default answers while there is none. Initialization runs on a main-dispatcher
 * scope backed by a single SupervisorJob, and each initialize call first cancels that scope's
 * running children. A superseded callback-style attempt may therefore never call its listener,
 * while the suspend form returns a failed result. Each attempt rejects unsupported environments,
 * then tears down the previous controller's observers, receivers, JS engine and scope, and then
 * hands off to initializeOnMain on the main dispatcher.
 */
package app.scripts

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.webkit.WebViewCompat
import app.placement.PlacementID
import app.placement.PlacementImpl
import app.platform.SdkSupport
import app.webview.WebViewAvailability
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTixController
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.core.DraraTixIf.DraraTixAudioAdListener
import com.draratix.android.sdk.core.DraraTixIf.DraraTixInitializationListener
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.core.InitResult
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.powersavemode.DefaultPowerSaveModeListener
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.collections.emptySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag for this delegate; the cleanup steps log under their own component tags instead.
 */
private const val TAG = "DraraTixDelegate"

/**
 * Implementation of [DraraTixIf] which handles delegating method calls to the [controller] which
 * performs the actual work after the controller is initialized.
 */
class DraraTixDelegate : DraraTixIf {

    internal val factory = ControllerFactory()

    /**
     * Every query below falls back to a default while this is null; runInitialization tears down
     * the previous value before a new attempt.
     */
    internal var controller: DraraTixController? = null
    /**
     * As a SupervisorJob, cancelChildren stops in-flight initializations without cancelling the
     * job itself, so the scope stays usable for later calls.
     */
    private val job: Job = SupervisorJob()
    private val webViewAvailability = WebViewAvailability()
    internal val mediationProvider = MediationProvider()
    /**
     * Coroutines launched here run on the main thread, so the environment checks and the teardown
     * in runInitialization also run there.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Starts as unknown, so a first setConsentStatus call with unknown only logs and sends nothing
     * to the JS engine.
     */
    internal var consentStatus: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN
    internal var audioAdListener: DraraTixAudioAdListener? = null
    /**
     * Only enableTestMode sets this, and only to true; nothing here clears it.
     */
    private var testModeEnabled = false
    private var ageRestrictedUser = false
    private var unusedCounter = 0
    /**
     * Holds one value per key; setUserExtras removes the key when given null.
     */
    private val userExtras = HashMap<String, String>()

    /**
     * See [DraraTixIf.initialize]
     */
    override fun initialize(
        context: Context,
        distributorId: String,
        listener: DraraTixInitializationListener,
    ) {
        // A listener whose attempt is cancelled here before its runInitialization finishes is
        // never called.
        job.cancelChildren()
        scope.launch {
            val result = runInitialization(context, distributorId)
            listener.onInitialized(result)
        }
    }

    /**
     * See [DraraTixIf.initialize]
     */
    override suspend fun initialize(context: Context, distributorId: String): InitResult {
        // A newer initialize call supersedes this one; the caller then receives a failed result.
        job.cancelChildren()
        // Started in the delegate's scope rather than the caller's, so cancelChildren from another
        // initialize call reaches it.
        val deferred = scope.async { runInitialization(context, distributorId) }
        return try {
            deferred.await()
        } catch (e: CancellationException) {
            // If the caller's own coroutine was cancelled, the deferred is still active, so the
            // exception is rethrown and cancellation propagates normally.
            if (deferred.isCancelled) InitResult(false) else throw e
        }
    }

    private suspend fun runInitialization(context: Context, distributorId: String): InitResult {
        // Yields a failed result for an unsupported environment and null otherwise; for example,
        // when isOldOs is true the method returns before log setup or any cleanup.
        val initResult =
            when {
                SdkSupport.isOldOs() -> {
                    val error = "DraraTix requires Android OS version API 28 or newer. SDK disabled."
                    DraraTixLog.e(TAG, error)
                    InitResult(false, error)
                }

                // WebViewCompat returns null when no WebView provider package is available.
                WebViewCompat.getCurrentWebViewPackage(context) == null -> {
                    val error = "DraraTix requires a system webview be enabled. Please enable your system webview."
                    DraraTixLog.e(TAG, error)
                    InitResult(false, error)
                }

                else -> null
            }
        if (initResult != null) return initResult

        // Runs only after both checks pass, so the errors above are logged before this setup.
        DraraTixLog.setup(context)

        // Clean up any previously created controller
        controller?.let { oldController ->
            try {
                // Lifecycle observer changes must happen on the main thread, which holds because
                // the scope uses Dispatchers.Main.
                ProcessLifecycleOwner.get().lifecycle.removeObserver(oldController)
            } catch (e: Exception) {
                DraraTixLog.e("DraraTixController", "Error unregistering lifecycle observer: ${e.localizedMessage}")
            }
            oldController.module.appLifecycleController as JsAppLifecycleController
            DraraTixLog.d("AppLifecycleController", "Cleaning up AppLifecycleController")

            val preferencesController = oldController.module.preferenceController
            // After this the old preference controller neither forwards to its listeners nor
            // receives SharedPreferences change callbacks.
            preferencesController.listeners.clear()
            preferencesController.sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferencesController)

            val powerSaveModeListener = oldController.module.powerSaveModeListener as DefaultPowerSaveModeListener
            DraraTixLog.d("PowerSaveModeListener", "Disabling PowerSaveModeListener $powerSaveModeListener")
            powerSaveModeListener.enabled = false
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is caught so the remaining cleanup still runs.
                powerSaveModeListener.context.unregisterReceiver(powerSaveModeListener)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e("PowerSaveModeListener", "Receiver $powerSaveModeListener cannot be unregistered!")
            }

            val audioManager = oldController.module.audioManager
            DraraTixLog.d("DraraTixAudioManager", "Cleaning up AudioManager")
            audioManager.context.contentResolver.unregisterContentObserver(audioManager.volumeObserver)
            val volumeObserver = audioManager.volumeObserver
            // Cancels any pending volume job and resets lastChange to 0, so the observer keeps no
            // timing state from the old session.
            volumeObserver.job?.cancel()
            volumeObserver.job = null
            volumeObserver.lastChange.set(0L)

            // An entry whose get() returns null is skipped; the list is emptied afterwards.
            for (reference in oldController.managedComponents) {
                reference.get()?.cleanup()
            }
            oldController.managedComponents.clear()
            // Closed and cancelled only after the component cleanups above have run.
            oldController.module.jsEngine.close()
            oldController.module.scope.cancel()
        }

        // Initialize and set up the controller on the main thread
        return withContext(Dispatchers.Main) {
            // A null result from initializeOnMain becomes InitResult(false) with no message.
            initializeOnMain(this@DraraTixDelegate, context, distributorId)
        } ?: InitResult(false)
    }

    /**
     * See [DraraTixIf.enableTestMode]
     */
    // 테스트 모드 활성화
    override fun enableTestMode() {
        // Only the first call sets the flag; if the controller is already initializing or
        // complete, the flag is still set but an error is logged.
        if (testModeEnabled) {
            DraraTixLog.i(TAG, "Test mode is already enabled")
        } else {
            testModeEnabled = true
            when (controller?.state) {
                DraraTixState.INITIALIZING, DraraTixState.INITIALIZATION_COMPLETE -> {
                    DraraTixLog.e(TAG, "Test mode must be set before DraraTix is initialized")
                }

                else -> {
                    // normal case
                }
            }
        }
    }

    /**
     * See [DraraTixIf.getInitializationState]
     */
    override fun getInitializationState(): DraraTixState =
        controller?.state ?: DraraTixState.NOT_INITIALIZED

    /**
     * See [DraraTixIf.getPlacement]
     */
    // 광고 단위 검색
    override fun getPlacement(placementName: String): Placement =
        controller?.getPlacement(placementName)
            ?: PlacementImpl(PlacementID(), PlacementType.INVALID, placementName)

    /**
     * See [DraraTixIf.getPlacements]
     */
    override fun getPlacements(): Set<Placement> =
        controller?.let { it.module.placementController.placements } ?: emptySet()

    /**
     * See [DraraTixIf.sessionToken]
     */
    override fun sessionToken(): String? {
        // A local copy allows a smart cast and keeps the null check and the later use on the same
        // instance.
        val myController = controller
        var token: String? = null
        // Three outcomes: with no controller it returns null without logging; before
        // INITIALIZATION_COMPLETE it logs a warning and an error and returns null; once complete
        // it returns the token, or null if generating it throws.
        if (myController != null && myController.state != DraraTixState.INITIALIZATION_COMPLETE) {
            DraraTixLog.w(
                "DraraTixController",
                "DraraTix is not initialized.  Please call DraraTix.initialize and wait for DraraTixInitializationListener.setInitializationComplete to proceed",
            )
            DraraTixLog.e(TAG, "DraraTix needs to be initialized before retrieving session token")
        } else if (myController != null) {
            token =
                try {
                    myController.biddingController.getSessionToken()
                } catch (e: Exception) {
                    DraraTixLog.e(TAG, "There was an error generating the session token")
                    null
                }
        }
        return token
    }

    override fun setAgeRestrictedUser(ageRestrictedUser: Boolean) {
        this.ageRestrictedUser = ageRestrictedUser
    }

    /**
     * See [DraraTixIf.setAudioAdListener]
     */
    override fun setAudioAdListener(listener: DraraTixAudioAdListener?) {
        audioAdListener = listener
    }

    /**
     * See [DraraTixIf.setConsentStatus]
     */
    // GDPR 동의 설정
    override fun setConsentStatus(consentStatus: ConsentStatus) {
        // Setting the same status twice logs the second call and evaluates JS only for the first;
        // a change made before any controller exists is only stored.
        val myController = controller
        if (this.consentStatus == consentStatus) {
            DraraTixLog.d(TAG, "Consent status is already set to $consentStatus")
        } else {
            DraraTixLog.d(TAG, "Setting consent status to $consentStatus")
            this.consentStatus = consentStatus
            // 사용자의 동의 상태를 코어 SDK로 전달
            if (myController != null) {
                val consentController = myController.module.consentController
                consentController.jsEngine.evaluate(
                    "HYPRConsentController.consentStatusChanged(${consentStatus.consent})",
                )
            }
        }
    }

    /**
     * See [DraraTixIf.setMediationProvider]
     */
    override fun setMediationProvider(mediator: String?, mediatorSdkVersion: String?, adapterVersion: String?) {
        // Each field is overwritten, including with null, so omitted values clear earlier ones.
        mediationProvider.mediator = mediator
        mediationProvider.mediatorSdkVersion = mediatorSdkVersion
        mediationProvider.adapterVersion = adapterVersion
    }

    /**
     * See [DraraTixIf.setUnityVersion]
     */
    override fun setUnityVersion(unityVersion: String?) {
        // Overwrites any earlier value, including with null.
        mediationProvider.unityVersion = unityVersion
    }

    /**
     * See [DraraTixIf.setUserExtras]
     */
    override fun setUserExtras(key: String, value: String?) {
        // A null value deletes the key, so a later lookup finds nothing rather than an empty
        // entry.
        if (value != null) userExtras[key] = value else userExtras.remove(key)
    }
}
