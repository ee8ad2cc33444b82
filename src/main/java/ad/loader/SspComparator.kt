package ad.loader

import ads.cache.SspFloorPrice

/** Orders SSPs by their floor price, highest first. */
internal class SspComparator : Comparator<SspFloorPrice> {
    override fun compare(a: SspFloorPrice, b: SspFloorPrice) = b.fp.compareTo(a.fp)
}
