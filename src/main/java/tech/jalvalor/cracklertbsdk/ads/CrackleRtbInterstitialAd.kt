/*
 * Loads and shows a full-screen interstitial ad, either by starting a bid through LoadAdCoroutine
 * or from ad markup passed in directly. Markup containing "<VAST" goes to VastParseJob, and
 * anything else goes through finishLoad, which wraps it in a FullScreenLauncher. For video,
 * handleBidResponse picks the media file, end card and icon and starts caching them in the
 * background. show then sends the ad either to ShowFullScreenVideo through launchPlayer on the
 * main thread or to the launcher, depending on isDirectShow. isLoaded, loadTimeSeconds and
 * expirySeconds together decide whether a load can be skipped and whether a show is allowed or
 * reported as expired.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import bidding.BidService
import errors.AdSessionState
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import loader.CacheAssetCoroutine
import app.rtb.loader.FullScreenLauncher
import app.rtb.loader.InterstitialStaticAdListener
import loader.LoadAdCoroutine
import app.rtb.loader.VastParseJob
import app.rtb.loader.InterstitialVideoAdListener
import app.video.omid.VastDefaults
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.vast.IconResource
import tech.jalvalor.cracklertbsdk.vast.MediaFile
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

/**
 * State is kept in public mutable fields, and the helpers that are handed this instance
 * (LoadAdCoroutine, VastParseJob, CacheAssetCoroutine and the ad listeners) work against it; the
 * secondary constructor only sets adUnitId.
 */
class CrackleRtbInterstitialAd @Keep constructor() {

    var adMarkup: String = ""
    var adUnitId: String = ""

    var bidResponse: BidResponse? = null
    var vastData: VastAd? = null
    var activityRef: WeakReference<Activity>? = null
    var adListener: CrackleRtbInterstitialAdListener? = null
    var appContext: Context? = null
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Paired with loadTimeSeconds, in epoch seconds, and expirySeconds: an ad loaded at 1000 with
     * the default 3600 can still be shown at 4599 but counts as expired at 4600.
     */
    val isLoaded = AtomicBoolean(false)
    var loadTimeSeconds = 0L

    val isPending = AtomicBoolean(false)
    val isRendering = AtomicBoolean(false)

    /**
     * Keeps the 3600-second default unless the bid response has a non-null expiryTime when loading
     * finishes.
     */
    var expirySeconds: Int = 3600

    var adRenderer: FullScreenLauncher? = null
    var selectedVideo: VastMediaFile? = null
    var endCardList: MutableList<MediaFile>? = null
    var iconList: MutableList<IconResource>? = null
    var logTag = ""
    var logFilePath = ""
    @Keep
    constructor(adUnitId: String) : this() {
        this.adUnitId = adUnitId
    }

