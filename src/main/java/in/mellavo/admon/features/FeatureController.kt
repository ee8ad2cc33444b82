/*
 * Creates a set of ad-related feature objects lazily and starts them in stages, then routes app
 * lifecycle events and ad callbacks to them. initHistoricClient (a suspend call) hands the
 * database and settings to the historic client, and the other init methods start a feature only
 * when that client reports itself initialized. Each of the three init methods sets a boolean flag
 * so that it runs only once. Callbacks and pause or resume events are ignored until initialize has
 * run. The personalisation controller's session data is saved as JSON under one settings key on
 * pause and read back inside initialize's background job.
 */
package `in`.mellavo.admon.features

import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.UnifiedTracking
import `in`.mellavo.admon.features.brightSdk.BrightSdkController
import `in`.mellavo.admon.features.doubleBanners.DoubleBanners
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.features.inAppDataSharing.Iads
import `in`.mellavo.admon.features.itAdsPersonalisation.ItAdsPersonalisationController
import `in`.mellavo.admon.features.screenTransitionAds.ScreenTransitionAds
import `in`.mellavo.admon.features.w2eLetterRevealV2.W2eLetterRevealV2
import `in`.mellavo.admon.features.w2eVariableReward.W2eVariableReward
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FeatureController {

    /**
     * Set only by initHistoricClient. loadData and the pause job dereference it with !!, so
     * initHistoricClient must run before either of them.
     */
    private var dataBaseHelper: DataBaseHelper? = null

    private var _historicClient: HistoricClient? = null
    /**
     * The client is created on the first read and the same instance is returned afterwards. Every
     * feature getter below follows this pattern.
     */
    val historicClient: HistoricClient
        get() {
            if (_historicClient == null) {
                _historicClient = HistoricClient()
            }
            return _historicClient!!
        }

    private var isVariantDependentFeaturesInitialized: Boolean = false

    private var _unifiedTracking: UnifiedTracking? = null
    val unifiedTracking: UnifiedTracking
        get() {
            if (_unifiedTracking == null) {
                _unifiedTracking = UnifiedTracking()
            }
            return _unifiedTracking!!
        }

    private var _iads: Iads? = null
    val iads: Iads
        get() {
            if (_iads == null) {
                _iads = Iads()
            }
            return _iads!!
        }

    private var _brightSdkController: BrightSdkController? = null
    val brightSdkController: BrightSdkController
        get() {
            if (_brightSdkController == null) {
                _brightSdkController = BrightSdkController()
            }
            return _brightSdkController!!
        }

    private var _itAdsPersonalisationController: ItAdsPersonalisationController? = null
    val itAdsPersonalisationController: ItAdsPersonalisationController
        @Synchronized get() {
            if (_itAdsPersonalisationController == null) {
                _itAdsPersonalisationController = ItAdsPersonalisationController()
            }
            return _itAdsPersonalisationController!!
        }


    private var _screenTransitionAds: ScreenTransitionAds? = null
    val screenTransitionAds: ScreenTransitionAds
        get() {
            if (_screenTransitionAds == null) {
                _screenTransitionAds = ScreenTransitionAds()
            }
            return _screenTransitionAds!!
        }

    private var _doubleBanners: DoubleBanners? = null
    val doubleBanners: DoubleBanners
        get() {
            if (_doubleBanners == null) {
                _doubleBanners = DoubleBanners()
            }
            return _doubleBanners!!
        }


    private var _w2eLetterRevealV2: W2eLetterRevealV2? = null
    val w2eLetterRevealV2: W2eLetterRevealV2
        get() {
            if (_w2eLetterRevealV2 == null) {
                _w2eLetterRevealV2 = W2eLetterRevealV2()
            }
            return _w2eLetterRevealV2!!
        }

    private var _w2eVariableReward: W2eVariableReward? = null
    val w2eVariableReward: W2eVariableReward
        get() {
            if (_w2eVariableReward == null) {
                _w2eVariableReward = W2eVariableReward()
            }
            return _w2eVariableReward!!
        }

    private var isBridgeDependentFeaturesInitialized: Boolean = false
    fun initBridgeDependentFeatures() {
        if (isBridgeDependentFeaturesInitialized) return

        // The flag is set before the job launches. A second call therefore returns at once even
        // while the first job is still running. It also returns when the historic client was not
        // ready and no feature was started.
        isBridgeDependentFeaturesInitialized = true
        CoroutineManager.launchDefault {
            if (historicClient.isInitialized) {
                w2eLetterRevealV2.initialize(historicClient)
                w2eVariableReward.initialize(historicClient)
                itAdsPersonalisationController.initialize()
            }
            DataBaseHelper.getInstance().isInitialized
        }
    }

    suspend fun initHistoricClient() {
        dataBaseHelper = DataBaseHelper.getInstance()

        // When the helper is not ready, the historic client stays uninitialized, and the features
        // gated on it are skipped by the later init calls.
        if (dataBaseHelper!!.isInitialized) {
            historicClient.initialize(
                dataBaseHelper!!.database,
                dataBaseHelper!!.primitiveSettings
            )
        }
    }

    fun initVariantDependentFeatures() {
        if (isVariantDependentFeaturesInitialized) return
        // Double banners are started only when the historic client is ready. The flag below is set
        // either way, so a later call does not retry.
        if (historicClient.isInitialized) {
            doubleBanners.initialize()

            // When the feature is disabled, its default ad units are removed right after
            // initialization.
            if (!doubleBanners.getIsFeatureEnabled()) {
                Logger.d("mediation log: max: multiple banners: double banners not enabled, removing ad units")
                doubleBanners.removeDefaultAdUnits()
            }
        }

        isVariantDependentFeaturesInitialized = true
    }

    private var isInitialized = false

    fun getIsInitialized(): Boolean = isInitialized

    fun initialize(decisionMaker: DecisionMakerInterFace) {
        if (isInitialized) return

        // This local comes from the singleton. loadData, however, reads the field, which only
        // initHistoricClient assigns.
        val dataBaseHelper = DataBaseHelper.getInstance()

        if (historicClient.isInitialized) {
            // The work runs in the background, so initialize returns and sets isInitialized before
            // the stored data is loaded. Inside the job, loadData runs first so that saved session
            // data reaches the personalisation controller before tracking and data sharing start.
            CoroutineManager.launchDefault {
                loadData()
                unifiedTracking.initialize(decisionMaker, historicClient)
                iads.initialize(historicClient, dataBaseHelper.primitiveSettings)
            }
        }

        // Screen transition ads are initialized whether or not the historic client is ready.
        screenTransitionAds.initialize(decisionMaker, dataBaseHelper.primitiveSettings)

        isInitialized = true
    }

    fun onAppPause() {
        if (!isInitialized) return

        // The synchronous saves finish first. The JSON snapshot of session data is then written
        // asynchronously.
        historicClient.onAppPause()
        iads.onAppPause()
        doubleBanners.onAppPause()
        screenTransitionAds.saveData()


        CoroutineManager.launchDefault {
            val settings = dataBaseHelper!!.primitiveSettings

            val data = linkedMapOf("itAdsPer" to itAdsPersonalisationController.getSessionData())
            // This produces one JSON object whose "itAdsPer" member holds the session data as a
            // primitive. That is the shape loadData expects.
            val jsonString = buildJsonObject {
                for ((key, value) in data) {
                    put(key, JsonPrimitive(value))
                }
            }.toString()

            // The mutex orders concurrent writes when pauses come in quick succession, so the
            // snapshots are stored one at a time.
            saveDataLock.withLock {
                settings.putString("ADMON_FEATURES_DATA_STORE", jsonString)
            }
        }
    }

    fun onAppResume() {
        // Only double banners respond to resume.
        if (!isInitialized) return

        doubleBanners.onAppResume()
    }



    ////////////////////////Data Saver Methods //////////////////////////////////////


    private val saveDataLock = Mutex()

    /**
     * When the key is absent, nothing is loaded. A stored string that is not valid JSON, or whose
     * top level is not an object, makes the parsing calls throw inside the background job.
     */
    private fun loadData() {
        val primitiveSettings = dataBaseHelper!!.primitiveSettings
        var serializedData =
            primitiveSettings.getStringOrNull("ADMON_FEATURES_DATA_STORE")

        serializedData?.let {
            val jsonObject = Json.parseToJsonElement(it).jsonObject

            val itAdsPer = jsonObject.get("itAdsPer")?.jsonPrimitive
            // The controller is called only when "itAdsPer" is a non-null primitive, and it
            // receives the primitive's text content. For example, a stored number 5 arrives as
            // "5".
            itAdsPer?.contentOrNull?.let { data ->
                itAdsPersonalisationController.loadData(jsonObject.get("itAdsPer")?.let { it1 ->
                    it1.jsonPrimitive.contentOrNull
                })
            }
        }
    }


    ////////////////////////Features Callbacks////////////////////////////////
    @Throws(InterruptedException::class)
    fun onAdLoaded(adUnitName: String) {
        if (!isInitialized) return

        // "BANNER".lowercase() is "banner", and contains is case-sensitive. So "main_banner" is
        // routed to double banners, but "MAIN_BANNER" is not.
        if (adUnitName.contains("BANNER".lowercase())) {
            doubleBanners.onAdLoaded(adUnitName)
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        if (!isInitialized) return

        if (adUnitName.contains("BANNER".lowercase())) {
            doubleBanners.onAdLoadFailed(adUnitName)
        }
    }

    fun onAdDisplayed(adType: Int, screen: String) {
        if (!isInitialized) return

        // Only ad types 1, 3 and 7 reach a feature. Any other value is ignored.
        when (adType) {
            1 -> {
                itAdsPersonalisationController.resetParameters()
            }

            3 -> {
                w2eVariableReward.sendUpdatedRewardToGameOnVideoStarted(screen)
            }

            7 -> {
                screenTransitionAds.onAdDisplayed()
            }
        }
    }

    fun onAdDisplayFailed(adType: Int) {
        if (!isInitialized) return

        // Only type 1 has a handler. Other failed types do nothing.
        when (adType) {
            1 -> {
                itAdsPersonalisationController.setItViewCallFromMainPuzzle(false)
            }
        }
    }
}
