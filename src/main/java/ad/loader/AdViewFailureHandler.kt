/*
 * Turns an ad-view load error into a call on the view's shared loader through its counting path.
 * Every value captured at construction is forwarded unchanged, so the next step sees the same
 * unit, listener, price, retry counters, settings and session.
 */
package ad.loader

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * loaded is the caller's AtomicBoolean itself, not a copy, so any change the counting path makes
 * to it is visible to whoever built this handler.
 */
internal class AdViewFailureHandler(
    private val context: Context,
    private val networks: List<AdFormat>,
    private val adUnit: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val isBidding: Boolean,
    private val loaded: AtomicBoolean,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val timeoutMs: Int,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val adSettings: MediationRecord,
    private val useCache: Boolean,
    private val sessionId: String,
    private val index: Int,
    private val requestSettings: InHouseInfo?
) : (AdsError) -> Unit {

    /** The error is not used: the slot gives up, counted as the others, on the view's shared loader. */
    override fun invoke(it: AdsError) = with(AdWaterfallLoader) {
        // The with block puts AdWaterfallLoader in scope as receiver, which is how
        // tryLoadWithCounter resolves on CrackleMediationAdView.adLoader.
        CrackleMediationAdView.adLoader.tryLoadWithCounter(
            context, networks, adUnit, adUnitId, listener, price, isBidding, loaded, onSuccess, onFailure,
            timeoutMs, retryCount, maxRetries, adSettings, useCache, sessionId, index, requestSettings
        )
    }
}
