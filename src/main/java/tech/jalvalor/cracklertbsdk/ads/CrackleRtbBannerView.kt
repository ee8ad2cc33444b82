/*
 * Requests an RTB ad and renders it inside this FrameLayout, either as HTML in a BannerWebView or
 * as an MREC video. Callers set the listener, ad unit, sizes and floor price, then call loadAd or
 * loadAndShowAd. loadAdWithRequest checks the preconditions and starts LoadAdCoroutine on IO with
 * a callback to run on the bid. showAd decodes a serialized BidResponse and posts banner or MREC
 * rendering to the main thread, depending on isBanner. Rendering failures are logged through
 * BidService with placementId and auctionId and reported to the listener as onAdFailedToDisplay.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.banner.BannerWebView
import app.rtb.loader.BannerListenerAdapter
import app.rtb.loader.BidResponseNoOp
import app.rtb.loader.LoadAdCoroutine
import app.rtb.loader.MrecAdListener
import app.rtb.loader.ShowMrecAction
import bidding.BidService
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import api.BidApi
import errors.AdErrors
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.network.DataState

class CrackleRtbBannerView : FrameLayout {

    internal companion object {
        const val UNSET_VALUE = 0

        private fun renderBanner(
            crackleRtbBannerView: CrackleRtbBannerView,
            bid: BidResponse
        ) = crackleRtbBannerView.apply {
            // Any exception, including one thrown by the listener, becomes a logged display
            // failure instead of a crash.
            runCatching {
                // The listener hears of the load before the markup is set and the view is
                // attached.
                listener?.onAdLoadSucceeded(
                    AdData(
                        bid.price,
                        bid.creativeWidth,
                        bid.creativeHeight,
                        bid.expiryTime,
                        bid.demandPartner
                    )
                )
                crackleRtbBannerView.bannerAdView?.setListener(
                    BannerListenerAdapter(
                        crackleRtbBannerView,
                        bid
                    )
                )
                val markup = bid.adm
                // Each crypto.randomUUID() call in the markup gets a fixed UUID literal
                val markupWithUuid =
                    markup.replace(Regex("crypto\\.randomUUID\\s*\\(\\s*\\)"), "\"${UUID.randomUUID()}\"")
                crackleRtbBannerView.bannerAdView?.setAdData(markupWithUuid)
                // Converts dp to pixels and rounds: 50 dp at density 2.625 gives 131.25 + 0.5 =
                // 131.75, which truncates to 131.
                val w = (bid.creativeWidth * context.resources.displayMetrics.density + 0.5f).toInt()
                val h = (bid.creativeHeight * context.resources.displayMetrics.density + 0.5f).toInt()
                // Existing layout params are resized in place, and centered only when they are
                // FrameLayout params; without params, new centered FrameLayout params are created.
                crackleRtbBannerView.layoutParams =
                    crackleRtbBannerView.layoutParams?.apply {
                        width = w
                        height = h
                        if (this is FrameLayout.LayoutParams) gravity = Gravity.CENTER
                    } ?: FrameLayout.LayoutParams(w, h, Gravity.CENTER)
                // A view can have only one parent, so the banner is detached from any earlier
                // parent before addView, which would otherwise throw.
                crackleRtbBannerView.bannerAdView?.let { v -> (v.parent as? ViewGroup)?.removeView(v) }
                addView(crackleRtbBannerView.bannerAdView)
            }
                .onFailure {
                    BidService.logError(
                        crackleRtbBannerView.placementId,
                        "Sdk Ver: 2.2.18 RENDERING_BANNER_EXCEPTION Error is ${it.message}",
                        crackleRtbBannerView.auctionId
                    )
                    crackleRtbBannerView.listener?.onAdFailedToDisplay()
                }
            Unit
        }


        private fun renderMrec(
            crackleRtbBannerView: CrackleRtbBannerView,
            bid: BidResponse
        ) = crackleRtbBannerView.apply {
            runCatching {
                // Each MREC render creates a new video view and loads it from loadUrl.
                crackleRtbBannerView.mrecVideo = CrackleRtbMrecVideo(context)
                crackleRtbBannerView.mrecVideo?.load(loadUrl, false)
                crackleRtbBannerView.mrecVideo?.setListener(MrecAdListener(crackleRtbBannerView, bid))
                addView(crackleRtbBannerView.mrecVideo)
            }
                .onFailure {
                    BidService.logError(
                        crackleRtbBannerView.placementId,
                        "RENDERING_MREC_EXCEPTION Error is ${it.message}",
                        crackleRtbBannerView.auctionId
                    )
                    crackleRtbBannerView.listener?.onAdFailedToDisplay()
                }
            Unit
        }
    }

    internal var listener: CrackleRtbBannerViewListener? = null
    internal var bannerAdView: BannerWebView? = null
    internal val adSizes = ArrayList<AdSize>()
    internal var floorPrice = 0.0
    internal var adUnit = ""
    internal val isLoading = AtomicBoolean(false)
    internal val isLoaded = AtomicBoolean(false)
    internal var mrecVideo: CrackleRtbMrecVideo? = null
    var dataState: DataState<String>? = null
    internal var placementId = ""
    internal var auctionId = ""
    internal var loadUrl = ""
    /**
     * Chooses the render path in showAd and the cleanup path in destroy.
     */
    internal val isBanner = AtomicBoolean(false)

    @Keep
    constructor(context: Context) : super(context) {
        setupView()
    }

    @Keep
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupView()
    }

    @Keep
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setupView()
    }

    private fun setupView() {
        // Every constructor creates the banner WebView at once, so the banner path has a view to
        // fill.
        bannerAdView = BannerWebView(context)
    }

    @Keep
    fun setListener(crackleRtbBannerViewListener: CrackleRtbBannerViewListener) {
        this.listener = crackleRtbBannerViewListener
    }

    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnit = adUnitId
    }

    @Keep
    fun setAdSizes(sizes: List<AdSize>) {
        // The sizes replace the earlier list rather than being added to it.
        adSizes.clear()
        adSizes.addAll(sizes)
    }

    @Keep
    fun setFloorPrice(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    @Keep
    fun loadAd() = loadAdWithRequest(BidResponseNoOp)

    @Keep
    fun loadAndShowAd(publisherDeadlineMs: Long) = loadAdWithRequest(ShowMrecAction(this))

    /**
     * The checks run in order, and only the first failing one is reported; if all pass, loading
     * runs on IO in the process-wide lifecycle scope, so it is not tied to this view's attachment.
     */
    fun loadAdWithRequest(request: (BidResponse) -> Unit) {
        if (!CrackleRtbSdk.isInitialized.get()) {
            listener?.onAdLoadFailed(AdErrors.SDK_NOT_INITIALIZED)
        } else if (adUnit.isEmpty()) {
            listener?.onAdLoadFailed(AdErrors.INVALID_AD_UNIT)
        } else if (adSizes.isEmpty()) {
            listener?.onAdLoadFailed(AdErrors.NO_AD_SIZES)
        } else {

            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                LoadAdCoroutine(this@CrackleRtbBannerView, request).load()
            }
        }
    }

    @Keep
    fun showAd(ad: String) {
        runCatching {
            // A malformed JSON string throws here and takes the onFailure branch.
            BidApi.json.decodeFromString(
                BidResponse.serializer(), ad
            )
                .also {
                    if (isBanner.get())
                        postRenderBanner(it)
                    else
                        postRenderMrec(it)
                }
        }
            .onFailure {
                BidService.logError(
                    placementId,
                    "RENDERING_CACHE_BANNER_EXCEPTION Error is ${it.message}",
                    auctionId
                )
                listener?.onAdFailedToDisplay()
            }
    }

    fun postRenderBanner(
        bid: BidResponse
    ) {
        // A new main-looper Handler is created for each post, so rendering always touches views on
        // the UI thread.
        Handler(Looper.getMainLooper()).post {
            renderBanner(this, bid)
        }
    }

    fun postRenderMrec(
        bid: BidResponse
    ) {
        Handler(Looper.getMainLooper()).post {
            renderMrec(this, bid)
        }
    }

    @Keep
    fun destroy() = runCatching {
        if (isBanner.get())
            bannerAdView?.releaseAd()
        else {
            bannerAdView?.releaseAd()
            mrecVideo?.destroy()
        }
        bannerAdView = null
        mrecVideo = null
        removeAllViews()
    }.getOrElse {  }
}
