/*
 * Extensions on AdUnitInfo that send an ad unit to the loader for its format, resolve which ad
 * unit id to request from an SSP at a given floor price, pick a weighted in-house ad and decide
 * whether a unit is due for refresh. Id resolution has two paths: an SSP that can set floor prices
 * programmatically gets ids looked up by key and rotated, while any other SSP gets a comma list
 * split into equal price groups, one group chosen by the floor and then rotated. Rotation keeps a
 * per-unit, per-key cursor in CrackleConfig.adUnitMap, so repeated calls cycle through the ids.
 * Failures are reported through Reporter and turn into an empty string, empty map, null or false
 * instead of being thrown.
 */
package ads.cache

import android.content.Context
import kotlin.math.ceil
import kotlin.math.min
import kotlin.random.Random
import ad.loader.AdViewLoader
import ad.loader.InterstitialLoader
import ad.loader.RewardedInterstitialLoader
import ad.loader.SspLoadSequencer
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Maps the unit's format name to an AdFormat, then hands the unit to that format's loader with
 * floorPrice passed under whatever parameter name the loader uses; a name missing from the table
 * becomes AdFormat.B().
 */
fun AdUnitInfo.loadAdByType(
    context: Context,
    floorPrice: Double
) {
    val format = when (formatName) {
        "Native" -> AdFormat.NativeFormat
        "Rectangle Unified" -> AdFormat.RU
        "Large Banner" -> AdFormat.LB()
        "Custom Unified" -> AdFormat.CU(0, 0)
        "Leaderboard Unified" -> AdFormat.LeU
        "Adaptive Banner" -> AdFormat.AB(0, "")
        "Rectangle Banner" -> AdFormat.RB
        "Leaderboard Banner" -> AdFormat.LeB
        "Custom Banner" -> AdFormat.CB(0, 0)
        "Adaptive Unified" -> AdFormat.AU(0, "")
        "Interstitial" -> AdFormat.InterstitialFormat
        "Rewarded" -> AdFormat.InterstitialFormat2
        "Rewarded Interstitial" -> AdFormat.RI
        "Large Unified" -> AdFormat.LU()
        "App Open" -> AdFormat.AO
        "Unified" -> AdFormat.UnifiedBannerFormat()

        else -> AdFormat.B()
    }
    // Every value the table above can produce has a branch here, and the AdFormat.B() fallback
    // lands in the first branch, so unknown names still reach AdViewLoader.
    when (format) {
        is AdFormat.AB, is AdFormat.B,
        is AdFormat.CB, is AdFormat.LB,
        is AdFormat.LeB, is AdFormat.RB -> {
            AdViewLoader.loadAd(
                context,
                listOf(format),
                this,
                bidFloor = floorPrice
            )
        }

        is AdFormat.AU, is AdFormat.CU,
        is AdFormat.LU, is AdFormat.LeU,
        is AdFormat.RU, is AdFormat.UnifiedBannerFormat -> {
            SspLoadSequencer.loadAdsForFormatsWithDefaults(
                context,
                listOf(format),
                this,
                minPrice = floorPrice
            )
        }

        is AdFormat.NativeFormat -> {
            SspLoadSequencer.loadAdWithDefaults(
                context,
                this,
                minPrice = floorPrice
            )
        }

        is AdFormat.AO -> {
            CrackleAppOpenAd.loader.loadAd(
                context,
                this,
                bidPrice = floorPrice
            )
        }

        is AdFormat.InterstitialFormat -> {
            InterstitialLoader.loadAd(
                context,
                this,
                bidPrice = floorPrice
            )
        }

        is AdFormat.InterstitialFormat2 -> {
            // The "Rewarded" name reaches this branch because the table maps it to
            // InterstitialFormat2.
            CrackleRewardedAd.adLoader.loadAd(
                context,
                this,
                minBidPrice = floorPrice
            )
        }

        is AdFormat.RI -> {
            RewardedInterstitialLoader.loadRewardedAd(
                context,
                this,
                floorPrice = floorPrice
            )
        } else -> {
            // Other formats are not loaded here
        }
    }
}

/**
 * Builds one key per format by appending that format's suffix to the SSP name and resolves it
 * through getFloorPriceAdUnit; formats that resolve to an empty id are left out of the result.
 */
fun AdUnitInfo.getAddOnAdUnits(
    context: Context,
    ssp: SSP,
    floorPrice: Double
): Map<AdFormat, String> {
    try {
        val loadBannerIn = mapOf(
            AdFormat.FSN to "FSN",
            AdFormat.InterstitialFormat to "I",
            AdFormat.RI to "RI",
            AdFormat.NativeFormat to "N",
            AdFormat.AO to "A"
        )
        // For example, an SSP named "5" gives the keys "5FSN", "5I", "5RI", "5N" and "5A", and
        // each resolved id stays mapped to its AdFormat.
        return loadBannerIn.mapValues { (_, nameOrAffix) ->
            getFloorPriceAdUnit(
                this,
                context,
                ssp,
                ssp.name + nameOrAffix,
                floorPrice
            )
        }.filterValues { it.isNotEmpty() }
    }
    catch (t: Throwable){
        Reporter.logPendingError(t.stackTraceToString(), "GET_ADD_ON_AD_UNIT_EXCEPTION")
    }
    return emptyMap()
}

