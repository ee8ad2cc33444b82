/*
 * Feeds an app-open load error back into CrackleAppOpenAd.loader.loadAdFromSsps together with the
 * captured request state.
 */
package ad.loader

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class AppOpenLoadFailureTask(
    private val context: Context,
    private val adUnit: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdListener?,
    private val price: Double,
    private val bidding: Boolean,
    private val onFailure: () -> Unit,
    private val index1: Int,
    private val index2: Int,
    private val adSettings: MediationRecord,
    private val index3: Int
) : (AdsError) -> Unit {

    override fun invoke(it: AdsError) {
        // Unlike the ad-view tasks, this passes the error on, preceded by a literal true; index3
        // goes last, after the error.
        CrackleAppOpenAd.loader.loadAdFromSsps(
            context, adUnit, adUnitId, listener, price, bidding,
            onFailure, index1, index2, adSettings, true, it, index3
        )
    }
}