    @Keep
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {
            // A fresh cached ad reports success again without a new request; without a bid
            // response the price falls back to 0.0 and the currency to "USD".
            if (isLoaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                adListener?.onAdLoadSucceeded(
                    adData = AdDataFullScreen(
                        bidResponse?.price ?: (0.0),
                        bidResponse?.cur ?: "USD"
                    )
                )

                return
            }

            // The SDK check comes before the ad unit check, and each failure is reported through
            // the listener before any work starts.
            if (!CrackleRtbSdk.isInitialized.get()) {
                adListener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }

            if (adUnitId.isEmpty()) {
                adListener?.onAdLoadFailed(AdSessionState.invalidAdUnit)
                return
            }

            appContext = context

            // Runs on the process-wide lifecycle scope on the IO dispatcher, so the request is not
            // cancelled when a calling activity goes away; only the context, this instance and
            // floorPrice are handed on.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                LoadAdCoroutine(context, this@CrackleRtbInterstitialAd,floorPrice).load()
            }

        } catch (e: Throwable) {
            adListener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    @Keep
    fun load(context: Context, adm: String) {
        try {
            // On this markup path a cached ad reports a fixed price of 1.0 USD instead of reading
            // the bid response.
            if (isLoaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                adListener?.onAdLoadSucceeded(AdDataFullScreen(1.0, "USD"))
                return
            }
            appContext = context
            adMarkup = adm
            // A case-sensitive substring test decides between video parsing and static rendering.
            if (adMarkup.contains("<VAST")) {
                // Uses a new scope not tied to any lifecycle, and the parse job receives that
                // scope.
                CoroutineScope(Dispatchers.IO).launch {
                    VastParseJob(this@CrackleRtbInterstitialAd).execute(this)
                }
            } else {
                // Cleared before finishLoad so that a later show takes the FullScreenLauncher path
                // instead of the video player.
                isDirectShow.set(false)
                finishLoad()
            }
        } catch (e: Throwable) {
            adListener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

     /**
      * A null appContext makes the !! throw, which is caught and reported as code 1001 with the
      * exception message; the currency falls back to "" here rather than "USD".
      */
     fun finishLoad() {
        try {
            adRenderer = FullScreenLauncher(appContext!!, adMarkup)
            isLoaded.set(true)
            loadTimeSeconds = System.currentTimeMillis() / 1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            adListener?.onAdLoadSucceeded(
                adData = AdDataFullScreen(
                    bidResponse?.price ?: 0.0,
                    bidResponse?.cur ?: ""
                )
            )
        } catch (e: Throwable) {

            adListener?.onAdLoadFailed(
                AdError(1001, e.message.toString())
            )
            BidService.logError(
                logTag,
                "Sdk Ver: 2.2.18  Time is : ${System.currentTimeMillis()}\n" +
                        "Adm is \n " + adMarkup + "\n" + "Error Is: " + e.message, logFilePath
            )
        }
    }


    /**
     * Success is reported after the media is selected; caching goes on in the background. Later
     * exceptions are swallowed, so the listener never hears of them.
     */
    fun handleBidResponse(){
        try {
            isLoaded.set(true)
            loadTimeSeconds = System.currentTimeMillis() / 1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds

            // A null VAST, creative or file list leaves selectedVideo null. For example, files
            // whose types sit at positions 2 and 0 of VastDefaults.videoTypes, plus one unlisted
            // type, come out in the order 0, 2, then the unlisted one.
            val vastMediaFiles = vastData?.creative?.mediaFiles
            // position of each type in the preferred order list
            var typeOrder = VastDefaults.videoTypes.withIndex().associate { it.value to it.index }
            // Files are sorted by their position in VastDefaults.videoTypes. Unlisted types sort last
            // through Int.MAX_VALUE, and equal types are ordered by url, so the pick is
            // deterministic.
            selectedVideo = vastMediaFiles
                ?.sortedWith(
                    compareBy(
                        { typeOrder[it.type] ?: Int.MAX_VALUE },
                        { it.url }
                    )
                )?.firstOrNull()

            // A null selection also passes this test, because null is not equal to "", so
            // cacheAsset is then called with an empty url.
            if (selectedVideo?.url != "") {
                cacheAsset(selectedVideo?.url ?: "","video")
            }
            // The map is rebuilt from VastDefaults.typeOrder for images. With no url tiebreak,
            // sortedWith is stable, so end cards or icons of equal type keep their VAST order.
            typeOrder = VastDefaults.typeOrder.withIndex().associate { it.value to it.index }
            endCardList = vastData?.endCards
                ?.sortedWith(
                    compareBy { typeOrder[it.mimeType] ?: Int.MAX_VALUE }
                )
                ?.toMutableList()

            iconList = vastData?.icons
                ?.sortedWith(
                    compareBy { typeOrder[it.mimeType] ?: Int.MAX_VALUE }
                )
                ?.toMutableList()

            // Only the first end card after sorting is considered, and it is cached only if its
            // mime type is listed and its url is non-empty.
            if (endCardList?.getOrNull(0)?.mimeType in VastDefaults.typeOrder) {

                val validUrl = endCardList?.getOrNull(0)?.staticResourceUrl

                if (!validUrl.isNullOrEmpty()) {
                    endCardUrl = validUrl
                    cacheAsset(endCardUrl,"endCard")
                }
            }


            // The icon url is stored even when it is empty but cached only when it is non-empty;
            // icons get no mime-type check.
            val validIconUrl = iconList?.getOrNull(0)?.staticResourceUrl
            if (validIconUrl != null) {
                iconUrl = validIconUrl
                if (validIconUrl != "") {
                    cacheAsset(iconUrl,"icon")
                }
            }

            // Success is reported once the video, end card and icon are chosen, so a show right
            // away plays them.
            adListener?.onAdLoadSucceeded(
                adData = AdDataFullScreen(
                    bidResponse?.price ?: 0.0,
                    bidResponse?.cur ?: ""
                )
            )
        } catch (e: Throwable) {

        }

    }

    @Keep
    fun show(activity: Activity) {
        // isDirectShow starts true and stays true on the VAST path, so only non-VAST markup
        // reaches the launcher branch.
        if (isDirectShow.get()) {
            showLoadedAd(activity)
        } else {
            try {
                if (isLoaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                    activityRef = WeakReference(activity)
                    // The listener is attached before showFullScreen so that display callbacks
                    // already reach this ad.
                    adRenderer?.listener = InterstitialStaticAdListener(this)
                    adRenderer?.showFullScreen(activity)
                } else {
                    // Clearing the load state makes isReady false and makes the next load request
                    // a new ad instead of taking the cached-ad shortcut.
                    isLoaded.set(false)
                    loadTimeSeconds = 0
                    adListener?.onAdFailedToDisplay("Ad Expired Error")
                    BidService.logError(
                        logTag,
                        "Sdk Ver: 2.2.18" +
                                " Ad Expired Error " + "Time is : ${System.currentTimeMillis()}", logFilePath
                    )
                }
            } catch (e: Throwable) {

            }
        }
    }

    fun showLoadedAd(activity: Activity) {
        try {
            if (isLoaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                activityRef = WeakReference(activity)
                // launchPlayer is posted to the main looper, so show may be called from any
                // thread; the lambda holds the activity strongly until it runs.
                mainHandler.post {
                    launchPlayer(activity, this)
                }
            } else {
                isLoaded.set(false)
                loadTimeSeconds = 0
                adListener?.onAdFailedToDisplay("Ad Expired Error")

                BidService.logError(
                    logTag,
                    "Sdk Ver: 2.2.18" +
                            " Ad Expired Error " + "Time is : ${System.currentTimeMillis()}", logFilePath
                )
            }

        } catch (e: Throwable) {

            adListener?.onAdFailedToDisplay(e.message ?: "")

            BidService.logError(
                logTag,
                "Sdk Ver: 2.2.18" +
                        "  Time is : ${System.currentTimeMillis()}\n" +
                        "Adm is \n " + adMarkup + "\n" + "Error Is: " + e.message, logFilePath
            )

        }

    }

    @Keep
    fun isReady() = isLoaded.get()

    @Keep
    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {
            adListener = listener
        } catch (e: Throwable) {

        }
    }

    var iconUrl: String = ""
    var endCardUrl: String = ""
    var localVideoPath: String = ""
    var localIconPath: String = ""
    var localEndCardPath: String = ""
    /**
     * While this is false, cacheAsset returns without downloading anything.
     */
    val isCachingEnabled = AtomicBoolean(true)
    val isDirectShow = AtomicBoolean(true)
    /**
     * Built once, when the ad object is created, from the Build fields.
     */
    val deviceInfo = """ Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: ${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: ${Build.VERSION.RELEASE} """.trimIndent()


        fun cacheAsset(url: String, assetType: String) {
            // On API 29 (Q) and lower nothing is downloaded here, so the local path fields keep
            // whatever they already hold.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return
            }
            if (!isCachingEnabled.get()) return
            CoroutineScope(Dispatchers.IO).launch {
                CacheAssetCoroutine(url, assetType, this@CrackleRtbInterstitialAd).download()
            }
        }

        /**
         * The checks run in order, so the first match wins: "a.mp4?p.png" yields "mp4". A url with
         * no known extension falls back by asset type, giving "mp4" for video, "png" for icon or
         * endCard, and "dat" otherwise.
         */
        fun resolveFileExtension(url: String, assetType: String): String {
            return when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
                assetType == "video" -> "mp4"
                assetType == "icon" || assetType == "endCard" -> "png"
                else -> "dat"
            }
        }

        fun deleteCachedFile(assetType: String) {
            try {
                val filePath: String

                when (assetType) {
                    "video"-> filePath= localVideoPath
                    "icon" -> filePath= localIconPath
                    "endCard" -> filePath= localEndCardPath
                    else -> return
                }
                 if (filePath.startsWith("file://")) {
                    val filePath = filePath.removePrefix("file://")
                    val file = File(filePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                when (assetType) {
                    "video" ->localVideoPath = ""
                    "icon" -> localIconPath = ""
                    "endCard" -> localEndCardPath = ""
                }
            } catch (e: Throwable) {

            }
        }


    /**
     * Copies the chosen assets into Intent extras and replaces every null with "" or an empty
     * list, so ShowFullScreenVideo gets a value for every key. The orientation is read from the
     * activity's current configuration.
     */
    fun launchPlayer(activity: Activity, adRef: CrackleRtbInterstitialAd) {
        val intent = Intent(
            activity,
            ShowFullScreenVideo::class.java
        ).apply {
            putExtra(
                "ORIENTATION",
                activity.baseContext.resources.configuration.orientation
            )

        }
        // A missing selection becomes an empty string here.
        val videoUrl = adRef.selectedVideo?.url ?: ""
        val videoType = adRef.selectedVideo?.type ?: ""
        // The skip offset in seconds (30 without a creative), sent as "offsetTime" as the rewarded
        // ad does.
        val duration = adRef.vastData?.creative?.offsetTime ?: 30
        val clickUrl = adRef.vastData?.clickUrl ?: ""
        val iconStaticResourceUrl = adRef.iconList?.getOrNull(0)?.staticResourceUrl ?: ""
        val iconMimeType = adRef.iconList?.getOrNull(0)?.mimeType ?: ""
        val iconClickUrl = adRef.iconList?.getOrNull(0)?.clickUrl ?: ""
        val endCardMimeType = adRef.endCardList?.getOrNull(0)?.mimeType ?: ""
        val endCardStaticResourceUrl = adRef.endCardList?.getOrNull(0)?.staticResourceUrl ?: ""
        val endCardIframeResource = adRef.endCardList?.getOrNull(0)?.iframeResource ?: ""
        val endCardHtmlResource = adRef.endCardList?.getOrNull(0)?.htmlResource ?: ""
        val endCardClickUrl = adRef.endCardList?.getOrNull(0)?.clickUrl ?: ""
        // Each trackingUrls entry adds one element to each of these three lists, so they line up
        // by index.
        val vendorList = adRef.vastData?.trackingUrls?.map { it.vendorUrls } ?: emptyList()
        val jsResourceList =
            adRef.vastData?.trackingUrls?.map { it.jsResourceUrls } ?: emptyList()
        val paramsList =
            adRef.vastData?.trackingUrls?.map { it.paramsUrls } ?: emptyList()
        // trackingEvents is looked up by event name, and a missing "resume" or "pause" entry
        // becomes an empty list below.
        val resumeUrls =
            adRef.vastData?.creative?.trackingEvents?.get("resume")
        val pauseUrls = adRef.vastData?.creative?.trackingEvents?.get("pause")

        intent.putExtra("videoUrl", videoUrl)
        intent.putExtra("videoType", videoType)
        intent.putExtra("offsetTime", duration)
        intent.putExtra("clickUrl", clickUrl)
        intent.putExtra("iconStaticResourceUrl", iconStaticResourceUrl)
        intent.putExtra("iconMimeType", iconMimeType)
        intent.putExtra("iconClickUrl", iconClickUrl)
        intent.putExtra("endCardMimeType", endCardMimeType)
        intent.putExtra("endCardStaticResourceUrl", endCardStaticResourceUrl)
        intent.putExtra("endCardIframeResource", endCardIframeResource)
        intent.putExtra("endCardHtmlResource", endCardHtmlResource)
        intent.putExtra("endCardClickUrl", endCardClickUrl)
        intent.putStringArrayListExtra(
            "vendorList",
            ArrayList(vendorList)
        )
        intent.putStringArrayListExtra(
            "jsResourceList",
            ArrayList(jsResourceList)
        )
        intent.putStringArrayListExtra(
            "paramsList",
            ArrayList(paramsList)
        )
        intent.putStringArrayListExtra(
            "resumeUrls",
            ArrayList(resumeUrls ?: emptyList())
        )
        intent.putStringArrayListExtra(
            "pauseUrls",
            ArrayList(pauseUrls ?: emptyList())
        )
        // These paths are read from this instance rather than adRef; showLoadedAd passes this, so
        // both are the same object there.
        intent.putExtra("localVideoUrl",localVideoPath)
        intent.putExtra("localIconUrl",localIconPath)
        intent.putExtra("localEndCardUrl",localEndCardPath)

        // The player's listener is shared by all ads and set just before the activity starts, so a
        // later launch replaces it and the player reports to the ad launched last.
        ShowFullScreenVideo.adListener = InterstitialVideoAdListener(adRef)

        activity.startActivity(intent)
    }
    }
