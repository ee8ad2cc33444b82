/*
 * Declares the services that the SDK's parts reach through one shared module object, and factories
 * for presentation objects. ControllerFactory builds a new module for each initialization from a
 * context and distributor id. initializeOnMain then reads storageHelper, jsEngine,
 * consentController, initializationController, updateController and placementController from it,
 * in that order, to load and start the core script.
 */
package app.scripts

import android.content.Context
import app.activity.jobs.FullScreenSharedConnector
import app.ad.Ad
import app.audio.AudioManager
import app.consent.ConsentController
import app.core.ClientErrorController
import app.core.EventController
import app.core.ParameterController
import app.jsengine.JsEngine
import app.measurement.MeasurementCoroutineScope
import app.network.HttpClient
import app.placement.PlacementController
import app.preferences.PreferenceController
import app.presentation.actions.AdSession
import app.presentation.actions.PresentationScope
import app.presentation.actions.RequiredInfoController
import app.presentation.activityresult.ActivityResultListener
import app.presentation.ui.UiComponents
import app.presenter.PresenterFactory
import app.viewmodel.ViewModelRemoveCommand
import app.webview.WebViewFactory
import com.draratix.android.sdk.powersavemode.PowerSaveModeListener
import draratix.init.InitializationController
import draratix.init.UpdateController
import imagecache.ImageCacheManager
import imagecache.StorePictureManager
import kotlinx.coroutines.CoroutineScope

/**
 * The SDK's dependency graph (see [DraraTixAppModule]).
 */
interface ApplicationModule {
    val context: Context
    val distributorId: String
    val scope: CoroutineScope
    val networkController: HttpClient
    val jsEngine: JsEngine
    val clientErrorController: ClientErrorController
    val powerSaveModeListener: PowerSaveModeListener
    val initializationController: InitializationController
    val preferenceController: PreferenceController
    val consentController: ConsentController
    /**
     * Locates the core script; initializeOnMain hands it to the version check and the script
     * loader before anything is evaluated in jsEngine.
     */
    val storageHelper: JsAssetLoader
    val eventController: EventController
    val placementController: PlacementController
    val parameterController: ParameterController
    val audioManager: AudioManager
    val imageCacheManager: ImageCacheManager
    val updateController: UpdateController
    val storePictureManager: StorePictureManager
    val webViewFactory: WebViewFactory
    val appLifecycleController: AppLifecycleObserver
    /**
     * The only mutable property here, and nullable, so it can be set or cleared after the module
     * is built.
     */
    var presenter: MeasurementCoroutineScope?
    val presenterFactory: PresenterFactory

    /**
     * Takes the same five values that AdSessionParams holds, in the same order.
     */
    fun createAdSession(
        applicationModule: ApplicationModule,
        ad: Ad,
        activityResultListener: ActivityResultListener,
        eventPublisher: ViewModelRemoveCommand,
        fullScreenSharedConnector: FullScreenSharedConnector
    ): AdSession

    fun createOverlayPresenter(activityResultListener: ActivityResultListener, uiComponents: UiComponents): PresentationScope

    /**
     * Entries of requiredInformation may be null.
     */
    fun createPlacementPresenter(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCacheManager,
        uiComponents: UiComponents,
        requiredInformation: List<String?>
    ): RequiredInfoController
}
