package ads.cache

import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo

/**
 * As a data class, equality and hashing cover all eight properties, including the ad object.
 */
internal data class CachedAd(
    val ssp: String,
    val adUnitInfo: AdUnitInfo,
    val ad: Any,
    val expiryTime: Long,
    val crackleAd: CrackleAd,
    val inHouseInfo: InHouseInfo?,
    val adRequestId: String,
    val adFormat: AdFormat,
) {
    override fun toString(): String {
        // Every property is listed, including ad and adRequestId, so a log line carries the whole
        // entry.
        return "CacheAd(ssp=$ssp, adUnitInfo=$adUnitInfo, ad=$ad, expiryTime=$expiryTime, crackleAd=$crackleAd, inHouseInfo=$inHouseInfo, adRequestId=$adRequestId, adFormat=$adFormat)"
    }

}