/**
 * True only for a unit priced under 1.0 once refreshHours have passed since the stored timestamp;
 * with refreshHours 2, that threshold is 7,200,000 ms.
 */
fun AdUnitInfo.shouldRefresh(): Boolean {
    return price < 1.0 &&
            System.currentTimeMillis() - CrackleConfig.timeoutConfig.timestamp >=
            1000L * 60 * 60 * CrackleConfig.config.refreshHours
}

fun AdUnitInfo.selectInHouseInfo(
    floorPrice: Double
): InHouseInfo? {
    try {
        val now = System.currentTimeMillis()
        // An ad qualifies only if the consent flag is exactly true, the unit's id contains the
        // ad's id, it is inside its start and end window, and it is not frequency capped; its
        // price must reach the floor, although a price of 0.0 passes any floor.
        val activeInventory = CrackleConfig.expiryConfig.inHouse.ads.filter { ad ->
            CrackleConfig.consentFlags.enabled == true &&
                    targeting.values.contains("13") &&
                    id.contains(ad.id) &&
                    (ad.price >= floorPrice || ad.price == 0.0) &&
                    ad.startTime < now && ad.endTime > now &&
                    !FrequencyCapper.isInHouseFrequencyCapped(ad)
        }
        if (activeInventory.isEmpty()) return null

        // Weighted draw: r falls in [0, totalWeight), and the first ad whose running total reaches
        // r wins. With weights 1 and 3, r = 2.5 skips the first ad (total 1) and returns the
        // second (total 4).
        val totalWeight = activeInventory.sumOf { it.weight }
        var r = Math.random() * totalWeight
        var acc = 0
        for (ad in activeInventory) {
            acc += ad.weight
            if (r <= acc) {
                return ad
            }
        }
        return null
    }
    catch (t: Throwable){
        Reporter.logPendingError(t.stackTraceToString(), "GET_IN_HOUSE_INFO_EXCEPTION")
    }
    return null
}

/**
 * Returns one ad unit id for key at floorPrice, or "" when nothing fits or an error is reported.
 */
internal fun getFloorPriceAdUnit(
    adUnit: AdUnitInfo,
    context: Context,
    ssp: SSP,
    key: String,
    floorPrice: Double
): String = try {
    // Here the floor does not narrow the choice: a single id is returned as is, and several ids
    // rotate.
    if (ssp.canSetFloorPriceProgrammatically()) {
        val ids = getAdUnitIds(adUnit, context, key)
        when {
            ids.isEmpty() -> ""
            ids.size == 1 -> ids[0]
            else -> pickRotatingAdUnitId(adUnit, key, ids)
        }
    } else {
        // Subtracted so that a product landing a hair above a whole number, as floating-point
        // multiplication can produce, rounds up to that number and not to the next one.
        val lvlDiff = 1e-9
        val (adUnits, rateInd, grpSz) =
            getFloorPriceParams(key, adUnit)

        val list = nonEmptyParts(adUnits)
        if (list.isEmpty()) {
            ""
        } else {
            // Any ids beyond the last full group of grpSz are ignored; group i covers rates up to
            // (i + 1) * rateInd.
            val groups = list.size / grpSz
            val targetRate = floorPrice * 100 - lvlDiff
            val maxAffordableIdx = ceil(targetRate).toInt()
            // Worked case: 6 ids, grpSz 2, rateInd 50 and floor 0.75 give 3 groups and a target of
            // 75; 150 >= 75, so group ceil(75/50 - 1) = 1 is chosen, which is ids 2 and 3. A floor
            // of 2.0 needs 200 and returns "".
            if (groups * rateInd >= maxAffordableIdx) {
                // The lowest group whose upper rate reaches the target; the clamp below keeps it
                // inside the groups that exist.
                val minNeededGroupIndex = ceil(ceil(targetRate) / rateInd - 1).toInt()
                val chosenIdx = min(minNeededGroupIndex, groups - 1)
                    .coerceAtLeast(0)
                val start = chosenIdx * grpSz
                val end = start + grpSz
                val groupIds = list.subList(start, end)
                pickRotatingAdUnitId(adUnit, key, groupIds)
            } else {
                ""
            }
        }
    }
} catch (t: Throwable) {
    Reporter.logPendingError(t.stackTraceToString(), "GET_FLOOR_PRICE_AD_UNIT_EXCEPTION")
    ""
}

