/*
 * Loads and shows one full-screen rewarded ad, either by requesting a bid or from markup the
 * caller supplies, and reports results to a CrackleRtbRewardedAdListener. The bid path hands this
 * object to BidLoader on an IO coroutine. The markup path hands it to VastLoader when the text
 * contains "<VAST" and otherwise calls finishLoad directly. processLoadedBid and finishLoad both
 * mark the ad ready and stamp loadedAtSeconds and expiryTimeSeconds, which load, show and
 * showOnMainThread test before reusing or displaying the ad. show uses isNonVast to choose between
 * starting ShowFullScreenVideo through an Intent built from the ranked VAST assets and handing the
 * markup to FullScreenLauncher.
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
import app.video.omid.VastDefaults
import app.rtb.loader.AssetDownloader
import app.rtb.loader.BidLoader
import app.rtb.loader.FullScreenLauncher
import loader.FullScreenLauncherListener
import app.rtb.loader.IndexOrderComparator
import app.rtb.loader.RewardedVideoListener
import app.rtb.loader.TrackerIndexComparator
import app.rtb.loader.VastFieldSelector
import loader.VastLoader
import bidding.BidService
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.IconResource
import tech.jalvalor.cracklertbsdk.vast.MediaFile
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile
import errors.AdSessionState

/**
 * The adUnitId parameter is copied into the property by the init block; the default empty string
 * makes the bid-based load fail with invalidAdUnitError.
 */
class CrackleRtbRewardedAd @Keep constructor(adUnitId: String = "") {
    /**
     * Set by both load overloads before any loader runs; finishLoad dereferences it with !!, so it
     * must be called after a load.
     */
    var context: Context? = null
    /**
     * Built in this class only by finishLoad from adMarkup, and used by show when isNonVast is
     * false.
     */
    var videoPlayer: FullScreenLauncher? = null
    internal var adUnitId: String = ""
    /**
     * Bound to the main looper so showOnMainThread can start the activity on the UI thread
     * whatever thread calls show.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Epoch seconds of the last successful load; with expiryTimeSeconds it decides freshness.
     * Example: loaded at 1000 with expiry 3600, a call at 4599 is fresh (3599 < 3600) and a call
     * at 4600 is expired.
     */
    var loadedAtSeconds: Long = 0L
    val ready: AtomicBoolean = AtomicBoolean(false)
    /**
     * Default lifetime in seconds, replaced by the bid's expiryTime when a stored bid supplies
     * one.
     */
    var expiryTimeSeconds: Int = 3600
    internal var listener: CrackleRtbRewardedAdListener? = null
    val isLoading = AtomicBoolean(false)
    val isDestroyed = AtomicBoolean(false)
    /**
     * Source of price, cur and expiryTime for success callbacks; when null, price reports as 0.0.
     */
    var bidResponse: BidResponse? = null
    /**
     * logKey and logTag are passed to BidService.logError with each logged failure.
     */
    var logKey: String = ""
    var adMarkup: String = ""
    var localIconPath: String = ""
    var localVideoPath: String = ""
    /**
     * Held weakly so this ad does not keep a finished activity from being collected.
     */
    var activityRef: WeakReference<Activity>? = null
    var logTag: String = ""
    // Set to false when the markup is not VAST
    val isNonVast = AtomicBoolean(true)
    var localEndCardPath: String = ""
    /**
     * Checked by downloadAsset; clearing it stops new icon, end card and video downloads.
     */
    val isDownloadEnabled = AtomicBoolean(true)
    /**
     * Filled by processLoadedBid from the top-ranked icon and end card.
     */
    var iconUrl: String = ""
    var endCardUrl: String = ""
    /**
     * vastAd supplies media files, icons, end cards, verifications and tracking events;
     * selectedMedia, icons and endCards hold the ranked results processLoadedBid derives from it.
     */
    var vastAd: VastAd? = null
    var selectedMedia: VastMediaFile? = null
    var icons: List<IconResource>? = null
    var endCards: List<MediaFile>? = null

