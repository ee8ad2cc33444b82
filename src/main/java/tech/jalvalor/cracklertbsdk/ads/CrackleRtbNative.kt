/*
 * Runs one native ad request and exposes the result to the host app. A caller sets the ad unit,
 * floor price and listener, then calls loadAd, which starts bid loading on an IO coroutine.
 * parseResponse turns the JSON in adMarkup into the shared adData: text fields, image and media
 * URIs, trackers, link and privacy URL. A video asset sets isVideo, and the ad then goes to
 * loadNativeAsset and a CrackleRtbMrecVideo. Otherwise renderAd builds a BannerWebView on the main
 * thread. isVideo also decides where the register*View click handlers and destroy send their
 * calls.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.rtb.loader.BannerListener
import app.rtb.loader.MrecListener
import app.rtb.loader.loadNativeAsset
import app.rtb.loader.loadNativeBid

import org.json.JSONArray
import org.json.JSONObject

import app.banner.BannerWebView

import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener

import bidding.BidService

import ve.NativeAdData

import errors.AdSessionState

import tracker.TrackingFetcher

/**
 * Holds all state for one native ad. Only the context comes through the constructor; the ad unit,
 * floor price and listener are set through the setters before loadAd.
 */
class CrackleRtbNative @Keep constructor(
    internal val context: Context
) {

    internal var listener: CrackleRtbNativeListener? = null

    internal var floorPrice: Double = 0.0

    /**
     * An empty string means no ad unit was set, and loadAd then fails at once with
     * INVALID_PLACEMENT_ID_ERROR.
     */
    internal var adUnitId = ""

    internal var placementId: String? = null
    internal var bidResponse: BidResponse? = null
    internal var sessionId: String? = null
    internal var adId: String? = null

    /**
     * Only one of bannerView and mrecVideo is used for a given ad, and isVideo says which. They
     * are created by setupBanner and loadMrec.
     */
    internal var bannerView: BannerWebView? = null
    internal var mrecVideo: CrackleRtbMrecVideo? = null

    internal val isLoaded = AtomicBoolean(false)
    /**
     * An empty string means there is no markup: parseResponse returns without notifying anyone,
     * and loadMrec reports SESSION_DATA_ERROR.
     */
    internal var adMarkup: String = ""
    /**
     * Set to true by parseResponse when it finds any video asset. It is read later by the click
     * handlers, destroy and the post-parse branch to choose the video path over the banner path.
     */
    internal val isVideo = AtomicBoolean(false)
    /**
     * One instance is filled in place by parseResponse. Its second, id-based pass only writes
     * fields that are still null.
     */
    internal val adData: NativeAdData = NativeAdData()
    /**
     * Android WebViews must be created and used on the main thread, so renderAd hands setupBanner
     * to this handler.
     */
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Passed to the listener inside AdDataNative when the banner loads.
     */
    internal var price: Double = 1.0
    internal var logTag: String = ""
    internal var errorEvent: String = ""
    internal val isDestroyed = AtomicBoolean(false)

    @Keep
    fun loadAd() {
        // The checks run in order, SDK state first and then ad unit. With no listener set, a
        // failure here returns silently. On success the method returns at once, and results arrive
        // later through the listener.
        if (!CrackleRtbSdk.isSdkInitialized.get()) {
            listener?.onAdLoadFailed(AdSessionState.SESSION_NOT_STARTED)
            return
        }
        if (adUnitId.isEmpty()) {
            listener?.onAdLoadFailed(AdSessionState.INVALID_PLACEMENT_ID_ERROR)
            return
        }
        // The coroutine is launched in the process-wide lifecycle scope on Dispatchers.IO, so it
        // is not tied to any Activity that called loadAd.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            loadNativeBid(this@CrackleRtbNative)
        }
    }

    @Keep
    fun destroy() {
        // Releases only the view that matches isVideo. Before any load both references are null,
        // so the ?. calls do nothing, and anything thrown during release is swallowed.
        try {
            if (isVideo.get()) {
                mrecVideo?.destroy()
            } else {
                bannerView?.releaseAd()
            }
        } catch (_: Throwable) {
        }
    }


    @Keep
    fun registerCTAView(view: View) {
        // Replaces any click listener already on the view. On the banner path the click also tells
        // the banner's own listener through onAdClicked; on the video path the whole click goes
        // through openLinkWithTrackers.
        view.setOnClickListener {
            if (isVideo.get()) {
                mrecVideo?.openLinkWithTrackers(adData.link.toString())
            } else {
                bannerView?.let { it.openUrl(adData.link.toString()); it.listener?.onAdClicked() }
            }
        }
    }

    @Keep
    fun registerMediaView(view: View) {
        // Behaves the same as the CTA view: the same link and the same click callbacks.
        view.setOnClickListener {
            if (isVideo.get()) {
                mrecVideo?.openLinkWithTrackers(adData.link.toString())
            } else {
                bannerView?.let { it.openUrl(adData.link.toString()); it.listener?.onAdClicked() }
            }
        }
    }

    @Keep
    fun registerPrivacyIconView(view: View) {
        // An empty privacy string, which parseResponse stores when the markup has none, makes the
        // click do nothing. Unlike the other views, the banner path opens the URL without calling
        // onAdClicked.
        view.setOnClickListener {
            if (adData.privacy != "") {
                if (isVideo.get()) {
                    mrecVideo?.openLinkWithTrackers(adData.privacy)
                } else {
                    bannerView?.openUrl(adData.privacy)
                }
            }
        }
    }

    @Keep
    fun registerTitleView(view: View) {
        // Same click routing as registerCTAView.
        view.setOnClickListener {
            if (isVideo.get()) {
                mrecVideo?.openLinkWithTrackers(adData.link.toString())
            } else {
                bannerView?.let { it.openUrl(adData.link.toString()); it.listener?.onAdClicked() }
            }
        }
    }

    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    @Keep
    fun setFloorPrice(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun setListener(crackleRtbNativeListener: CrackleRtbNativeListener) {
        listener = crackleRtbNativeListener
    }

    internal fun renderAd() {
        // The catch covers only the posting step. Errors inside setupBanner happen later on the
        // main thread and are handled by its own catch.
        try {
            mainHandler.post { setupBanner() }
        } catch (e: Throwable) {
            BidService.logError(
                logTag,
                "RENDERING_BANNER_EXCEPTION Error is ${e.message}",
                errorEvent
            )
            listener?.onAdFailedToDisplay()
        }
    }

    private fun setupBanner() {
        try {
            // External browser use is switched off before the link and trackers are attached.
            bannerView = BannerWebView(context).apply { useExternalBrowser.set(false) }
            bannerView?.setRedirectLink(adData.link ?: "")
            // Event trackers and click trackers are handed over only when parseResponse set them,
            // so a markup without them leaves the banner's defaults in place.
            adData.eventTrackers?.let { eventTrackers ->
                bannerView?.setEventTrackers(eventTrackers)
            }
            adData.clickTrackers?.let {
                bannerView?.setClickListeners(it)
            }
            bannerView?.setListener(BannerListener(this))
            // The page shows mediaUri as one image stretched to the full view with object-fit
            // fill, so the aspect ratio is not kept. htmlEncode escapes quotes and angle brackets
            // so the URI stays inside the src attribute. A null mediaUri gives an empty src.
            bannerView?.setAdData(
                """<!DOCTYPE html><html><head><meta charset="utf-8"><style>
                                html, body {margin: 0;padding: 0;height: 100%;width: 100%; }
                                img {width: 100vw;height: 100vh;object-fit: fill;display: block;}
                              </style></head><body>
                            <img src="${TextUtils.htmlEncode(adData.mediaUri?.toString() ?: "")}"></img>
                            </body></html>""".trimIndent()
            )
            bannerView?.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val rootView = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            // On success the banner becomes adData.mediaView, so the host receives the rendered
            // view inside AdDataNative together with price.
            if (bannerView != null) {
                adData.mediaView = bannerView
                listener?.onAdLoadSucceeded(AdDataNative(adData, price))
            } else {
                listener?.onAdLoadFailed(AdError(5, "Internal Error"))
            }
        } catch (_: Throwable) {
            // Any throw while building the banner is reported as a load failure, not as a display
            // failure.
            listener?.onAdLoadFailed(AdError(5, "Internal Error"))
        }
    }

    internal companion object {
        suspend fun parseResponse(ref: CrackleRtbNative) {
            // Empty markup ends parsing without a listener call, so the caller hears nothing in
            // this case.
            if (ref.adMarkup == "") return
            try {
                val root = JSONObject(ref.adMarkup)
                var assetsArray: JSONArray?
                var assetsUrl: String?
                var redirectCount = 1
                assetsArray = root.optJSONArray("assets")
                // assetsUrl is read only as an object holding "value". If that object has no
                // "value", getString throws, and the outer catch reports Parsing Failed.
                assetsUrl = root.optJSONObject("assetsUrl")?.getString("value")
                // Follow assetsUrl until assets are found, at most four fetches
                while (redirectCount < 5 && assetsArray == null && assetsUrl != null) {
                    // Each fetched document is read the same way as the root. Worked example:
                    // redirectCount goes 1, 2, 3, 4 over four fetches, then reaches 5 and the loop
                    // stops, even if assetsUrl is still set.
                    val assetsJson = TrackingFetcher.fetch(assetsUrl)
                    val assetsRoot = JSONObject(assetsJson)
                    assetsArray = assetsRoot.optJSONArray("assets")
                    assetsUrl = assetsRoot.optJSONObject("assetsUrl")?.getString("value")
                    ++redirectCount
                }
                val assets = assetsArray
                // Running out of redirects, or a document with neither key, ends here with Parsing
                // Failed and no error log.
                if (assets == null) {
                    ref.listener?.onAdLoadFailed(AdError(-1, "Parsing Failed"))
                    return
                }
                for (i in 0 until assets.length()) {
                    val assetObject = assets.optJSONObject(i)
                    val id = assetObject.optInt("id")
                    // Only the first matching key is handled, in the order title, data, img,
                    // video. An asset that carries two of these keys is read only for the first
                    // one.
                    when {
                        assetObject.has("title") -> {
                            ref.adData.title = assetObject.optJSONObject("title")?.optString("text") ?: ""
                        }

                        assetObject.has("data") -> {
                            val data = assetObject.optJSONObject("data")
                            // A missing data object leaves typeJson null, and nothing is set.
                            // Unmatched types are ignored.
                            val typeJson = data?.optInt("type")
                            val valueJson = data?.optString("value")
                            when (typeJson) {
                                1 -> ref.adData.body = valueJson
                                2 -> ref.adData.cta = valueJson
                                3 -> ref.adData.rating =
                                    valueJson?.toDoubleOrNull()

                                12 -> ref.adData.sponsor = valueJson
                            }
                        }

                        assetObject.has("img") -> {
                            val img = assetObject.optJSONObject("img")
                            val typeJson = img?.optInt("type")
                            val url = img?.optString("url", null)
                            val assetUrl = img?.optString("asseturl", null)
                            // url is preferred over asseturl. When both are missing, Uri.parse("")
                            // gives an empty URI, not null.
                            val uri = Uri.parse(url ?: assetUrl ?: "")
                            // Only types 2 and 3 are stored, as imageUri and mediaUri. Other image
                            // types are parsed but not kept.
                            if (typeJson == 2) {
                                ref.adData.imageUri = uri
                                try {
                                    // A null url makes the URL constructor throw. The catch below
                                    // absorbs that, so imageUri stays set either way.
                                    val conn = URL(url).openConnection() as HttpURLConnection
                                    try {
                                        conn.doInput = true
                                        conn.connect()
                                        val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                                        BitmapDrawable(ref.context.resources, bmp)
                                    } finally {
                                        conn.disconnect()
                                    }
                                } catch (_: Throwable) { /* ignore */ }
                            } else if (typeJson == 3) {
                                ref.adData.mediaUri = uri
                                // As with the type 2 download, a failure here is caught locally
                                // and parsing continues.
                                try {
                                    (URL(url).content as InputStream).use { stream ->
                                        Drawable.createFromStream(stream, "src")
                                    }
                                } catch (_: Throwable) { /* ignore */ }
                            }
                        }

                        assetObject.has("video") -> {
                            val video = assetObject.optJSONObject("video")
                            // The video branch assigns mediaUri without a null check. A later
                            // video asset therefore replaces an image stored earlier from a type 3
                            // image, and any one video asset moves the whole ad to the video path.
                            val vasttag = video?.optString("vasttag", null) ?: ""
                            val uri = Uri.parse(vasttag)
                            ref.adData.mediaUri = uri
                            ref.isVideo.set(true)
                        }
                    }
                    // Runs for every asset after the key-based pass and only fills fields that are
                    // still null. Worked example: {"id":5,"data":{"type":2,"value":"Buy"}} sets
                    // cta to "Buy" through its type, then sets body to "Buy" here if body was
                    // still null. An asset without "id" gets 0, and nothing matches.
                    when (id) {
                        1 -> {
                            // Title
                            if (ref.adData.title == null) {
                                ref.adData.title = assetObject.optJSONObject("title")?.optString("text") ?: ""
                            }
                        }

                        2 -> {
                            if (ref.adData.imageUri == null) {
                                val img = assetObject.optJSONObject("img")
                                val url = img?.optString("url", null)
                                val assetUrl = img?.optString("asseturl", null)
                                ref.adData.imageUri = Uri.parse(url ?: assetUrl ?: "")
                            }
                        }

                        3 -> {
                            if (ref.adData.mediaUri == null) {
                                val img = assetObject.optJSONObject("img")
                                val url = img?.optString("url", null)
                                val assetUrl = img?.optString("asseturl", null)
                                ref.adData.mediaUri = Uri.parse(url ?: assetUrl ?: "")
                            }
                        }

                        4 -> {
                            // Video Data
                            if (ref.adData.mediaUri == null) {
                                val video = assetObject.optJSONObject("video")
                                val vasttag = video?.optString("vasttag", null) ?: ""
                                ref.adData.mediaUri = Uri.parse(vasttag)
                                // The id path can also switch the ad to video, but only when no
                                // media URI was found before it.
                                ref.isVideo.set(true)
                            }
                        }

                        else -> {
                            // A missing data object or "value" gives a null value. For ids 5, 6
                            // and 16 that leaves the field null, so a later asset can still fill
                            // it.
                            val data = assetObject.optJSONObject("data")
                            val value = data?.optString("value")
                            when (id) {
                                16 -> {
                                    // sponsor
                                    if (ref.adData.sponsor == null) {
                                        ref.adData.sponsor = value
                                    }
                                }

                                5 -> {
                                    // body
                                    if (ref.adData.body == null) {
                                        ref.adData.body = value
                                    }
                                }

                                6 -> {
                                    // cta
                                    if (ref.adData.cta == null) {
                                        ref.adData.cta = value
                                    }
                                }

                                7 -> {
                                    // rating
                                    if (ref.adData.rating == null) {
                                        ref.adData.rating = value?.toDoubleOrNull()
                                    }
                                }
                            }
                        }
                    }
                }
                // The older impression trackers join the event trackers as impression (event 1)
                // ones: imptrackers as image pixels (method 1), jstracker as script (method 2).
                val eventTrackersMap = mutableMapOf<Int, MutableMap<Int, MutableList<String>>>()
                val impTrackers = root.optJSONArray("imptrackers")
                // Maps are keyed event, then method, then a list of URLs. An eventtrackers entry
                // with event 1 and method 1 therefore joins the same list as the imptrackers URLs.
                if (impTrackers != null) {
                    val list = eventTrackersMap.getOrPut(1) { mutableMapOf() }.getOrPut(1) { mutableListOf() }
                    for (i in 0 until impTrackers.length()) {
                        list.add(impTrackers.optString(i))
                    }
                }
                // optString gives "" when the key is absent, so no script tracker is added in that
                // case.
                val jsTracker = root.optString("jstracker")
                if (jsTracker != "") eventTrackersMap.getOrPut(1) { mutableMapOf() }.getOrPut(2) { mutableListOf() }.add(jsTracker)
                val eventTrackersArr = root.optJSONArray("eventtrackers")
                if (eventTrackersArr != null) {
                    for (i in 0 until eventTrackersArr.length()) {
                        val obj = eventTrackersArr.optJSONObject(i) ?: continue
                        val event = obj.optInt("event", -1)
                        val method = obj.optInt("method", -1)
                        val url = obj.optString("url", "")
                        // Entries missing event, method or url are skipped, as are array items
                        // that are not objects.
                        if (event != -1 && method != -1 && url != "") {
                            val methodMap = eventTrackersMap.getOrPut(event) { mutableMapOf() }
                            val urlList = methodMap.getOrPut(method) { mutableListOf() }
                            urlList.add(url)
                        }
                    }
                }
                // A present but empty eventtrackers array still sets an empty map. When there are
                // no trackers at all, the previous value is kept.
                if (eventTrackersArr != null || eventTrackersMap.isNotEmpty()) ref.adData.eventTrackers = eventTrackersMap
                // A missing link object gives "". The click handlers and setupBanner read this
                // value.
                ref.adData.link = root.optJSONObject("link")?.optString("url") ?: ""
                val clickTrackers = root.optJSONArray("clicktrackers")
                if (clickTrackers != null) {
                    val trackers = mutableListOf<String>()
                    for (i in 0 until clickTrackers.length()) {
                        val clickObject = clickTrackers.optJSONObject(i)
                        if (clickObject != null) {
                            val link = clickObject.optString("link")
                            // Only objects with a non-empty "link" are kept. Once the array
                            // exists, clickTrackers is set, even to an empty list.
                            if (link != null && link != "") {
                                trackers.add(link)
                            }
                        }
                    }
                    ref.adData.clickTrackers = trackers
                }
                // An absent key gives "", which registerPrivacyIconView treats as having no
                // privacy link.
                ref.adData.privacy = root.optString("privacy") ?: ""
            } catch (e: Throwable) {
                // The log includes the full markup, to help find the failing input. The listener
                // then gets Parsing Failed, and the return keeps anything from rendering.
                BidService.logError(
                    ref.logTag,
                    "Sdk Ver: 2.2.18 ErrMsg: is ${e.message}  Adm is \n ${ref.adMarkup}",
                    ref.errorEvent
                )
                ref.listener?.onAdLoadFailed(AdError(-1, "Parsing Failed"))
                return
            }
            try {
                // Video ads go to loadNativeAsset on a new IO scope that is not tied to any
                // lifecycle. Image ads go to renderAd. A throw in this step is swallowed, and the
                // listener is not told.
                if (ref.isVideo.get()) {
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        loadNativeAsset(ref)
                    }
                } else {
                    ref.renderAd()
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * Creates a fresh CrackleRtbMrecVideo on each call. Empty markup, or a throw while setting
         * it up, is reported as a session data error; otherwise trackers, link and listener are
         * attached after load is called.
         */
        fun loadMrec(ref: CrackleRtbNative) {
            try {
                ref.mrecVideo = CrackleRtbMrecVideo(ref.context)
                if (ref.adMarkup == "") {
                    ref.listener?.onAdLoadFailed(AdSessionState.SESSION_DATA_ERROR)
                } else {
                    ref.mrecVideo?.load(ref.adMarkup, false)
                    // Trackers, link and click trackers are read from adData. parseResponse must
                    // therefore fill it before this call for them to reach the video. A null
                    // clickTrackers is passed through as it is.
                    ref.adData.eventTrackers?.let { eventTrackers ->
                        ref.mrecVideo?.setEventTrackers(eventTrackers)
                    }
                    ref.mrecVideo?.setRedirectLink(ref.adData.link ?: "")
                    ref.mrecVideo?.setClickListeners(ref.adData.clickTrackers)
                    ref.mrecVideo?.setListener(MrecListener(ref))
                }
            } catch (_: Throwable) {
                ref.listener?.onAdLoadFailed(AdSessionState.SESSION_DATA_ERROR)
            }
        }
    }
}
