/*
 * Finds, shows and tracks full-screen ads held in AdCache. Loading, showing and the availability
 * check all go through findCachedAds, which filters AdCache.cachedAds by ad unit, minimum eCPM and
 * expiry, then passes the match count and first match to a callback object. The object also keeps
 * a concurrent set of numeric ad ids already returned, pruned in the background, and per-ad-unit
 * counters. Most methods catch exceptions, report them to ErrorReporter under a fixed tag and
 * return a fallback value instead of throwing.
 */
package ads.cache

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

internal object FullScreenAdCache {
    /**
     * Holds ids recorded by markReturnedAd; true is the only value written in this file.
     */
    val fullScreenAdReturnedIdMap = ConcurrentHashMap<Long, Boolean>()
    /**
     * Only ever decremented here, by decrementCounter, which floors each count at zero.
     */
    val adUnitCounts = ConcurrentHashMap<String, Int>()

    fun loadFullScreenAd(
        minEcpm: Double,
        adRequestId: String,
        loadAndCacheAd: () -> Unit,
        loadAndReturnAd: (String) -> Unit,
        function: (CacheAd) -> Unit,
        adUnitInfo: AdUnitInfo,
        listener: CrackleAdListener?,
    ) {
        // Any exception from building the loader or from the search becomes a noFill callback, so
        // the caller gets a failure event rather than an exception.
        runCatching {
            findCachedAds(
                adUnitInfo,
                minEcpm,
                AdCacheLoader(minEcpm, adRequestId, loadAndCacheAd, loadAndReturnAd, function, adUnitInfo, listener)
            )
        }.onFailure {
            ErrorReporter.reportErrorWithDefaults(
                it.stackTraceToString(),
                "LOAD_AD_FULL_SCREEN_EXCEPTION",
            )
            listener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }

    // Matches on both ad unit ids first, then falls back to the first id only
    fun findCachedAds(
        adUnitInfo: AdUnitInfo,
        minEcpm: Double,
        function: (Int, CacheAd?) -> Unit,
    ) {
        // Both passes also require eCpm of at least minEcpm and an expiry strictly after the
        // current time; ads matching only the first id are used only when nothing matches both
        // ids.
        val matches = runCatching {
            val arrayList = AdCache.cachedAds.filter {
                it.adUnitInfo.a == adUnitInfo.a &&
                        it.adUnitInfo.b == adUnitInfo.b &&
                        it.crackleAd.eCpm >= minEcpm && it.expiryTime > System.currentTimeMillis()
            }.toCollection(ArrayList())

            if (arrayList.isEmpty()) {
                // filterTo appends into the same list, which is still empty at this point.
                AdCache.cachedAds.filterTo(arrayList) {
                    it.adUnitInfo.a == adUnitInfo.a &&
                            it.crackleAd.eCpm >= minEcpm && it.expiryTime > System.currentTimeMillis()
                }
            }
            arrayList
        }.getOrElse {
            ErrorReporter.reportErrorWithDefaults(
                it.stackTraceToString(),
                "AD_CACHE_LIST_EXCEPTION",
            )
            // On error the callback receives a count of 0 and a null ad.
            ArrayList()
        }
        // The callback runs outside runCatching, so exceptions it throws reach the caller; it is
        // called exactly once, with null when the list is empty.
        function.invoke(matches.size, matches.firstOrNull())
    }

    fun showFullScreenAd(
        activity: Activity,
        cacheAd: CacheAd?,
        adUnitInfo: AdUnitInfo,
        minEcpm: Double,
        listener: CrackleAdListener?,
        loadAndCacheAd: () -> Unit,
        function: (SSP, CacheAd) -> Unit,
    ) {
        runCatching {
            // A given cacheAd skips the search entirely, and its ssp name must be a key in
            // AdCache.sspsByName.
            if (cacheAd != null) {
                AdCache.sspsByName[cacheAd.ssp]?.let {
                    function.invoke(it, cacheAd)
                } ?: run {
                    ErrorReporter.reportErrorWithDefaults(
                        "sspNotExist?sspName=${cacheAd.ssp}",
                        "SHOW_AD_WITHOUT_CACHE_EXCEPTION",
                    )
                    listener?.onAdFailedToShow(AdErrors.internalError)
                }
                return@runCatching
            }
            // With no cacheAd, the choice and display of a cached ad are left to
            // ShowCachedAdAction.
            findCachedAds(
                adUnitInfo,
                minEcpm,
                ShowCachedAdAction(
                    adUnitInfo,
                    activity,
                    minEcpm,
                    listener,
                    loadAndCacheAd,
                    function
                )
            )
        }.onFailure {
            // On this path the failure is only reported and the listener gets no callback.
            ErrorReporter.reportErrorWithDefaults(
                it.stackTraceToString(),
                "SHOW_AD_FULL_SCREEN_EXCEPTION",
            )
        }
    }

    fun hasCachedAd(
        cacheAd: CacheAd?,
        adUnitInfo: AdUnitInfo,
        minEcpm: Double,
    ): Boolean {
        // A supplied cacheAd counts as available without checking its eCPM or expiry.
        if (cacheAd != null) {
            return true
        }
        return runCatching {
            // findCachedAds calls the callback before returning, so the value read below is
            // whatever BidFlagUpdater wrote during that call.
            val booleanRef = Ref.BooleanRef()
            findCachedAds(adUnitInfo, minEcpm, BidFlagUpdater(adUnitInfo, booleanRef))
            booleanRef.element
        }.getOrElse {
            ErrorReporter.reportErrorWithDefaults(
                it.stackTraceToString(),
                "AD_CACHE_LIST_EXCEPTION",
            )
            false
        }
    }

    fun removeExpiredFullScreenAds() {
        runCatching {
            val now = System.currentTimeMillis()
            // For example, ao = 30 at now = 10,000,000 ms gives a cutoff of 10,000,000 − 1,800,000
            // = 8,200,000.
            val cutoff = now - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong())
            fullScreenAdReturnedIdMap.entries.removeAll(ExpiredKeyFilter(cutoff))
        }.onFailure {
            ErrorReporter.reportErrorWithDefaults(
                it.stackTraceToString(),
                "IS_FULL_SCREEN_AD_EXCEPTION",
            )
        }
    }

