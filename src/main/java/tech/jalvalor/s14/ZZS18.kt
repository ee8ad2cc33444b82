package tech.jalvalor.s14

import ads.loader.RatioHelper
import ads.loader.ResponseInfoLogger
import ads.loader.SourceNameBuilder
import ads.loader.VersionReporter
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class ZZS18 : BaseAdAdapter(Partners.AdManager) {

    /**
     * This listener never sets loaded, so it only takes part in the shared failure count. A
     * success must be recorded by whoever else shares the flag.
     */
    class InterstitialAdListener(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            // The failure is reported only by the last outstanding attempt, and only if no attempt
            // has loaded. With 3 attempts sharing the counter, it goes 3 → 2 → 1 → 0, and only the
            // step to 0 can report. Any extra failure takes it below 0, so the failure is never
            // reported twice.
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    /**
     * Load callback for one of several parallel attempts. A success does not decrement
     * remainingLoads, so the counter counts only failures.
     */
    class AdManagerInterstitialLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : AdManagerInterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            // The response info goes to processGamInteraction before queueing, so it is handled
            // even for a load that loses the race.
            CrackleAdManager.processGamInteraction(
                context, interstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.InterstitialFormat2,
                interstitialAd,
                // Falls back to 230 when no positive timeout is configured
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.invokeScaled(adValue.valueMicros, 1000000, paidEventCallback)
            }
            // compareAndSet makes sure the listener hears onAdLoaded at most once across all
            // attempts sharing this flag. Every successful ad is still queued above, even when
            // another attempt won first.
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    /**
     * Same as AdManagerInterstitialLoader, except the ad is queued under
     * RewardedInterstitialFormat instead of InterstitialFormat2.
     */
    class AdManagerInterstitialTypedLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : AdManagerInterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            CrackleAdManager.processGamInteraction(
                context, interstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RewardedInterstitialFormat,
                interstitialAd,
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.invokeScaled(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    class InterstitialFullScreenCallback(
        private val listener: CrackleAdListener,
        private val adapter: ZZS18,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

        override fun onAdFailedToShowFullScreenContent(p0: AdError) {
            // The listener is told before the report is sent, so a failure in reporting cannot
            // hold back the callback.
            listener.onAdFailedToShow(AdsError(p0.code, p0.message))
            // The message suffix tells interstitial show failures apart from app-open ones in the
            // report.
            val message = "onAdFailedToShowFullScreenContentInterstitial=${p0.message}"
            VersionReporter.report(
                SourceNameBuilder.build(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                message
            )
        }

        override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()
    }

    /**
     * Same as the other loaders, but it receives a RewardedInterstitialAd and queues it under
     * InterstitialFormat2.
     */
    class RewardedInterstitialLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
            CrackleAdManager.processGamInteraction(
                context, rewardedInterstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.InterstitialFormat2,
                rewardedInterstitialAd,
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            rewardedInterstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.invokeScaled(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    /**
     * Same as RewardedInterstitialLoader, except the queue format is RewardedInterstitialFormat.
     */
    class RewardedInterstitialTypedLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
            CrackleAdManager.processGamInteraction(
                context, rewardedInterstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RewardedInterstitialFormat,
                rewardedInterstitialAd,
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            rewardedInterstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.invokeScaled(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    class AppOpenFullScreenCallback(
        private val listener: CrackleAdListener,
        private val adapter: ZZS18,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

        override fun onAdFailedToShowFullScreenContent(p0: AdError) {
            listener.onAdFailedToShow(AdsError(p0.code, p0.message))
            // The AppOpen suffix keeps these reports distinct from interstitial show failures.
            val message = "onAdFailedToShowFullScreenContentAppOpen=${p0.message}"
            VersionReporter.report(
                SourceNameBuilder.build(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                message
            )
        }

        override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()
    }

    /**
     * Same counting rule as InterstitialAdListener, applied to banner loads.
     */
    class BannerAdListener(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    /**
     * This listener has no shared counter or flag, so every load failure reaches the listener
     * directly.
     */
    class CrackleAdViewListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val holder: Ref.ObjectRef<String>,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {
        override fun onAdImpression() {
            // holder is read when the impression arrives, not when the listener is built, so a
            // value stored into the Ref later is still the one removed. The removal runs before
            // the impression callback.
            CrackleAdManager.removeImpressionAds(holder.element)
            impressionCallback.invoke()
        }

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            // Unlike the counted listeners, there is no check for other attempts or an earlier
            // success.
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

}
