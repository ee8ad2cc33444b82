package app.scripts

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.draratix.android.sdk.core.DraraTixController
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.core.InitResult
import com.draratix.android.sdk.utility.DraraTixLog
import draratix.init.FetchJsWithTimeoutJob
import draratix.init.InitErrorResult
import draratix.init.InitNotSupportedResult
import draratix.init.InitSuccessResult
import draratix.init.JsUpgradeApplied
import draratix.init.UpdateJsResult

/** Seconds allowed for downloading a core script update that the ad service asks for. */
private const val JS_UPDATE_TIMEOUT = 10L

/**
 * Builds the controller and its module, loads the core script and runs its initialization; an
 * update of the script that the ad service asks for is applied and initialization run again.
 */
internal suspend fun initializeOnMain(delegate: DraraTixDelegate, context: Context, distributorId: String): InitResult? {
    val controller = delegate.factory.create(context.applicationContext, distributorId)
    delegate.controller = controller
    SdkSingleton.controller = controller
    controller.state = DraraTixState.INITIALIZING
    ProcessLifecycleOwner.get().lifecycle.addObserver(controller)
    DistributorIdSaver(controller, distributorId).save()

    val module = controller.module
    SdkVersionCheckJob(module.storageHelper).run()
    module.jsEngine.evaluate(LoadCoreJsCoroutine(module.storageHelper).load())
    // The consent given before this initialization reaches the new script.
    module.consentController.jsEngine.evaluate("HYPRConsentController.consentStatusChanged(${delegate.consentStatus.consent})")
    var result = module.initializationController.initialize(controller)
    if (result is UpdateJsResult) {
        val upgrade = FetchJsWithTimeoutJob(module.updateController, result.coreJsUrl, JS_UPDATE_TIMEOUT, controller)
            .invoke(controller)
        if (upgrade !is JsUpgradeApplied) {
            controller.state = DraraTixState.NOT_INITIALIZED
            return InitResult(false, "The core script could not be updated")
        }
        result = module.initializationController.initialize(controller)
    }
    return when (result) {
        is InitSuccessResult -> {
            module.placementController.initializePlacements(result.placementJson)
            controller.state = DraraTixState.INITIALIZATION_COMPLETE
            DraraTixLog.i("DraraTixController", "Initialization complete")
            InitResult(true)
        }
        is InitErrorResult -> {
            controller.state = DraraTixState.NOT_INITIALIZED
            InitResult(false, result.error)
        }
        InitNotSupportedResult -> {
            controller.state = DraraTixState.NOT_INITIALIZED
            InitResult(false, "DraraTix is not supported for this distributor (406)")
        }
        else -> {
            controller.state = DraraTixState.NOT_INITIALIZED
            null
        }
    }
}
