/*
 * Keeps a player's historic ad, purchase, puzzle and crash figures in two places: SQL query
 * objects on MainAppDatabase for the impression, aggregated impression, game and ad-unit tables,
 * and in-memory objects stored as JSON strings in Settings. The init block loads the in-memory
 * state from Settings. If the stored day stamp differs from today, it clears the per-day request
 * maps and the session count, then bumps the session count; saveData writes the state back under
 * the same keys. Each ad impression goes through updateForAdImpression into three separate table
 * writes. Readers return fallback values such as -1, 0 or an empty map instead of throwing.
 * Database work runs on Dispatchers.IO, and separate mutexes serialize the day-level, lifetime,
 * ad-unit and save/puzzle-clear writes.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.features.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import r5.Settings

/**
 * database is internal rather than private, so other code in the module can reach it; this matters
 * because the instance itself is passed to the *Background helpers. Settings holds every piece of
 * in-memory state between launches.
 */
class HistoricClientModel(
    internal val database: MainAppDatabase,
    private val settings: Settings
) {

    /**
     * Held only by upsertAdUnitData, so two ad-unit updates from different coroutines never run
     * the background helper at the same time.
     */
    private val adUnitDataLock = Mutex()
    /**
     * Held only by upsertDayLevelData, around the whole IO block, so day-level upserts for
     * successive impressions run one after another.
     */
    private val dayLevelDataLock = Mutex()
    /**
     * Guards the read-then-insert-or-update in upsertLifetimeData; without it, two concurrent
     * first impressions could both read no row and both insert.
     */
    private val lifetimeDataLock = Mutex()
    /**
     * Shared by saveData, updateInterstitialSeenOnPuzzleClear and upsertPuzzleClearData, so the
     * puzzle-clear list is not encoded while one of those two methods is changing it.
     */
    private val saveDataLock = Mutex()
    /**
     * Newest clear is at index 0, because upsertPuzzleClearData inserts at the front; both insert
     * paths keep it under 100 entries. It is replaced by the stored list in init when one exists.
     */
    private var puzzleClearDetails: MutableList<PuzzleClearData> = mutableListOf()
    /**
     * Newest day first: createNewDauData puts each new day's entry at index 0 with a count of 0.
     * It is assigned in init from the stored JSON or as an empty list.
     */
    private var crashesData: MutableList<CrashesData>
    /**
     * The reference never changes, but its fields are mutated in place by the setters below; the
     * changes reach Settings only when saveData runs.
     */
    val userData: UserData

    /**
     * Request counters keyed by ad unit name. init replaces this with an empty map when the day
     * changes, so lookups only reflect today's requests.
     */
    private var adUnitDayData: AdUnitDayData
    /**
     * Request counters keyed by ad type; it is reset together with the ad-unit map on a new day.
     */
    private var adTypeDayData: AdTypeDayRequest
    /**
     * Request counters keyed by game placement; it is reset on a new day like the other two maps.
     */
    private var gameRequestDayData: GameRequestDayData

    /**
     * Runs once from init, after userData is assigned, because it both writes the install stamp
     * and reads calenderDayForUser. A configured install time of 0 counts as not received. In that
     * case the stored stamp is kept, or set from the current time if it is still -1.
     */
    private fun checkAndUpdateUserInstallTime() {
        try {
            // The configured value goes through convertToMilliSeconds and then
            // getMidNightTimeStampMsUsingUtc (with false) before it is compared, so the stored
            // stamp is kept in that form.
            val userInstallTime = AdmonMediation.getInstance().admonConfig.userInstallTime
            val rawInstallTime = MediationUtil.getMidNightTimeStampMsUsingUtc(
                MediationUtil.convertToMilliSeconds(userInstallTime),
                false
            )
            //checking whether received install timestamp differs from the stored one
            if (userInstallTime != 0L && userData.gameInstallTimeStamp != rawInstallTime) {
                /*We keep install timestamp of user to calculate user day*/
                userData.gameInstallTimeStamp = rawInstallTime
            }
            // Applies when no usable config value has ever arrived and the stored stamp is still
            // the -1 default. The current time, passed through the same midnight call, then
            // becomes the install stamp.
            if (userData.gameInstallTimeStamp == -1L) {
                userData.gameInstallTimeStamp =
                    MediationUtil.getMidNightTimeStampMsUsingUtc(
                        MediationUtil.currentTimestampMs,
                        false
                    )
            }
            // Building this message evaluates the calenderDayForUser getter, which reads userData;
            // init assigns userData before calling this method.
            Logger.d("mediation log: adsSdk: multiMediation: userCalenderDay: $calenderDayForUser")
        } catch (exception: Exception) {
            // Exceptions are logged and not rethrown, so init continues loading the remaining
            // stores.
            AdmonMediation.getInstance().admonConfig.logException(exception)
        }
    }

    /**
     * The lock is taken outside the IO switch and held until the helper returns. The logged
     * exception includes the impression data and keeps the original as its cause.
     */
    private suspend fun upsertDayLevelData(data: ImpressionData) {
        dayLevelDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertDayLevelDataBackground(data, this@HistoricClientModel)
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(Exception(
                    "mediation log: adsSdk: historic client: upsertDayLevelData: $data ::Exception: $e",
                    e
                ))
            }
        }
    }

    /**
     * Creates or advances the lifetime row for one adType, gamePlacement and mediationSource key.
     * Each call passes the impression's revenue, an impression count of 1 and its clicks, to
     * either insertLifetime or updateLifetime.
     */
    private suspend fun upsertLifetimeData(data: ImpressionData) {
        lifetimeDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    val que = database.aggregatedImpressionDataQueries.getLifetime(
                        data.adType, data.gamePlacement, data.mediationSource
                    ).executeAsOneOrNull()
                    // A row whose revenueSum is null is handled the same as a missing row and goes
                    // to insertLifetime.
                    if (que?.revenueSum == null) {
                        database.aggregatedImpressionDataQueries.insertLifetime(
                            data.revenue,
                            1, data.clicks, data.adType, data.gamePlacement, data.mediationSource
                        )
                    } else {
                        database.aggregatedImpressionDataQueries.updateLifetime(
                            data.revenue, 1, data.clicks,
                            data.adType, data.gamePlacement, data.mediationSource
                        )
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, so the lifetime totals can fall behind the
                // impression-level table without the caller knowing.
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    /**
     * Prunes the three aggregated tables with one cutoff from
     * getDMinusNthDayMidnightTimestampLocalMs(28). The impression-level table is not touched here;
     * updateImpressionLevelData caps it by count. There is no try/catch, so database errors reach
     * the caller.
     */
    suspend fun clearPreviousData() {
        withContext(Dispatchers.IO) {
            val dDaysBeforeTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(28)
            database.aggregatedImpressionDataQueries.deletePreviousData(dDaysBeforeTimeStamp)
            database.aggregatedGameDataQueries.deletePreviousData(dDaysBeforeTimeStamp)
            database.aggregatedAdUnitDataQueries.deletePreviousData(dDaysBeforeTimeStamp)
        }
    }

    //Check whether entry for it's timestamp is already there or not
    fun createNewDauData() {
        //Checking Already added Crashes data for today
        if (crashesData.size != 0) {
            // Only the head entry is checked, because the list is newest-first; if it already
            // carries today's stamp, no duplicate is added.
            val lastMidNightTimeStamp = crashesData[0].midNightTimeStamp
            //If it's already added for today's timestamp
            if (lastMidNightTimeStamp == MediationUtil.getMidNightTimeStampMsUsingUtc(
                    MediationUtil.currentTimestampMs,
                    true
                )
            )
                // Returns without changes when today's entry exists, so repeated calls on the same
                // day are harmless.
                return
        }
        //In case of no crashes Data saved yet or crashes data not present for today
        val crashesData = CrashesData(
            MediationUtil.getMidNightTimeStampMsUsingUtc(
                MediationUtil.currentTimestampMs,
                true
            ), 0
        )
        // The new day starts with a crash count of 0; updateCrashesData later overwrites the count
        // for a matching stamp.
        this.crashesData.add(0, crashesData)
        //We can remove the data if stored data is more than 3 months
        if (this.crashesData.size >= 100) {
            // The oldest entry is dropped once the size reaches 100, so at most 99 remain. For
            // example, 99 entries plus today's makes 100, and dropping the last leaves 99.
            this.crashesData.removeLastOrNull()
        }
    }

    /**
     * Returns null when the ad type has had no request recorded since the last day reset.
     */
    fun getAdTypeDayData(adType: Int): AdInfo? {
        return adTypeDayData.dayDataMap[adType]
    }

    /**
     * Returns null when the ad unit has had no request since the last day reset; otherwise returns
     * the AdInfo object that incRequestCount mutates.
     */
    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        return adUnitDayData.dayDataMap[adUnitName]
    }

    /**
     * Sums every aggregated row the query returns for the key and time range, and returns string
     * values under revenue_sum, clicks and imps. For example, rows with revenue 0.5 and 0.25,
     * impressions 3 and 2, and clicks 1 and 0 give "0.75", "1" and "5".
     */
    suspend fun getAggregatedDataLastNDays(
        adType: Long, gamePlacement: Long,
        mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long
    ): MutableMap<String, String> {
        return try {
            withContext(Dispatchers.IO) {
                var imps = 0
                var clicks = 0
                var revenue = 0.0
                for (item in database.aggregatedImpressionDataQueries.getLatestNDaysData(
                    adType, gamePlacement, mediationSource, startTimeStamp, endTimeStamp
                ).executeAsList()
                ) {
                    // Counts are narrowed with toInt while summing, so each row's count must fit
                    // in an Int.
                    revenue += item.revenueSum
                    imps += item.countOfImpressions.toInt()
                    clicks += item.clicks.toInt()
                }
                val data = mutableMapOf<String, String>()
                data["revenue_sum"] = revenue.toString()
                data["clicks"] = clicks.toString()
                data["imps"] = imps.toString()
                data
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: adsSdk: historicClient: getAdRevenueSumLastNDays: " +
                            "exception: $e", e
                )
            )
            // On failure the map is empty rather than zero-filled, so callers must handle missing
            // keys.
            mutableMapOf()
        }
    }

    /**
     * Returns the query's average_revenue value. It returns -1.0 both when the query yields no row
     * or a null average and when it throws, so callers cannot tell those cases apart.
     */
    suspend fun getAverageRevenueNImps(
        adType: Long, gamePlacement: Long, mediationSource: Long, lastNImps: Long
    ): Double {
        return try {
            withContext(Dispatchers.IO) {
                val revenue = database.impressionLevelDataQueries.getNImpressionRevenueAverage(
                    adType, gamePlacement, mediationSource, lastNImps
                ).executeAsOneOrNull()
                revenue?.average_revenue ?: -1.0
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            -1.0
        }
    }

    /**
     * Returns the single value of getParameterizedAverageRevenue, with -1.0 meaning no row or a
     * failure. maxImps is passed to the query before minImps.
     */
    suspend fun getAvgRevenue(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        minImps: Long,
        maxImps: Long,
        useMultiplier: Long
    ): Double {
        return try {
            withContext(Dispatchers.IO) {
                database.impressionLevelDataQueries.getParameterizedAverageRevenue(
                adType, gamePlacement, mediationSource, maxImps, minImps, useMultiplier
                ).executeAsOneOrNull() ?: -1.0
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            -1.0
        }
    }

    /**
     * Whole days between today's midnight stamp and the converted install stamp, using integer
     * division by 86,400,000 ms. For example, a gap of 259,200,000 ms gives 3, and a gap of
     * 129,600,000 ms truncates to 1.
     */
    val calenderDayForUser: Long
        get() {
            try {
                // Send -1 in case of first install time not received yet
                if (userData.gameInstallTimeStamp == -1L) return -1
                val currentDayMidNightTimeStamp = MediationUtil
                    .getMidNightTimeStampMsUsingUtc(MediationUtil.currentTimestampMs, false)
                val userInstallTimeStamp =
                    MediationUtil.convertToMilliSeconds(userData.gameInstallTimeStamp)
                // An exact match means the user installed today, so day 0 is returned without
                // dividing.
                if (currentDayMidNightTimeStamp == userInstallTimeStamp) return 0
                return (currentDayMidNightTimeStamp - userInstallTimeStamp) / (24 * 60 * 60 * 1000)
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
                return -1
            }
        }

    /**
     * Counts the crash-list entries whose stamp falls inside the range, both ends included. Both
     * bounds go through localMidnightToUtcMidnight first. With entries for today, 3 days ago and
     * 10 days ago, a 7-day range counts 2.
     */
    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        var startTimeStamp = startTimeStamp
        var endTimeStamp = endTimeStamp
        startTimeStamp = MediationUtil.localMidnightToUtcMidnight(startTimeStamp)
        endTimeStamp = MediationUtil.localMidnightToUtcMidnight(endTimeStamp)
        var count = 0
        // createNewDauData never adds two entries in a row with the same stamp, so each counted
        // entry stands for a separate day.
        for (crashesData: CrashesData in crashesData) {
            val timeStamp = crashesData.midNightTimeStamp
            if (timeStamp in startTimeStamp..endTimeStamp)
                count++
        }
        return count
    }

    /**
     * Returns null when the placement has had no game request since the last day reset.
     */
    fun getGameRequestCountForPlacement(gamePlacement: Int): AdInfo? {
        return gameRequestDayData.dayDataMap[gamePlacement]
    }

    /**
     * Adds the per-day purchase sums whose local-midnight key lies in the inclusive range. Keys
     * are written by updateUserPurchase. For example, 1.99 on one day and 4.99 two days later,
     * both in range, give 6.98.
     */
    fun getIapSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        return try {
            var iapSum = 0.0
            for (time in userData.dayLevelIapSum.keys) {
                if (time in startTimeStamp..endTimeStamp)
                    // The key comes from iterating the same map, so this lookup finds the stored
                    // value.
                    iapSum += userData.dayLevelIapSum[time]!!
            }
            iapSum
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception(
                "mediation log: adsSdk: historicClient: getIapSumLastNDays: " +
                        "exception: $e", e
            ))
            // 0.0 is returned on failure, which looks the same as no purchases in the range.
            0.0
        }
    }

    /**
     * Returns the number of impression-level rows for the key, or -1 when the query gives no value
     * or throws.
     */
    suspend fun getImpressionCount(adType: Long, gamePlacement: Long, mediationSource: Long): Int {
        return try {
            withContext(Dispatchers.IO) {
                val result = database.impressionLevelDataQueries.getRecordCount(
                    adType, gamePlacement, mediationSource
                ).executeAsOneOrNull()
                result?.toInt() ?: -1
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            -1
        }
    }

    /**
     * Returns the impression count the query reports since timeStamp for the key, with the same -1
     * fallback as getImpressionCount.
     */
    suspend fun getImpsSinceTimeStamp(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        timeStamp: Long
    ): Int {
        return try {
            withContext(Dispatchers.IO) {
                val result = database.impressionLevelDataQueries.getImpsCountSinceTimeStamp(
                    adType, gamePlacement, mediationSource, timeStamp
                ).executeAsOneOrNull()
                result?.toInt() ?: -1
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            -1
        }
    }

    /**
     * Gives today's local midnight stamp to getLastDauDayTimeStamp and returns the MAX column. 0
     * covers both a missing row and a failure.
     */
    suspend fun getLastDauMidNightTimeStamp(): Long {
        return try {
            withContext(Dispatchers.IO) {
                val ans = database.aggregatedGameDataQueries.getLastDauDayTimeStamp(
                    MediationUtil.todayMidNightTimeStampLocalMs
                ).executeAsOneOrNull()
                ans?.MAX ?: 0L
            }
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(exception)
            0L
        }
    }

    /**
     * Returns a Pair of the number of rows received and their revenue total; the count can be
     * below last when fewer rows exist. For example, rows with revenue 0.2, 0.3 and 0.5 give (3,
     * 1.0).
     */
    suspend fun getLastNImpsRevenueSum(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        last: Int
    ): Pair<Int, Double> {
        return try {
            withContext(Dispatchers.IO) {
                var sum = 0.0
                var count: Int = 0
                for (impressionData in database.impressionLevelDataQueries.getNImpressionsOfType(
                    adType, gamePlacement, mediationSource, last.toLong()
                ).executeAsList()
                ) {
                    count += 1
                    sum += impressionData.revenue
                }
                Pair(count, sum)
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            // The error result (0, 0.0) matches the result for an empty table.
            Pair(0, 0.0)
        }
    }

    /**
     * Returns null when no lifetime row exists. When the query throws, it returns the map
     * pre-filled with "0" values, so callers see zeros only on failure. Null columns inside an
     * existing row also become "0".
     */
    suspend fun getLifetimeData(
        adType: Long, gamePlacement: Long,
        mediationSource: Long
    ): MutableMap<String, String>? {
        val data = mutableMapOf<String, String>()
        data["revenue_sum"] = "0"
        data["clicks"] = "0"
        data["imps"] = "0"
        return try {
            withContext(Dispatchers.IO) {
                val result = database.aggregatedImpressionDataQueries.getLifetime(
                    adType, gamePlacement, mediationSource
                ).executeAsOneOrNull() ?: return@withContext null
                data["revenue_sum"] = result.revenueSum?.toString() ?: "0"
                data["clicks"] = result.clicks?.toString() ?: "0"
                data["imps"] = result.countOfImpressions?.toString() ?: "0"
                data
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            data
        }
    }

    /**
     * Totals the aggregated game rows whose puzzleType exactly equals puzzleType. The count is
     * first in the Pair and the summed clear time is second.
     */
    suspend fun getPuzzleClearCount(
        puzzleType: String,
        startTimeStamp: Long,
        endTimeStamp: Long
    ): Pair<Long, Long> {
        return try {
            withContext(Dispatchers.IO) {
                var timeSum = 0L
                var count = 0L
                for (item in database.aggregatedGameDataQueries.getLatestNDaysData(
                    startTimeStamp, endTimeStamp
                ).executeAsList()
                ) {
                    if (item.puzzleType == puzzleType) {
                        timeSum += item.puzzleClearTime
                        count += item.puzzleCount
                    }
                }
                Pair(count, timeSum)
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            Pair(0L, 0L)
        }
    }

    /*Get latest N days Puzzle clears and Time taken for them */
    suspend fun getPuzzleClearDetailsLastNDays(
        startTimeStamp: Long, endTimeStamp: Long,
        puzzleType: String
    ): Pair<Long, Long> {
        return try {
            withContext(Dispatchers.IO) {
                var sumTime = 0L
                var count = 0L
                for (item in database.aggregatedGameDataQueries.getLatestNDaysData(
                    startTimeStamp, endTimeStamp
                ).executeAsList()
                ) {
                    // Check for puzzle type -1 -> all types
                    if (puzzleType == "-1" || item.puzzleType.contains(puzzleType)) {
                        sumTime += item.puzzleClearTime
                        count += item.puzzleCount
                    }
                }
                Pair(count, sumTime)

            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            Pair(0L, 0L)
        }
    }

    fun getPuzzleNumber() = userData.puzzleNumber

    /**
     * Returns the revenue of each row in the order the query gives them; the list is empty on
     * failure or when no rows exist.
     */
    suspend fun getRevenueLatestNImps(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        limit: Long
    ): MutableList<Double> {
        return try {
            withContext(Dispatchers.IO) {
                val result = database.impressionLevelDataQueries.getNImpressionsOfType(
                    adType, gamePlacement, mediationSource, limit
                ).executeAsList()
                result.map { it.revenue }.toMutableList()
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            mutableListOf()
        }
    }

    /**
     * Sums the crash counts of the newest min(dauDays, size) entries, because the list is
     * newest-first. For example, asking for 5 days with 3 entries sums all 3.
     */
    fun getTotalCrashesForDauDays(dauDays: Int): Int {
        var totalCount = 0
        for (i in 0 until minOf(dauDays, crashesData.size)) {
            totalCount += crashesData[i].crashesCount
        }
        return totalCount
    }

    fun getTotalImpressionsLastNDays(
        adType: Long, gamePlacement: Long,
        mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long
    ) {
        database.aggregatedImpressionDataQueries.getLatestNDaysData(
            adType, gamePlacement, mediationSource, startTimeStamp, endTimeStamp
        ).executeAsList()
    }

    val userNoAdsPayerStatus: Boolean
        get() = userData.isNoAdsPackageBuyer

    fun getWalletBalance(): Long{
        return userData.walletBalance
    }

    /**
     * Only rows of type "main" are summed. upsertUserWalletBalance writes those rows, so each
     * row's walletBalance holds the value built up for its timestamp.
     */
    suspend fun getWalletBalanceSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Long {
        return try {
            withContext(Dispatchers.IO) {
                var sum = 0L
                for (item in database.aggregatedGameDataQueries.getLatestNDaysData(
                    startTimeStamp, endTimeStamp
                ).executeAsList()
                ) {
                    if (item.puzzleType == "main") {
                        sum += item.walletBalance
                    }
                }
                sum
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            0L
        }

    }

    /**
     * An existing AdInfo is mutated in place inside the map, while a first request stores
     * AdInfo(1). The count reaches Settings only through saveData.
     */
    fun incGameRequestCountForPlacement(gamePlacement: Int) {
        val dataMap = gameRequestDayData.dayDataMap
        if (dataMap.containsKey(gamePlacement)) {
            // The cast cannot fail, because the key was just confirmed present and values are
            // AdInfo.
            val adInfo: AdInfo = dataMap[gamePlacement] as AdInfo
            adInfo.requestCount += 1
        } else {
            dataMap[gamePlacement] = AdInfo(1)
        }
    }

    /**
     * One request updates two maps at once: the counter for the unit name and the counter for the
     * ad type. Both maps are cleared together on a new day, so their daily totals stay aligned.
     */
    fun incRequestCount(adUnitName: String, adType: Int) {
        if (adUnitDayData.dayDataMap.containsKey(adUnitName)) {
            val adInfo: AdInfo = adUnitDayData.dayDataMap[adUnitName] as AdInfo
            adInfo.requestCount += 1
        } else {
            adUnitDayData.dayDataMap[adUnitName] = AdInfo(1)
        }

        if (adTypeDayData.dayDataMap.containsKey(adType)) {
            val adInfo: AdInfo = adTypeDayData.dayDataMap[adType] as AdInfo
            adInfo.requestCount += 1
        } else {
            adTypeDayData.dayDataMap[adType] = AdInfo(1)
        }
    }

    /**
     * Runs the aggregated-impression migration helper on IO; failures are only logged, so a
     * partial migration is not rolled back here.
     */
    suspend fun migrateAggregatedImpressionData(
        aggregatedImpressions: Map<Long, Pair<Long, Long>>,
        currentTimeStamp: Long
    ) {
        try {
            withContext(Dispatchers.IO) {
                migrateAggregatedImpressionDataBackground(
                    aggregatedImpressions,
                    this@HistoricClientModel,
                    currentTimeStamp
                )
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Runs the puzzle migration helper on IO; the logged message includes timeToPuzzleClearNCount
     * from the migration data.
     */
    suspend fun migrateAggregatedPuzzleData(migrationData: HistoricClientMigration) {
        try {
            withContext(Dispatchers.IO) {
                migrateAggregatedPuzzleDataBackground(migrationData, this@HistoricClientModel)
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception(
                "mediation log: adsSdk: historic client: migrateAggregatedPuzzleData:" +
                        "${migrationData.timeToPuzzleClearNCount} :: Exception: $e ", e
            ))
        }
    }

    /**
     * Appends historic entries after any entries already present, keeping a newest-first order
     * only if the input is newest-first. Each pair's first value goes through
     * convertToMilliSeconds as an Int, and the second becomes the crash count.
     */
    fun migrateCrashesData(historicCrashesData: List<Pair<Long, Long>>) {
        try {
            for (crashesData in historicCrashesData) {
                val data = CrashesData(
                    MediationUtil.convertToMilliSeconds(crashesData.first.toInt()),
                    crashesData.second.toInt()
                )
                this.crashesData.add(data)
                // After reaching 100 it drops the last entry and stops, so later pairs in the
                // input are ignored.
                if (this.crashesData.size >= 100) {
                    this.crashesData.removeLastOrNull()
                    break
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Runs the impression-level migration helper on IO with the given timestamp; errors are logged
     * and swallowed.
     */
    suspend fun migrateImpsData(impressionsData: List<Double>, currentTimeStamp: Long) {
        try {
            withContext(Dispatchers.IO) {
                migrateImpsDataBackground(impressionsData, this@HistoricClientModel, currentTimeStamp)
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /*Puzzle clear data from older version is added to puzzle clear details
    * Interstitial shown value is taken from the stored interstitial relation.*/
    fun migratePuzzleData(migrationData: HistoricClientMigration) {
        try {
            // index walks the three parallel lists together. Positions past the end of either of
            // the two other lists are skipped, so only the overlapping length is migrated.
            var index = 0
            for (_type in migrationData.last100PuzzleType) {
                if (index < migrationData.last100PuzzleType.size
                    && index < migrationData.last100PuzzleClearTime.size
                    && index < migrationData.last100PuzzleClearInterstitialRelation.size
                ) {
                    val puzzleClearData = PuzzleClearData(
                        migrationData.last100PuzzleType[index],
                        migrationData.last100PuzzleClearTime[index].toInt(),
                        migrationData.last100PuzzleClearInterstitialRelation[index].toInt() == 1
                    )
                    puzzleClearDetails.add(puzzleClearData)
                    //Maximum 100 data would be able to save
                    if (puzzleClearDetails.size >= 100) {
                        puzzleClearDetails.removeLastOrNull()
                        break
                    }
                }
                index++
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    fun onWalletBalanceUpdate(balance: Long){
        userData.walletBalance = balance
    }

    /**
     * Only the in-memory list is cleared; the stored JSON keeps the old entries until saveData
     * runs.
     */
    fun resetCrashesDataForUser() {
        crashesData.clear()
    }

    /**
     * Truncates the database and clears the puzzle-clear and crash lists. userData and the three
     * day maps are kept. saveData then runs so the stored JSON matches the cleared lists.
     */
    suspend fun resetHistoricData() {
        DataBaseHelper.truncateDatabase()
        // Not clearing common data
        puzzleClearDetails.clear()
        crashesData.clear()
        saveData()
    }

    /**
     * Writes all six in-memory structures under the same keys that init reads; renaming a key here
     * without changing init would lose that data on the next launch. Encoding happens under
     * saveDataLock.
     */
    suspend fun saveData() {
        try {
            saveDataLock.withLock {
                settings.putString(
                    "PUZZLE_CLEARS_DATA_STORE", Json.encodeToString(
                        ListSerializer(PuzzleClearData.serializer()), puzzleClearDetails
                    )
                )
                settings.putString("USER_DATA_STORE", Json.encodeToString(UserData.serializer(), userData))
                settings.putString(
                    "CRASHES_DATA_STORE",
                    Json.encodeToString(ListSerializer(CrashesData.serializer()), crashesData)
                )
                settings.putString(
                    "AD_UNIT_DAY_DATA",
                    Json.encodeToString(AdUnitDayData.serializer(), adUnitDayData)
                )
                settings.putString(
                    "AD_TYPE_DAY_DATA",
                    Json.encodeToString(AdTypeDayRequest.serializer(), adTypeDayData)
                )
                settings.putString(
                    "GAME_REQUEST_DAY_DATA",
                    Json.encodeToString(GameRequestDayData.serializer(), gameRequestDayData)
                )
            }
        } catch (e: Exception) {
            // Any encoding or storage error is logged with the current crash list; nothing is
            // retried, and keys written before the failure stay written.
            AdmonMediation.getInstance().admonConfig.logException(Exception(
                "mediation log: adsSdk: historicClient: saveData getting " +
                        "null in crashes: $crashesData", e
            ))
        }
    }

    /**
     * Overwrites the payer, subscriber, no-ads, puzzle number and last-purchase fields. The
     * lifetime IAP sum is only raised: with 10.0 stored, an incoming 8.0 leaves 10.0, while 12.0
     * replaces it.
     */
    fun setUserData(
        isPayer: Boolean, totalIapAmt: Double, lastUserPurchaseTime: Long,
        isSubscriber: Boolean, isNoAdsPayerStatus: Boolean, puzzleNumber: Int
    ) {
        userData.isUserPayer = isPayer
        userData.isUserSubscriber = isSubscriber
        userData.isNoAdsPackageBuyer = isNoAdsPayerStatus
        userData.puzzleNumber = puzzleNumber
        userData.lastPurchaseTimeStamp = lastUserPurchaseTime
        if (totalIapAmt > userData.lifetimeIapRevenueSum) {
            userData.lifetimeIapRevenueSum = totalIapAmt
        }
        Logger.d(
            "mediation log: adsSdk: purchase: sessionStart: LastUserPurchase time: ${userData.lastPurchaseTimeStamp}" +
                    " totalIapAmt: ${userData.lifetimeIapRevenueSum}"
        )
    }

    /**
     * Passes 100 to each table's get query and logs the results, then logs userData and the
     * puzzle-clear list. It changes no state.
     */
    suspend fun showAllImpressionData() {
        try {
            withContext(Dispatchers.IO) {
                val impData = database.impressionLevelDataQueries.get(100).executeAsList()
                Logger.d("mediation log: adsSdk: impression Historical data: $impData")

                val aggregateData =
                    database.aggregatedImpressionDataQueries.get(100).executeAsList()
                Logger.d("mediation log: adsSdk: aggregate Historical data: $aggregateData")

                val puzzleAggregateData =
                    database.aggregatedGameDataQueries.get(100).executeAsList()
                Logger.d("mediation log: adsSdk: aggregate puzzle data: $puzzleAggregateData")

                val adUnitAggregateData =
                    database.aggregatedAdUnitDataQueries.get(100).executeAsList()
                Logger.d("mediation log: adsSdk: aggregate adUnit data: $adUnitAggregateData")

                Logger.d("mediation log: adsSdk: user data: $userData")

                Logger.d("mediation log: adsSdk: aggregate puzzleClearData: $puzzleClearDetails")

            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /*Updates the aggregated impression values in the database for an impression*/
    suspend fun updateAggregatedValuesForImpression(
        data: ImpressionData, newRevenue: Double, newImps: Long, newClicks: Long
    ) {
        // Gives the impression and the new revenue, impression and click values to the background
        // helper on IO; failures are logged only.
        try {
            withContext(Dispatchers.IO) {
                updateAggregatedValuesForImpressionBackground(
                    data,
                    this@HistoricClientModel,
                    newRevenue,
                    newImps,
                    newClicks
                )
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /*Crashes data give crashes on date, setting crashes count to particular dau for day*/
    fun updateCrashesData(midNightTimeStamp: Int, crashesCount: Int) {
        // No entry is ever created here: a stamp with no matching entry is silently ignored, as is
        // an empty list.
        if (crashesData.size == 0)
            return
        for (crashesIndex in 0 until crashesData.size) {
            // The Int stamp goes through convertToMilliSeconds before the comparison, and only the
            // first matching entry is updated.
            if (crashesData[crashesIndex].midNightTimeStamp == MediationUtil.convertToMilliSeconds(midNightTimeStamp)) {
                crashesData[crashesIndex].crashesCount = crashesCount
                break
            }
        }
    }

    /**
     * The three writes run in sequence, and each catches its own exceptions. A failed
     * impression-level insert therefore does not stop the day-level or lifetime updates.
     */
    suspend fun updateForAdImpression(data: ImpressionData) {
        updateImpressionLevelData(data)
        upsertDayLevelData(data)
        upsertLifetimeData(data)
    }

    /*Resetting last N data if it cross it's limit & Storing new impression parameters*/
    suspend fun updateImpressionLevelData(data: ImpressionData) {
        try {
            withContext(Dispatchers.IO) {
                // The cap depends only on adType; see getImpressionLimitForAdType.
                val maxImpressionLongTime = getImpressionLimitForAdType(data.adType.toInt())
                val impsCount = database.impressionLevelDataQueries.getRecordCount(
                    data.adType, data.gamePlacement, data.mediationSource
                ).executeAsOneOrNull()
                // The count is checked before the new insert. For example, with adType 2, 501
                // existing rows exceed 500 and checkImpressionLimit runs; with exactly 500 rows it
                // does not.
                if (impsCount != null && impsCount > maxImpressionLongTime) {
                    database.impressionLevelDataQueries.checkImpressionLimit(
                        data.adType, data.gamePlacement, data.mediationSource
                    )
                }
                val impressionData = database.impressionLevelDataQueries.getImpression(
                    data.adType, data.gamePlacement, data.mediationSource, data.timeStamp
                ).executeAsOneOrNull()
                // A row with the same key and timestamp counts as a duplicate; it is reported
                // through trackCounter instead of being inserted a second time.
                if (impressionData == null) {
                    database.impressionLevelDataQueries.insert(
                        data.adType, data.gamePlacement, data.mediationSource, data.revenue,
                        data.timeStamp, data.multiplier
                    )
                } else {
                    AdmonMediation.getInstance().admonConfig.trackCounter(
                        "ad_tracking_debug", "historic_debug",
                        "impression_already_present", data.toString(), "", "", ""
                    )
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: adsSdk: historic client: updateImpressionLevelData:" +
                            " Data: $data Exception: $e"
                )
            )
        }
    }

    /*Stores an iap purchase of the user*/
    fun updateUserPurchase(amount: Double, isSubscriber: Boolean, isNoAdsPayer: Boolean) {
        // Records the purchase time with localTimestampMs and marks the user as a payer,
        // regardless of the amount.
        userData.lastPurchaseTimeStamp = MediationUtil.localTimestampMs
        userData.isUserPayer = true
        userData.lifetimeIapRevenueSum += amount
        val todayDayMidnightTS = MediationUtil.todayMidNightTimeStampLocalMs
        // Purchases are summed per local-midnight key. For example, 1.99 and then 4.99 on the same
        // day store 6.98 under that day's key.
        userData.dayLevelIapSum[todayDayMidnightTS] =
            (userData.dayLevelIapSum[todayDayMidnightTS] ?: 0.0) + amount
        // The subscriber and no-ads flags can only be switched on here; setUserData is the only
        // method that can clear them.
        if (isSubscriber)
            userData.isUserSubscriber = true
        if (isNoAdsPayer)
            userData.isNoAdsPackageBuyer = true
        Logger.d(
            "mediation log: adsSdk: purchase: " +
                    "currentPurchase: LastUserPurchase time: ${userData.lastPurchaseTimeStamp}" +
                    " totalIapAmt: ${userData.lifetimeIapRevenueSum} currentPurchaseAmt: $amount"
        )
    }

    /*Called on adUnit request, load, load fail */
    suspend fun upsertAdUnitData(
        adUnitName: String,
        newReq: Long,
        newLoads: Long,
        newLoadFails: Long
    ) {
        // The lock is held across the IO switch, so ad-unit updates for request, load and
        // load-fail events run one after another.
        adUnitDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertAdUnitDataBackground(
                        this@HistoricClientModel,
                        adUnitName,
                        newReq,
                        newLoads,
                        newLoadFails
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception(
                        "mediation log: adsSdk: historic Client : upsertAdUnitData: $adUnitName:$newReq:$newLoads:$newLoadFails Exception: $e", e
                    )
                )
            }
        }
    }

    suspend fun upsertUserWalletBalance(walletBalance: Long, currentTimeStamp: Long) {
        try {
            withContext(Dispatchers.IO) {
                // There is one "main" row per currentTimeStamp. The first call inserts the balance
                // itself; later calls pass only the change. For example, with 50 stored, a new
                // balance of 80 passes 30 to incrementData.
                val data =
                    database.aggregatedGameDataQueries.getData(currentTimeStamp, "main")
                        .executeAsOneOrNull()
                if (data == null) {
                    //Insert New
                    database.aggregatedGameDataQueries.insert(
                        currentTimeStamp, "main", 0, 0, walletBalance
                    )
                } else {
                    //Update Amt
                    database.aggregatedGameDataQueries.incrementData(
                        0, 0, walletBalance - data.walletBalance, currentTimeStamp, "main"
                    )
                }
                // The in-memory balance changes only after the database write succeeds; a failure
                // leaves it at the old value.
                userData.walletBalance = walletBalance
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }

    }

    /*Marks interstitial as shown for the latest puzzle clear*/
    suspend fun updateInterstitialSeenOnPuzzleClear() {
        // The return inside withLock exits the whole method and releases the lock. An empty list
        // means there is no clear to mark.
        saveDataLock.withLock {
            if (puzzleClearDetails.size < 1) return
            // Index 0 is the most recent clear, because upsertPuzzleClearData inserts at the
            // front.
            puzzleClearDetails[0].isInterstitialShown = true
        }

    }

    suspend fun upsertPuzzleClearData(puzzleClearData: PuzzleClearData) {
        saveDataLock.withLock {
            // The list is updated under the lock before the database write, so the in-memory entry
            // stays even if the write below fails.
            puzzleClearDetails.add(0, puzzleClearData)
            //We can remove the data if stored data is more than 3 months
            if (puzzleClearDetails.size >= 100) {
                // Dropping the oldest entry at size 100 keeps at most 99 clears in memory.
                puzzleClearDetails.removeLastOrNull()
            }
        }
        // The day stamp is read before switching to IO, so the clear is filed under the day on
        // which the call began.
        val todayMidNightTimeStampLocalMs = MediationUtil.todayMidNightTimeStampLocalMs
        try {
            withContext(Dispatchers.IO) {
                upsertPuzzleClearDataBackground(
                    this@HistoricClientModel, todayMidNightTimeStampLocalMs, puzzleClearData
                )
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Returns 500 for adType 2 and 100 for every other type; updateImpressionLevelData uses the
     * result as its row cap.
     */
    private fun getImpressionLimitForAdType(adType: Int): Int {
        var impressionLimit = 100
        if (adType == 2) {
            impressionLimit = 500
        }
        return impressionLimit
    }

    /**
     * The order of these steps matters. userData must exist before checkAndUpdateUserInstallTime
     * and the calenderDayForUser reads, and the day maps must be loaded before the day-change
     * check can replace them. JSON that no longer decodes with these serializers throws out of the
     * constructor.
     */
    init {
        /*When SDK is initialised get all data present to state, like which day to start from*/

        //Retrieve PuzzleClearData
        val historicDataFromStore = settings.getStringOrNull("PUZZLE_CLEARS_DATA_STORE")
        if (historicDataFromStore != null) {
            // Without a stored value, the field keeps its empty-list initializer.
            puzzleClearDetails = Json.decodeFromString(
                ListSerializer(
                    PuzzleClearData.serializer()
                ), historicDataFromStore
            ).toMutableList()
        }

        //Retrieve Crashes Data
        val crashesDataFromStore = settings.getStringOrNull("CRASHES_DATA_STORE")
        // A missing store gives an empty crash list, so createNewDauData adds today's entry on its
        // first call.
        crashesData = if (crashesDataFromStore != null) {
            Json.decodeFromString(
                ListSerializer(
                    CrashesData.serializer()
                ), crashesDataFromStore
            ).toMutableList()

        } else {
            mutableListOf()
        }

        //Retrieve UserData Data
        val userDataFromStore = settings.getStringOrNull("USER_DATA_STORE")
        userData = if (userDataFromStore != null) {
            Json.decodeFromString(UserData.serializer(), userDataFromStore)
        } else {
            // A fresh UserData is built when nothing is stored; checkAndUpdateUserInstallTime, run
            // next, handles an install stamp of -1.
            UserData(-1L, false, false, 0.0, LinkedHashMap(), false, -1, 0, -1L, -1L)
        }

        //check for user install timestamp validity and update it accordingly
        checkAndUpdateUserInstallTime()

        try {
            // Reads the calendar day through featureController.historicClient and also from this
            // instance, and sends both values to trackCounter. Failures here are logged and do not
            // stop init.
            val userCalenderDay =
                AdmonMediation.getInstance().featureController.historicClient.calenderDayForUser
            AdmonMediation.getInstance().admonConfig.trackCounter(
                "ad_tracking_debug", "calendar_day", calenderDayForUser.toString(),
                userCalenderDay.toString(), "", "", ""
            )
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }

        //Retrieve adUnit Data
        val adUnitDataFromStore = settings.getStringOrNull("AD_UNIT_DAY_DATA")
        // The three day maps start as empty LinkedHashMaps when nothing is stored.
        adUnitDayData = if (adUnitDataFromStore != null) {
            Json.decodeFromString(AdUnitDayData.serializer(), adUnitDataFromStore)
        } else {
            AdUnitDayData(LinkedHashMap())
        }

        //Retrieve adTypeData Data
        val adTypeDataFromStore = settings.getStringOrNull("AD_TYPE_DAY_DATA")
        adTypeDayData = if (adTypeDataFromStore != null) {
            Json.decodeFromString(AdTypeDayRequest.serializer(), adTypeDataFromStore)
        } else {
            AdTypeDayRequest(LinkedHashMap())
        }

        //Retrieve game request Data
        val gameRequestDataFromStore = settings.getStringOrNull("GAME_REQUEST_DAY_DATA")
        gameRequestDayData = if (gameRequestDataFromStore != null) {
            Json.decodeFromString(GameRequestDayData.serializer(), gameRequestDataFromStore)
        } else {
            GameRequestDayData(LinkedHashMap())
        }

        // Reset Day Level data when day is changed
        val lastDauMidNightTimeStampLocalMs = settings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")
        // The reset runs only when a stored day stamp exists and differs from today. On the first
        // launch nothing is stored, so nothing is reset, but the maps are already empty.
        if (lastDauMidNightTimeStampLocalMs != null
            && lastDauMidNightTimeStampLocalMs.toLong() != MediationUtil.todayMidNightTimeStampLocalMs
        ) {
            //New DAU : Resetting session count
            userData.currentDaySessionCount = 0
            //New DAU : Reset ad unit Day data
            adUnitDayData = AdUnitDayData(LinkedHashMap())
            //New DAU : Reset ad type day data
            adTypeDayData = AdTypeDayRequest(LinkedHashMap())
            //New DAU : Reset game request day Data
            gameRequestDayData = GameRequestDayData(LinkedHashMap())
        }
        // Increment session count : user launch game in current DAU(New DAU is also an init session)
        userData.currentDaySessionCount++
        settings.putString(
            "LAST_DAU_MIDNIGHT_TIME_STORE",
            MediationUtil.todayMidNightTimeStampLocalMs.toString()
        )
    }
}