    /**
     * Built once per instance from Build fields; trimIndent removes the common leading whitespace.
     */
    val deviceInfo = """
         Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: ${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: ${Build.VERSION.RELEASE} 
        """.trimIndent()
    val isShown: AtomicBoolean = AtomicBoolean(false)

    /**
     * Returns before the bid request completes; its own callbacks cover only the cached,
     * uninitialized, empty-unit and exception cases.
     */
    @Keep
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {
            // A fresh cached ad short-circuits with a success callback before SDK initialization
            // or the ad unit is checked, reporting the stored bid's price, or 0.0 and "USD" when
            // no bid is stored.
            if (ready.get() && (System.currentTimeMillis() / 1000 - loadedAtSeconds) < expiryTimeSeconds) {
                listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        bidResponse?.price ?: 0.0,
                        bidResponse?.cur ?: "USD"
                    )
                )
                return
            }

            // Ensure SDK is initialized
            if (!CrackleRtbSdk.isInitialized.get()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }
            if (adUnitId.isEmpty()) {
                listener?.onAdLoadFailed(AdSessionState.invalidAdUnitError)
                return
            }

            this.context = context

            val bidLoader = BidLoader(context, this, floorPrice)
            // Launched in the process lifecycle scope on the IO dispatcher, so the request is not
            // tied to the calling activity and network work stays off the main thread.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) { bidLoader.load() }
        } catch (e: Throwable) {
            // Exceptions thrown while validating or launching are reported as error 900;
            // exceptions inside the coroutine are not caught here.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    /**
     * Loads from markup the caller already holds. A fresh cached ad reports price 1.0 in USD, not
     * the bid price. Unlike the bid path, it checks neither SDK initialization nor adUnitId.
     */
    @Keep
    fun load(context: Context, adm: String) {
        try {
            if (ready.get() && (System.currentTimeMillis() / 1000 - loadedAtSeconds) < expiryTimeSeconds) {
                listener?.onAdLoadSucceeded(AdDataFullScreen(1.0, "USD"))
                return
            }
            this.context = context
            adMarkup = adm

            // Plain substring test: any markup containing "<VAST" goes to VastLoader on an IO
            // coroutine, and everything else is treated as non-VAST.
            if (adm.contains("<VAST")) {
                CoroutineScope(Dispatchers.IO).launch { VastLoader(this@CrackleRtbRewardedAd).load() }
            } else {
                // Clearing isNonVast routes later show calls to the FullScreenLauncher branch.
                isNonVast.set(false)
                finishLoad()
            }
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    /**
     * Ready and the timestamp are set only after FullScreenLauncher is built. A constructor
     * failure therefore leaves the ad not ready, reports error 1001 with the exception message,
     * and logs the markup.
     */
    fun finishLoad() {
        try {
            videoPlayer = FullScreenLauncher(context!!, adMarkup)

            ready.set(true)
            loadedAtSeconds = System.currentTimeMillis() / 1000
            // Keeps the previous lifetime when no bid is stored or the bid carries no expiryTime.
            expiryTimeSeconds = bidResponse?.expiryTime ?: expiryTimeSeconds

            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    bidResponse?.price ?: 0.0,
                    bidResponse?.cur ?: ""
                )
            )
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(1001, e.message.toString()))
            BidService
                .logError(
                    logTag,
                    "Sdk Ver: 2.2.18  Time is : ${System.currentTimeMillis()}\n${"Adm is \n ${adMarkup}"}\nError Is: ${e.message}",
                    logKey
                )
        }
    }

    /**
     * Skips downloads on API level 29 and below and when isDownloadEnabled is cleared; otherwise
     * AssetDownloader runs in a fresh IO coroutine scope and this call returns at once.
     */
    fun downloadAsset(url: String, adType: String) {
        if (android.os.Build.VERSION.SDK_INT <= 29) return
        if (!isDownloadEnabled.get()) return
        CoroutineScope(Dispatchers.IO).launch { AssetDownloader(url, adType, this@CrackleRtbRewardedAd).download() }
    }

    /**
     * Maps adType to its cached path; unknown types map to "", so nothing is deleted or cleared.
     */
    fun deleteCachedAsset(adType: String) {
        try {
            val localPath = when (adType) {
                "icon" -> localIconPath
                "endCard" -> localEndCardPath
                "video" -> localVideoPath

                else -> ""
            }

            // Only file URIs are removed; the prefix is stripped to get a filesystem path.
            if (localPath.startsWith("file://")) {
                val file = File(localPath.removePrefix("file://"))

                if (file.exists()) {
                    file.delete()
                }
            }

            // The path field is cleared even when the file was missing or the path was not a file
            // URI; an exception anywhere skips the clearing silently.
            when (adType) {
                "icon" -> localIconPath = ""
                "endCard" -> localEndCardPath = ""
                "video" -> localVideoPath = ""
            }

        } catch (e: Throwable) {
        }
    }

    /**
     * Used by show while isNonVast is true. On a fresh ad it posts startVideoActivity to the main
     * handler, and the posted block holds the activity directly rather than through activityRef.
     */
    fun showOnMainThread(activity: Activity) {
        try {
            if (ready.get() && (System.currentTimeMillis() / 1000 - loadedAtSeconds) < expiryTimeSeconds) {
                activityRef = WeakReference(activity)

                mainHandler.post {
                    startVideoActivity(activity, this)
                }

            } else {
                // Expiry resets ready and loadedAtSeconds, so isReady returns false and the next
                // load does not short-circuit on this ad.
                ready.set(false)
                loadedAtSeconds = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                BidService.logError(logTag, "Sdk Ver: 2.2.18 Ad Expired Error Time is : ${System.currentTimeMillis()}", logKey)
            }
        } catch (e: Throwable) {
            // An exception here sends its message to onAdFailedToDisplay and logs it together with
            // the markup.
            listener?.onAdFailedToDisplay(e.message.toString())
            BidService
                .logError(
                    logTag,
                    "Sdk Ver: 2.2.18  Time is : ${System.currentTimeMillis()}\n${"Adm is \n ${adMarkup}"}\nError Is: ${e.message}",
                    logKey
                )
        }
    }

    /**
     * Runs after the property initializers above, so it overwrites adUnitId's empty default with
     * the constructor argument.
     */
    init {
        this.adUnitId = adUnitId
    }

    /**
     * Reports only the flag; unlike show it does not check expiry, so it can return true for an ad
     * that show will reject as expired.
     */
    @Keep
    fun isReady(): Boolean = ready.get()

    /**
     * Replaces any previous listener; callbacks read the field when they fire, so the latest
     * listener receives them.
     */
    @Keep
    fun setListener(listener: CrackleRtbRewardedAdListener) {
        try {
            this.listener = listener
        } catch (e: Throwable) {
        }
    }

    @Keep
    fun show(activity: Activity) {
        // isNonVast starts true and is cleared in this class only when a markup load finds no
        // "<VAST" text.
        if (isNonVast.get()) {
            showOnMainThread(activity)
        } else {
            try {
                if (ready.get() && (System.currentTimeMillis() / 1000 - loadedAtSeconds) < expiryTimeSeconds) {
                    activityRef = WeakReference(activity)

                    // A FullScreenLauncherListener wrapping this ad is attached before
                    // showFullScreen, so it is in place before the launcher starts.
                    videoPlayer?.listener = FullScreenLauncherListener(this)

                    videoPlayer?.showFullScreen(activity)
                } else {
                    // Expiry is handled as in showOnMainThread, but any exception in this branch
                    // is swallowed without a callback.
                    ready.set(false)
                    loadedAtSeconds = 0L
                    listener?.onAdFailedToDisplay("Ad Expired Error")
                    BidService.logError(logTag, "Sdk Ver: 2.2.18 Ad Expired Error Time is : ${System.currentTimeMillis()}", logKey)
                }
            } catch (_: Throwable) {

            }
        }
    }

    companion object {

        /**
         * Marks a VAST ad ready, ranks its media files, end cards and icons, and starts downloads
         * for the chosen ones. Ready is set before any ranking, so an exception part way through
         * leaves the ad ready with later steps skipped and no callback.
         */
        @JvmStatic
        fun processLoadedBid(ad: CrackleRtbRewardedAd) {
            try {
                ad.ready.set(true)
                ad.loadedAtSeconds = System.currentTimeMillis() / 1000
                ad.expiryTimeSeconds = ad.bidResponse?.expiryTime ?: ad.expiryTimeSeconds

                // If a type appears twice in a priority list, associate keeps its later index.
                var mediaOrderPriority = VastDefaults.videoTypes
                var mediaFiles = ad.vastAd?.linear?.mediaFiles

                // Rank media files by the position of their type in the priority list
                var priorityOrderMap = mediaOrderPriority.withIndex().associate { it.value to it.index }

                // Files whose type is missing from VastDefaults.videoTypes rank as Int.MAX_VALUE and sort
                // last. VastFieldSelector breaks ties. With order [a, b], a file of type c sorts
                // after every a and b file.
                var sortedMediaFiles = mediaFiles?.sortedWith(
                    compareBy<VastMediaFile>(
                        { priorityOrderMap[it.type] ?: Int.MAX_VALUE },
                        VastFieldSelector
                    )
                )
                // Null when the VAST has no linear or no media files; startVideoActivity then
                // sends an empty videoUrl and videoType.
                ad.selectedMedia = sortedMediaFiles?.firstOrNull()


                if (ad.selectedMedia?.url != "") {
                    // Downloads are requested in the order video, end card, icon, each on its own
                    // coroutine, so they may finish in any order.
                    ad.downloadAsset(ad.selectedMedia?.url ?: "", "video")
                }

                // Select best end card by type priority
                mediaOrderPriority = VastDefaults.typeOrder
                // End cards and icons are both ranked against VastDefaults.typeOrder, not the media
                // order.
                priorityOrderMap = mediaOrderPriority.withIndex().associate { it.value to it.index }

                // sortedWith returns new lists, so vastAd keeps its own order; startVideoActivity
                // reads the sorted copies.
                var endCardComparator = IndexOrderComparator(priorityOrderMap)
                ad.endCards = ad.vastAd?.endCards?.sortedWith(endCardComparator)?.toMutableList()

                // Select best Icon
                var iconComparator = TrackerIndexComparator(priorityOrderMap)
                ad.icons = ad.vastAd?.icons?.sortedWith(iconComparator)?.toMutableList()

                // Only the top-ranked end card is considered; no later one is tried if it fails
                // the check below.
                var bestEndCard = ad.endCards?.getOrNull(0)

                // An end card is kept only if its mimeType is in VastDefaults.typeOrder and its URL is
                // non-empty; otherwise endCardUrl keeps its prior value.
                if (VastDefaults.typeOrder.contains(bestEndCard?.mimeType) && bestEndCard?.staticResourceUrl != null && bestEndCard?.staticResourceUrl != "") {
                    ad.endCardUrl = bestEndCard?.staticResourceUrl ?: ""
                    if (ad.endCardUrl != "") {
                        ad.downloadAsset(ad.endCardUrl, "endCard")
                    }
                }

                var bestIcon = ad.icons?.getOrNull(0)

                // Unlike end cards, icons are not filtered by mime type: any non-null URL is kept,
                // but an empty one is not downloaded.
                if (bestIcon?.staticResourceUrl != null) {
                    ad.iconUrl = bestIcon?.staticResourceUrl ?: ""

                    if (ad.iconUrl != "") {
                        ad.downloadAsset(ad.iconUrl, "icon")
                    }
                }
                // Success is reported once the media is chosen, so a show right away plays it.
                ad.listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        ad.bidResponse?.price ?: 0.0,
                        ad.bidResponse?.cur ?: ""
                    )
                )
            } catch (_: Throwable) {

            }
        }

        /**
         * Builds the Intent for ShowFullScreenVideo from the ranked assets. Every value falls back
         * to an empty string or an empty list when the ad lacks it, so each extra is always
         * present.
         */
        @JvmStatic
        fun startVideoActivity(activity: Activity, ad: CrackleRtbRewardedAd) {
            val intent = Intent(activity, ShowFullScreenVideo::class.java).apply {
                putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)

                val videoUrl = ad.selectedMedia?.url ?: ""
                val videoType = ad.selectedMedia?.type ?: ""
                // Truncated by toInt; defaults to 30 when the VAST gives no offsetTime.
                val offsetTime = ad.vastAd?.linear?.offsetTime?.toInt() ?: 30
                val clickUrl = ad.vastAd?.clickThroughUrl ?: ""

                val iconStaticResourceUrl = ad.icons?.getOrNull(0)?.staticResourceUrl ?: ""
                val iconMimeType = ad.icons?.getOrNull(0)?.mimeType ?: ""
                val iconClickUrl = ad.icons?.getOrNull(0)?.clickUrl ?: ""

                val endCardMimeType: String = ad.endCards?.getOrNull(0)?.mimeType ?: ""
                val endCardStaticResourceUrl: String = ad.endCards?.getOrNull(0)?.staticResourceUrl ?: ""
                val endCardIframeResource: String = ad.endCards?.getOrNull(0)?.iframeResource ?: ""
                val endCardHtmlResource: String = ad.endCards?.getOrNull(0)?.htmlResource ?: ""
                val endCardClickUrl = ad.endCards?.getOrNull(0)?.clickUrl ?: ""
                // All three verification lists map the same list, so index i in each refers to the
                // same verification.
                val vendorList = ad.vastAd?.verifications?.map { it.vendor } ?: listOf()
                val jsResourceList = ad.vastAd?.verifications?.map { it.javaScriptResource } ?: listOf()
                val paramsList = ad.vastAd?.verifications?.map { it.parameters } ?: listOf()
                // Only the "resume" and "pause" tracking events are forwarded; a missing key gives
                // an empty list.
                val resumeUrls = ad.vastAd?.linear?.trackingEvents?.get("resume") ?: listOf()
                val pauseUrls = ad.vastAd?.linear?.trackingEvents?.get("pause") ?: listOf()

                // Add extras
                putExtra("videoUrl", videoUrl)
                putExtra("videoType", videoType)
                putExtra("offsetTime", offsetTime)
                putExtra("clickUrl", clickUrl)

                putExtra("iconStaticResourceUrl", iconStaticResourceUrl)
                putExtra("iconMimeType", iconMimeType)
                putExtra("iconClickUrl", iconClickUrl)

                putExtra("endCardMimeType", endCardMimeType)
                putExtra("endCardStaticResourceUrl", endCardStaticResourceUrl)
                putExtra("endCardIframeResource", endCardIframeResource)
                putExtra("endCardHtmlResource", endCardHtmlResource)
                putExtra("endCardClickUrl", endCardClickUrl)

                putStringArrayListExtra("vendorList", ArrayList(vendorList))
                putStringArrayListExtra("jsResourceList", ArrayList(jsResourceList))
                putStringArrayListExtra("paramsList", ArrayList(paramsList))
                putStringArrayListExtra("resumeUrls", ArrayList(resumeUrls))
                putStringArrayListExtra("pauseUrls", ArrayList(pauseUrls))

                // Both the remote URLs above and these local paths are sent; the local ones stay
                // empty unless something has set them.
                putExtra("localVideoUrl", ad.localVideoPath)
                putExtra("localIconUrl", ad.localIconPath)
                putExtra("localEndCardUrl", ad.localEndCardPath)
            }

            // The listener is set on the class rather than in the Intent, and before
            // startActivity, so it is already in place when the activity starts. A later
            // startVideoActivity call for another ad replaces it.
            ShowFullScreenVideo.adListener = RewardedVideoListener(ad)
            activity.startActivity(intent)
        }

        /**
         * Picks an extension by substring match in a fixed order, so the first match wins:
         * "clip.webm?f=.mp4" gives "webm". With no match, video defaults to mp4, icon and endCard
         * default to png, and other types default to dat.
         */
        @JvmStatic
        fun getFileExtension(ad: CrackleRtbRewardedAd, url: String, adType: String): String {
            return when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"

                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
                else -> when (adType) {
                    "video" -> "mp4"
                    // Icon and endCard default to PNG
                    "icon", "endCard" -> "png"
                    else -> "dat"
                }
            }
        }
    }
}
