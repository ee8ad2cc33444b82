/*
 * Records an impression for the given SSP under the ad unit, with request info that defaults to
 * null when not supplied.
 */
package ad.loader

import android.content.Context
import ads.cache.AdStatsTracker
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspInteractionTask(
    private val context: Context,
    private val adUnit: AdUnitInfo,
    private val ssp: SSP,
    private val requestSettings: InHouseInfo? = null
) : () -> Unit {

    override fun invoke() {
        // The SSP is reported by its name string, not as the object.
        AdStatsTracker.trackImpression(adUnit.b, requestSettings, context, ssp.name)
    }
}
