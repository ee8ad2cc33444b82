package tech.jalvalor.ads2

import app.ads.tasks.AdapterNameAppender
import app.ads.tasks.SdkVersionReporter
import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenFullScreenCallback(
    private val listener: CrackleAdListener,
    private val adapter: AdMobSspAdapter,
    private val impressionCallback: ImpressionCallback
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // The listener is told first, so an exception while building the report comes after it has
        // heard of the failure.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // The AppOpen suffix tells this report apart from the interstitial one, which is sent the
        // same way.
        val message = "onAdFailedToShowFullScreenContentAppOpen=" + adError.message
        SdkVersionReporter.report(
            AdapterNameAppender.appendAdapterSdkName(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            CrackleAdManager,
            message
        )
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