/* ─────────────────── internal helpers ─────────────────── */

private fun nonEmptyParts(s: String) =
    s.split(",").filter { it.isNotEmpty() }
/**
 * Returns the id at the stored cursor (or at a random index on the first call) and saves the next
 * index, wrapping around. With 3 ids and a first random pick of 1, calls return ids[1], then
 * ids[2], then ids[0].
 */
private fun pickRotatingAdUnitId(
    adUnit: AdUnitInfo,
    key: String,
    ids: List<String>
): String {
    // Unique key for this ad-unit + ssp/key
    val rotationKey = "${adUnit.id}__${key}"
    try {
        val start = CrackleConfig.adUnitMap[rotationKey] ?: ids.indices.random(Random)
        val nextStart = (start + 1) % ids.size
        CrackleConfig.adUnitMap[rotationKey] = nextStart
        // The stored cursor may come from a longer list under the same rotation key, so it is
        // clamped to this list's last index.
        return ids[start.coerceAtMost(ids.size - 1)]
    }
    catch (t: Throwable) {
        Reporter.logPendingError(t.stackTraceToString(), "MULTIPLE_AD_UNIT_ID_PROGRAMMATICALLY_EXCEPTION")
    }
    // Reached only after an error has been reported, and gives the first id.
    return ids[0]
}

/**
 * Resolves the ids for a programmatic-floor key from the unit's fields. Some keys derive ids from
 * the unit's own id with a suffix, and the versioned keys return nothing unless their base key or
 * flag is set; an unknown key gives an empty list.
 */
private fun getAdUnitIds(adUnit: AdUnitInfo, context: Context, key: String): List<String> = when (key) {
    "2"    -> nonEmptyParts(adUnit.ids2)
    "5"    -> nonEmptyParts(adUnit.ids5)
    "9"    -> listOf(adUnit.id)
    "2I"   -> nonEmptyParts(adUnit.ids2I)
    "9I"   -> nonEmptyParts(adUnit.ids9I)
    "10"   -> listOf(adUnit.id + "_1_J")
    "10I"  -> nonEmptyParts(adUnit.ids10I).map { it + "_JI" }
    "5N"   -> nonEmptyParts(adUnit.ids5N)
    "5A"   -> nonEmptyParts(adUnit.ids5A)
    "5I"   -> nonEmptyParts(adUnit.ids5I)
    "3", "14", "16" -> if (adUnit.cKey.isNotEmpty()) versionedKeys(adUnit.cKey, "_C", adUnit, context) else emptyList()
    "17", "18", "19" -> if (adUnit.queueKey.isNotEmpty()) versionedKeys(adUnit.queueKey, "_Q", adUnit, context) else emptyList()
    "3I", "14I", "16I" -> if (adUnit.interstitialEnabled) versionedKeys(adUnit.cKey, "_CI", adUnit, context) else emptyList()
    "17I", "18I", "19I" -> if (adUnit.interstitialEnabled) versionedKeys(adUnit.queueKey, "_QI", adUnit, context) else emptyList()
    "3RI", "14RI", "16RI" -> if (adUnit.rewardedInterstitialEnabled) versionedKeys(adUnit.cKey, "_CRI", adUnit, context) else emptyList()
    "17RI", "18RI", "19RI" -> if (adUnit.rewardedInterstitialEnabled) versionedKeys(adUnit.queueKey, "_QRI", adUnit, context) else emptyList()
    "3FSN", "14FSN", "16FSN" -> if (adUnit.fallbackEnabled) versionedKeys(adUnit.cKey, "_CF", adUnit, context) else emptyList()
    "17FSN", "18FSN", "19FSN" -> if (adUnit.fallbackEnabled) versionedKeys(adUnit.queueKey, "_QF", adUnit, context) else emptyList()
    else   -> emptyList()
}

/**
 * Always yields exactly one id: the base key plus the app's version name when useVersionName is
 * set, otherwise a random number when minRandom and maxRandom are both non-zero and ordered,
 * otherwise "_1", and the suffix is appended in every case.
 */
private fun versionedKeys(baseKey: String, suffix: String, adUnit: AdUnitInfo, context: Context) =
    if (CrackleConfig.config.useVersionName) {
        try {
            listOf(baseKey + "_" + context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName + suffix)
        } catch (t: Throwable) {
            // If the package lookup throws, the id falls back to the same "_1" form the last
            // branch uses.
            listOf("${baseKey}_1$suffix")
        }
    } else if (adUnit.minRandom != 0
        && adUnit.maxRandom != 0
        && adUnit.minRandom <= adUnit.maxRandom
    ) {
        // nextInt excludes its upper bound, hence the + 1; minRandom 2 and maxRandom 4 can give
        // "_2", "_3" or "_4" before the suffix.
        listOf("${baseKey}_"
            + Random.nextInt(adUnit.minRandom, adUnit.maxRandom + 1)
            + suffix)
    } else {
        listOf("${baseKey}_1$suffix")
    }

