/*
 * Builds the shared object graph for one application context and distributor id. A single JsEngine
 * is created first and handed to many of the controllers, and one main-thread coroutine scope is
 * handed to every component here that takes a scope. All properties are built eagerly, in
 * declaration order, when the module is constructed, so each initializer may only use properties
 * declared above it. Other code reaches the controllers through the ApplicationModule properties.
 * The three create functions return a fresh session or presenter on each call rather than a cached
 * one.
 */
package app.scripts

import android.content.Context
import android.os.PowerManager
import app.activity.jobs.FullScreenSharedConnector
import app.ad.Ad
import app.presentation.ui.UiComponents
import app.audio.AudioEventPublisher
import app.audio.AudioManager
import app.audio.AudioManagerShared
import app.bidding.BiddingController
import app.consent.ConsentController
import app.core.ClientErrorController
import app.core.EventController
import app.core.ParameterController
import app.core.ParameterControllerImpl
import app.jsengine.JsEngine
import app.measurement.MeasurementCoroutineScope
import app.network.HttpClient
import app.network.JsNetworkController
import app.placement.PlacementController
import app.placement.PlacementControllerImpl
import app.preferences.LocalStorageController
import app.preferences.PreferenceController
import app.preload.PreloadController
import app.presentation.actions.AdSession
import app.presentation.actions.PresentationScope
import app.presentation.actions.RequiredInfoController
import app.presentation.activityresult.ActivityResultListener
import app.presenter.PresenterFactory
import app.viewmodel.ViewModelRemoveCommand
import app.presenter.ViewPresenterFactory
import app.webview.WebViewFactory
import com.draratix.android.sdk.powersavemode.DefaultPowerSaveModeListener
import com.draratix.android.sdk.powersavemode.PowerSaveModeListener
import draratix.init.InitializationController
import draratix.init.UpdateController
import imagecache.ConnectionInfo
import imagecache.ConsoleLog
import imagecache.ImageCacheManager
import imagecache.NativeTimerBridge
import imagecache.StorePictureManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.plus

class DraraTixAppModule(context: Context, distributorId: String) : ApplicationModule {

    override val context: Context = context
    override val distributorId: String = distributorId
    /**
     * MainScope runs on the main dispatcher with a supervisor job, so one failing child does not
     * cancel its siblings; the coroutine name only labels coroutines for debugging. All components
     * below that take a scope receive this same instance.
     */
    override val scope: CoroutineScope = MainScope() + CoroutineName("DraraTixController")

    override val networkController: HttpClient = HttpClient(context)
    /**
     * Declared before all of its consumers; moving it below any of them would break the
     * declaration-order initialisation these properties rely on.
     */
    override val jsEngine: JsEngine = JsEngine()
    /**
     * This one reporter is passed on to the initialisation, event and update controllers, so they
     * share it.
     */
    override val clientErrorController = ClientErrorController(jsEngine)
    /**
     * Declared ahead of parameterController, which receives it; it is also given the module scope.
     */
    override val powerSaveModeListener: PowerSaveModeListener = DefaultPowerSaveModeListener(
        context = context,
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager,
        scope = scope
    )
    override val initializationController =
        InitializationController(jsEngine, clientErrorController, context, scope)
    override val preferenceController = PreferenceController(context, jsEngine, scope)
    override val consentController: ConsentController = ConsentController(jsEngine = jsEngine, coroutineScope = scope)
    /**
     * The same JsAssetLoader type is what the core-JS read and write helpers take;
     * updateController receives this instance.
     */
    override val storageHelper: JsAssetLoader = JsAssetLoader(context)
    private val localStorageController: LocalStorageController = LocalStorageController(context, jsEngine)
    override val eventController = EventController(jsEngine, clientErrorController, networkController)
    override val placementController: PlacementController = PlacementControllerImpl(jsEngine)
    private val connectionInfo = ConnectionInfo(context)
    /**
     * Depends on both powerSaveModeListener and connectionInfo, so it must stay below those two
     * declarations.
     */
    override val parameterController: ParameterController = ParameterControllerImpl(
        context = context,
        jsEngine = jsEngine,
        powerSaveModeListener = powerSaveModeListener,
        connectionInfo = connectionInfo
    )
    /**
     * Created separately so that AudioManager can receive it together with the engine.
     */
    private val audioManagerShared: AudioManagerShared = AudioManagerShared(jsEngine)
    override val audioManager: AudioManager = AudioManager(context, scope, audioManagerShared, jsEngine)
    override val imageCacheManager: ImageCacheManager = ImageCacheManager(context, networkController)
    /**
     * Takes imageCacheManager, so it must follow that declaration; webViewFactory in turn depends
     * on this controller.
     */
    private val preloadController = PreloadController(jsEngine, imageCacheManager, context, scope)
    override val updateController = UpdateController(networkController, storageHelper, clientErrorController)
    override val storePictureManager = StorePictureManager(context, networkController)

    private val consoleLog = ConsoleLog(jsEngine)
    private val nativeTimerBridge = NativeTimerBridge(jsEngine, scope)
    private val jsNetworkController = JsNetworkController(networkController, jsEngine, scope)
    val biddingController = BiddingController(jsEngine)
    private val viewPresenterFactory = ViewPresenterFactory(jsEngine, scope)

    /**
     * Receives preloadController, so it has to remain after that property.
     */
    override val webViewFactory: WebViewFactory =
        WebViewFactory(context, preloadController)

    private val audioEventPublisher = AudioEventPublisher(jsEngine, scope)
    /**
     * Exposed only through the AppLifecycleObserver interface; the JS-backed implementation
     * forwards each callback into the engine.
     */
    override val appLifecycleController: AppLifecycleObserver = JsAppLifecycleController(jsEngine)
    /**
     * Starts null and is never assigned in this class, so any reader has to handle null until
     * something outside sets it.
     */
    override var presenter: MeasurementCoroutineScope? = null
    /**
     * The same object as the private viewPresenterFactory, exposed under the PresenterFactory
     * type.
     */
    override val presenterFactory: PresenterFactory = viewPresenterFactory

    /**
     * Builds a new AdSession on every call. The module comes from the argument rather than from
     * this instance, and all five arguments are bundled into one AdSessionParams.
     */
    override fun createAdSession(
        applicationModule: ApplicationModule,
        ad: Ad,
        activityResultListener: ActivityResultListener,
        eventPublisher: ViewModelRemoveCommand,
        fullScreenSharedConnector: FullScreenSharedConnector
    ) = AdSession(
        AdSessionParams(
            applicationModule = applicationModule,
            ad = ad,
            activityResultListener = activityResultListener,
            eventPublisher = eventPublisher,
            fullScreenSharedConnector = fullScreenSharedConnector
        )
    )

    /**
     * Each call returns a new PresentationScope tied to the module's shared coroutine scope.
     */
    override fun createOverlayPresenter(
        activityResultListener: ActivityResultListener,
        uiComponents: UiComponents
    ) = PresentationScope(
        activityResultListener = activityResultListener,
        uiComponents = uiComponents,
        scope = scope
    )

    /**
     * Returns a new RequiredInfoController on each call. The imageCacheManager parameter shadows
     * the module's own property, so the instance the caller passes is used, not necessarily this
     * module's. The entries in requiredInformation may be null.
     */
    override fun createPlacementPresenter(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCacheManager,
        uiComponents: UiComponents,
        requiredInformation: List<String?>
    ) = RequiredInfoController(
        activityResultListener = activityResultListener,
        imageCacheManager = imageCacheManager,
        uiComponents = uiComponents,
        requiredInformation = requiredInformation,
        scope = scope
    )
}