    fun decrementCounter(adUnitId: String): Int {
        return runCatching {
            val map = adUnitCounts
            val num = map[adUnitId]
            // For example, 3 becomes 2 and 0 stays 0; an id that is absent is stored as 0.
            val max = Math.max(if (num != null) num - 1 else 0, 0)
            map[adUnitId] = max
            max
        }.getOrElse {
            ErrorReporter.reportErrorWithDefaults(
                it.stackTraceToString(),
                "decrementCounter_EXCEPTION",
            )
            0
        }
    }

    // Returns whether the id was already returned, recording it if not
    fun markReturnedAd(adId: String): Boolean {
        // Pruning is queued on every call and runs outside the runCatching below.
        TaskExecutor.runBackgroundTask { removeExpiredFullScreenAds() }
        return runCatching {
            val longOrNull = adId.toLongOrNull()
            // A non-numeric id returns false and is never recorded, so it is never seen as a
            // repeat.
            val longValue = longOrNull ?: return false
            val containsKey = fullScreenAdReturnedIdMap.containsKey(longValue)
            if (!containsKey) {
                fullScreenAdReturnedIdMap[longValue] = true
            }
            // True only for repeats; the first time an id is seen it is recorded and false is
            // returned.
            containsKey
        }.getOrElse {
            ErrorReporter.reportErrorWithDefaults(
                it.stackTraceToString(),
                "IS_FULL_SCREEN_AD_OUT_EXCEPTION",
            )
            false
        }
    }
}