/**
 * Returns the comma-separated id list, the rate step for each group, and the group size; the size
 * is raised to at least 1 so the division by group size in callers cannot divide by zero. An
 * unknown key returns no ids, which callers treat as no match.
 */
private fun getFloorPriceParams(key: String, adUnit: AdUnitInfo): Triple<String, Int, Int> = when (key) {
    "1" -> Triple(adUnit.ids1, adUnit.price1, adUnit.size1.coerceAtLeast(1))
    "1I" -> Triple(adUnit.ids1I, adUnit.price1, adUnit.size1.coerceAtLeast(1))
    "4" -> Triple(adUnit.ids4, adUnit.price4, adUnit.size4.coerceAtLeast(1))
    "4I" -> Triple(adUnit.ids4I, adUnit.price4, adUnit.size4.coerceAtLeast(1))
    "6" -> Triple(adUnit.ids6, adUnit.price6, adUnit.size6.coerceAtLeast(1))
    "6I" -> Triple(adUnit.ids6I, adUnit.price6, adUnit.size6.coerceAtLeast(1))
    "11N" -> Triple(adUnit.ids11N, adUnit.price11, adUnit.size11.coerceAtLeast(1))
    "15" -> Triple(adUnit.ids15, adUnit.price15, adUnit.size15.coerceAtLeast(1))
    "11" -> Triple(adUnit.ids11, adUnit.price11, adUnit.size11.coerceAtLeast(1))
    "12N" -> Triple(adUnit.ids12N, adUnit.price12, adUnit.size12.coerceAtLeast(1))
    "12" -> Triple(adUnit.ids12, adUnit.price12, adUnit.size12.coerceAtLeast(1))
    "15I" -> Triple(adUnit.ids15I, adUnit.price15, adUnit.size15.coerceAtLeast(1))
    "11I" -> Triple(adUnit.ids11I, adUnit.price11, adUnit.size11.coerceAtLeast(1))
    "12I" -> Triple(adUnit.ids12I, adUnit.price12, adUnit.size12.coerceAtLeast(1))
    "12A" -> Triple(adUnit.ids12A, adUnit.price12, adUnit.size12.coerceAtLeast(1))
    else -> Triple("", 1, 1)
}

/**
 * Runs the same check as getFloorPriceAdUnit without picking an id, using the SSP name alone as
 * the key.
 */
fun AdUnitInfo.hasFloorPriceAdUnit(
    context: Context,
    ssp: SSP,
    floorPrice: Double
): Boolean = try {
    if (ssp.canSetFloorPriceProgrammatically()) {
        // The key is ssp.name with no format suffix, so only the plain keys in getAdUnitIds can
        // match here.
        getAdUnitIds(this, context, ssp.name).isNotEmpty()
    } else {
        val (adUnits, rateInd, grpSz) = getFloorPriceParams(ssp.name, this)
        val list = nonEmptyParts(adUnits)
        if (list.isEmpty()) {
            false
        } else {
            val groups = list.size / grpSz
            val targetRate = floorPrice * 100 - 1e-9
            val maxIdx = ceil(targetRate).toInt()
            (groups * rateInd) >= maxIdx
        }
    }
} catch (t: Throwable) {
    Reporter.logPendingError(t.stackTraceToString(), "IS_FLOOR_PRICE_AD_UNIT_EXCEPTION")
    false
}

/** The ad-unit helpers above for callers that name them through this object. */
internal object AdUnitUtils {
    fun loadAdByType(adUnitInfo: AdUnitInfo, context: Context, floorPrice: Double) =
        adUnitInfo.loadAdByType(context, floorPrice)

    fun getAddOnAdUnits(adUnitInfo: AdUnitInfo, context: Context, ssp: SSP, floorPrice: Double) =
        adUnitInfo.getAddOnAdUnits(context, ssp, floorPrice)

    fun hasFloorPriceAdUnit(adUnitInfo: AdUnitInfo, context: Context, ssp: SSP, floorPrice: Double) =
        adUnitInfo.hasFloorPriceAdUnit(context, ssp, floorPrice)

    /**
     * Qualified with the package name because, inside this object, an unqualified call would
     * resolve to this member and call itself.
     */
    fun getFloorPriceAdUnit(adUnitInfo: AdUnitInfo, context: Context, ssp: SSP, key: String, floorPrice: Double) =
        ads.cache.getFloorPriceAdUnit(adUnitInfo, context, ssp, key, floorPrice)

    fun selectInHouseInfo(adUnitInfo: AdUnitInfo, floorPrice: Double) = adUnitInfo.selectInHouseInfo(floorPrice)
}
