package ad.loader

import ads.cache.SspFloorPrice

/** Orders SSPs by their floor price, highest first. */
internal class SspComparator : Comparator<SspFloorPrice> {
    override fun compare(a: SspFloorPrice, b: SspFloorPrice) = b.fp.compareTo(a.fp)
}

/** The loaders' names for the same order. */
internal typealias SspFloorPriceComparator = SspComparator
internal typealias SspOrderComparator = SspComparator
