package ads.cache

import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Pairs an SSP with its floor price, fp.
 */
internal data class SspFloorPrice(
    val ssp: SSP,
    val fp: Double
)
