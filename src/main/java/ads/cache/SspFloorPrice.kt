/*
 * Pairs an SSP with a price fp, also exposed as floorPrice and price.
 */
package ads.cache

import tech.jalvalor.core_sdk.ssp.SSP

data class SspFloorPrice(
    val ssp: SSP,
    val fp: Double
) {
    val floorPrice get() = fp
    val price get() = fp
}
