package tech.jalvalor.ads

import ads.loader.SourceNameAppender
import ads.loader.VersionReporter
import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.core.CrackleAdManager

/**
 * Relays show-time events of an interstitial ad. Impressions go to impressionCallback, while
 * dismiss, show, click and show failure go to the listener.
 */
internal class InterstitialFullScreenCallback(
    private val listener: CrackleAdListener,
    private val adapter: ZZS14,
    private val impressionCallback: ImpressionCallback
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    /**
     * The listener is told first. Only then is the failure message reported, together with the
     * text built from adapter.
     */
    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                p0.code,
                p0.message
            )
        )
        "onAdFailedToShowFullScreenContentInterstitial=${p0.message}".also {
            VersionReporter.reportVersion(
                SourceNameAppender.appendSourceName(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                it
            )
        }
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}
