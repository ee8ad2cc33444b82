/*
 * Maps a floor-price entry to the name string of its SSP, as a reusable function value.
 */
package ad.loader

import ads.cache.SspFloorPrice

internal object AdNameExtractor : (SspFloorPrice) -> String {
    override fun invoke(it: SspFloorPrice): String {
        return it.ssp.name
    }
}
