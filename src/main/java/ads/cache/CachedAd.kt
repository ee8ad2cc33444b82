package ads.cache

import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo

/**
 * As a data class, equality and hashing cover all eight properties, including the ad object.
 */
data class CachedAd(
    @JvmField val ssp: String,
    @JvmField val adUnitInfo: AdUnitInfo,
    @JvmField val ad: Any,
    @JvmField val expiryTime: Long,
    @JvmField val crackleAd: CrackleAd,
    @JvmField val inHouseInfo: InHouseInfo?,
    @JvmField val adRequestId: String,
    @JvmField val adFormat: AdFormat,
) {
    val sspName get() = ssp
    val adInfo get() = crackleAd
    val cacheId get() = adRequestId

    override fun toString(): String {
        // Every property is listed, including ad and adRequestId, so a log line carries the whole
        // entry.
        return "CacheAd(ssp=$ssp, adUnitInfo=$adUnitInfo, ad=$ad, expiryTime=$expiryTime, crackleAd=$crackleAd, inHouseInfo=$inHouseInfo, adRequestId=$adRequestId, adFormat=$adFormat)"
    }

}

/** The cached ad under the name most readers use. */
typealias CacheAd = CachedAd

/** The ad itself, or null once it has expired (expired ads are destroyed). */
fun CachedAd?.clearExpired(): CachedAd? = AdCacheCleaner.clearExpired(this)
