/*
 * Resumes an ad-view request after an error by calling AdViewLoader.continueAdRequest with the
 * network list, counters, settings and session captured at construction. Its eighteen arguments
 * match AdViewFailureHandler's in order and type; only the target differs, continueAdRequest
 * instead of the waterfall counting path.
 */
package ad.loader

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class AdViewRetryTask(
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
    private val index1: Int,
    private val index2: Int,
    private val index3: Int,
    private val adSettings: MediationRecord,
    private val useCache: Boolean,
    private val sessionId: String,
    private val index4: Int,
    private val requestSettings: InHouseInfo?
) : (AdsError) -> Unit {

    /**
     * Nothing here advances index1 through index4, so every invocation resumes from the same
     * values, and the error is dropped.
     */
    override fun invoke(it: AdsError) {
        AdViewLoader.continueAdRequest(
            context, networks, adUnit, adUnitId, listener, price,
            isBidding, loaded, onSuccess, onFailure, index1, index2, index3,
            adSettings, useCache, sessionId, index4, requestSettings
        )
    }
}
