/*
 * Finds a usable cached ad in AdCache.cachedAds. getBannerAdFromCache first calls getAdFromCache,
 * which tries a match on adUnitInfo's a and b, then on a alone. Each of those tries also needs a
 * high enough eCpm, an unexpired entry and a format accepted by matchesAdFormat. Only if both miss
 * does it try a match gated by isNormalBannerAdCall. Every lookup takes the first hit in list
 * order, and exceptions are reported rather than thrown, giving null.
 */
package ads.cache

import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo

object AdCacheFinder {

    fun getBannerAdFromCache(
        adUnitInfo: AdUnitInfo,
        eCpm: Double,
        adFormat: AdFormat,
        requestedAdFormat: AdFormat
    ): CachedAd? {
        var cachedAd: CachedAd? = null
        try {
            cachedAd = getAdFromCache(adUnitInfo, eCpm, requestedAdFormat)
            if (cachedAd == null) {
                // This try ignores b and the requested format. It needs the entry's SSP to pass
                // isNormalBannerAdCall and its adUnitInfo.a to equal adFormat.a, plus the same
                // eCpm and expiry tests.
                cachedAd = AdCache.cachedAds.find { cachedAdItem ->
                    isNormalBannerAdCall(cachedAdItem.ssp, adUnitInfo) &&
                            cachedAdItem.adUnitInfo.a == adFormat.a &&
                            cachedAdItem.crackleAd.eCpm >= eCpm &&
                            cachedAdItem.expiryTime > System.currentTimeMillis()
                }
            }
        } catch (ex: Throwable) {
            ex.stackTraceToString().reportError(type = "getBannerAdFromCacheList_EXCEPTION")
        }
        return cachedAd
    }

    fun getAdFromCache(
        adUnitInfo: AdUnitInfo, eCpm: Double, requestedAdFormat: AdFormat
    ): CachedAd? {
        var cachedAd: CachedAd? = null
        try {
            // The eCpm test is inclusive and the expiry test strict. With eCpm 1.5, an ad cached
            // at 1.5 qualifies, but one whose expiryTime equals the current millisecond does not.
            cachedAd = AdCache.cachedAds.find { item ->
                item.adUnitInfo.a == adUnitInfo.a && item.adUnitInfo.b == adUnitInfo.b &&
                        item.crackleAd.eCpm >= eCpm && item.expiryTime > System.currentTimeMillis() &&
                        matchesAdFormat(item, requestedAdFormat)
            }
            if (cachedAd == null) {
                // Dropping the b check lets an ad cached for another unit with the same a be
                // reused.
                cachedAd = AdCache.cachedAds.find { item ->
                    item.adUnitInfo.a == adUnitInfo.a && item.crackleAd.eCpm >= eCpm &&
                            item.expiryTime > System.currentTimeMillis() &&
                            matchesAdFormat(item, requestedAdFormat)
                }
            }
        } catch (ex: Throwable) {
            ex.stackTraceToString().reportError(type = "getAdFromCacheList_EXCEPTION")
        }
        return cachedAd
    }

    /**
     * AB and AU need the cached ad's own format to be the same subtype with equal w and t. CB and
     * CU instead compare the creative's width and height with w and h. Any other requested format
     * accepts every entry.
     */
    fun matchesAdFormat(cachedAd: CachedAd, adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.AB -> {
                val adFormat2 = cachedAd.adFormat
                if (adFormat2 is AdFormat.AB) {
                    adFormat2.w == adFormat.w && adFormat2.t == adFormat.t
                } else {
                    false
                }
            }

            is AdFormat.AU -> {
                val adFormat2 = cachedAd.adFormat
                if (adFormat2 is AdFormat.AU) {
                    adFormat2.w == adFormat.w && adFormat2.t == adFormat.t
                } else {
                    false
                }
            }

            is AdFormat.CB -> {
                cachedAd.crackleAd.width == adFormat.w && cachedAd.crackleAd.height == adFormat.h
            }

            is AdFormat.CU -> {
                cachedAd.crackleAd.width == adFormat.w && cachedAd.crackleAd.height == adFormat.h
            }

            else -> true
        }
    }

    fun isNormalBannerAdCall(sspName: String, adUnitInfo: AdUnitInfo): Boolean {
        return try {
            // Uses e from the first SSP config whose a equals sspName, or AdCache.config.o if none
            // matches or its e is null. Any exception gives false.
            adUnitInfo.q.sspConfigs.find { it.a == sspName }?.e ?: AdCache.config.o
        } catch (ex: Throwable) {
            ex.stackTraceToString().reportError(type = "isNormalBannerAdCallForBanner_EXCEPTION")
            false
        }
    }
}
