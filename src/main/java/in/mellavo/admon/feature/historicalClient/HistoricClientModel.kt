/*
 * Keeps an ad-mediation client's history in two places and answers queries over it. Impression
 * rows, per-day and lifetime impression aggregates, per-day game rows, per-day ad-unit rows and
 * session rows live in the query objects of MainAppDatabase. Crash entries, puzzle clears, user
 * data and today's request counters live in memory; init decodes them from Settings as JSON, and
 * only saveData writes them back under the same keys. Database methods switch to Dispatchers.IO,
 * catch and log exceptions, and return sentinels such as -1, 0 or empty on failure.
 * Read-then-insert-or-increment paths are serialized by Mutexes, and the day counters are reset in
 * init when the stored midnight is not today's.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import com.russhwolf.settings.Settings

/**
 * Answers feature queries from the local MainAppDatabase (game data, sessions, impressions)
 * and from the in-memory user and game request data.
 */
class HistoricClientModel(
    val database: MainAppDatabase,
    private val settings: Settings
) {

    /**
     * Newest-first list of per-day crash counts: createNewDauData puts today's entry at index 0,
     * and the crash window readers index from there. The add-then-trim steps keep it at most 99
     * entries long.
     */
    private var crashesData : MutableList<CrashesData> = mutableListOf()
    /**
     * Newest-first list of puzzle clears, each marked with whether an interstitial followed it.
     * upsertPuzzleClearData prepends to it, and getNumPuzzlesClearedTillLastIT walks it from index
     * 0. The list is capped at 99 entries.
     */
    private var puzzleClearDetails : MutableList<PuzzleClearData>
    /**
     * Payer and subscriber flags, purchase data, wallet balance, puzzle number and IAP sums keyed
     * by day. Changes stay in memory until saveData encodes them to USER_DATA_STORE.
     */
    private var userData: UserData
    /**
     * Today's request counters keyed by ad unit name, ad type and game placement. incRequestCount
     * and incGameRequestCountForPlacement fill them. init replaces all three with empty maps when
     * the day has changed.
     */
    private var adUnitDayData: AdUnitDayData
    private var adTypeDayData: AdTypeDayRequest
    private var gameRequestDayData: GameRequestDayData
    private val logTag = "LocalDataManager"

    /**
     * Each lock wraps a get-then-insert-or-increment sequence. Without it, two concurrent calls
     * for the same key could both find no row and both insert. saveDataLock also guards
     * puzzleClearDetails while saveData encodes it.
     */
    private val dayLevelDataLock = Mutex()
    private val lifetimeDataLock = Mutex()
    private val adUnitDataLock = Mutex()
    private val saveDataLock = Mutex()

    init {

        // The decode is not inside a try, so a stored string that does not parse makes the
        // constructor throw. The same holds for every decode below.
        puzzleClearDetails = settings.getStringOrNull("PUZZLE_CLEARS_DATA_STORE")?.let { str ->
            val dataList : List<PuzzleClearData> = Json.decodeFromString(
                ListSerializer(PuzzleClearData.serializer()), str)
            return@let dataList.toMutableList()
        } ?: run {
            mutableListOf()
        }

        // When the key is absent, crashesData keeps its empty initializer.
        val crashesDataStr = settings.getStringOrNull("CRASHES_DATA_STORE")
        crashesDataStr?.let { str ->
            crashesData  = Json.decodeFromString(
                ListSerializer(CrashesData.serializer()), str).toMutableList()
        }

        userData = settings.getStringOrNull("USER_DATA_STORE")?.let {
            Json.decodeFromString(UserData.serializer(), it)
        } ?: run {
            // Positional defaults used when no user data is stored. Each position follows
            // UserData's constructor order.
            UserData(-1, false, false, 0.0,
                mutableMapOf(), false, -1, 0, -1, -1)
        }

        adUnitDayData = settings.getStringOrNull("AD_UNIT_DAY_DATA")?.let {
            Json.decodeFromString(AdUnitDayData.serializer(), it)
        } ?: run {
            AdUnitDayData(mutableMapOf())
        }

        adTypeDayData = settings.getStringOrNull("AD_TYPE_DAY_DATA")?.let {
            Json.decodeFromString(AdTypeDayRequest.serializer(), it)
        } ?: run {
            AdTypeDayRequest(mutableMapOf())
        }

        gameRequestDayData  = settings.getStringOrNull("GAME_REQUEST_DAY_DATA")?.let {
            Json.decodeFromString(GameRequestDayData.serializer(), it)
        } ?: run {
            GameRequestDayData(mutableMapOf())
        }

        // Day-scoped data is reset only when a stored midnight exists and differs from today's.
        val storedLastMidnightTime = settings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")?.toLong()
        // On the first run there is no stored midnight, so the freshly decoded values stay. A
        // stored midnight from an earlier day clears the three day maps, but only in memory until
        // saveData runs.
        if(storedLastMidnightTime != null && storedLastMidnightTime != MediationUtil.localMidnightTimestamp) {
            adUnitDayData = AdUnitDayData(mutableMapOf())
            adTypeDayData = AdTypeDayRequest(mutableMapOf())
            gameRequestDayData  = GameRequestDayData(mutableMapOf())
        }
        // Today's midnight is written on every construction. A second construction on the same day
        // therefore keeps the counters. A stored value that is not numeric makes toLong above
        // throw.
        settings.putString("LAST_DAU_MIDNIGHT_TIME_STORE", MediationUtil.localMidnightTimestamp.toString())
    }

    /**
     * Ad type 2 gets the banner limit. Every other value, including types not known here, gets the
     * full-screen limit. updateImpressionLevelData uses it to cap impression rows per key.
     */
    private fun getImpressionLimitForAdType(adType : Int) : Int {
        return when(adType) {
            2 -> {MediationConstants.BANNER_IMPRESSION_LIMIT}
            else -> { MediationConstants.FULL_SCREEN_IMPS_LIMIT }
        }
    }

    /**
     * The lock is held across the dispatcher switch, so the whole read-and-write in
     * upsertDayLevelDataBlock is serialized. A failure is logged and swallowed, so
     * updateForAdImpression still goes on to the lifetime update.
     */
    private suspend fun upsertDayLevelData(impressionData: ImpressionData) {
        dayLevelDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    // Day-level data for the impression is written on the IO dispatcher.
                    upsertDayLevelDataBlock(impressionData)
                }
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: upsertDayLevelData: Data: $impressionData", e)
            }
        }
    }

    /**
     * Keeps a single lifetime row per (adType, gamePlacement, mediationSource). Each call adds the
     * impression's revenue, one impression and its clicks.
     * updateAggregatedValuesForImpressionBlock and the migration path also call updateLifetime
     * without taking this lock.
     */
    private suspend fun upsertLifetimeData(data: ImpressionData) {
        try {
            lifetimeDataLock.withLock { withContext(Dispatchers.IO) {
                val lifeTimeData = database.aggregatedImpressionDataQueries.getLifetime(data.adType, data.gamePlacement, data.mediationSource).executeAsOneOrNull()
                // A row whose revenueSum is null takes the insert path, just as a missing row
                // does.
                if (lifeTimeData?.revenueSum != null) {
                    // update
                    database.aggregatedImpressionDataQueries.updateLifetime(
                        data.revenue,
                        1,
                        data.clicks,
                        data.adType,
                        data.gamePlacement,
                        data.mediationSource
                    )
                } else {
                    // Insert
                    database.aggregatedImpressionDataQueries.insertLifetime(
                        data.revenue,
                        1,
                        data.clicks,
                        data.adType,
                        data.gamePlacement,
                        data.mediationSource
                    )
                }
            } }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: upsertLifetimeData: Data: $data", e)
        }
    }

    /**
     * Prepends a zero-crash entry for today unless the head entry already carries today's
     * midnight. Example: [yesterday:3] becomes [today:0, yesterday:3]. When the list reaches 100
     * entries, the oldest is dropped.
     */
    fun createNewDauData() {
        if (crashesData.size == 0 || crashesData[0].midNightTimeStamp !=
            MediationUtil.getMidnightTimestamp()) {
            val todayDAUData = CrashesData(MediationUtil.getMidnightTimestamp(),0);
            crashesData.add(0, todayDAUData)
            if (crashesData.size >= 100) {
                crashesData.removeLastOrNull()
            }
        }
    }

    /**
     * Passes today's midnight as the cutoff to deletePreviousData on four tables. The
     * impression-level table is not part of this deletion.
     */
    suspend fun clearHistoricDataForAutomation() {
        withContext(Dispatchers.IO) {
            // keep only todays data and delete all previous data
            val midNightToday = MediationUtil.getMidnightTimestamp()
            database.aggregatedImpressionDataQueries.deletePreviousData(midNightToday)
            database.aggregatedGameDataQueries.deletePreviousData(midNightToday)
            database.aggregatedAdUnitDataQueries.deletePreviousData(midNightToday)
            database.sessionLevelDataQueries.deletePreviousData(midNightToday)
        }
    }

    /**
     * The three aggregated tables use a cutoff 28 midnights back. Session rows use a cutoff 8
     * midnights back. Each cutoff goes to the table's deletePreviousData query.
     */
    suspend fun clearPreviousData() {
        withContext(Dispatchers.IO) {
            // keep only last 28 days of data and delete all other historical data
            val last28DaysOfDataTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp(28)
            database.aggregatedImpressionDataQueries.deletePreviousData(last28DaysOfDataTimeStamp)
            database.aggregatedGameDataQueries.deletePreviousData(last28DaysOfDataTimeStamp)
            database.aggregatedAdUnitDataQueries.deletePreviousData(last28DaysOfDataTimeStamp)
            val last7DayOfDataTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp(8);
            database.sessionLevelDataQueries.deletePreviousData(last7DayOfDataTimeStamp)
        }
    }

    /**
     * Returns null when no request for this ad type was counted since the day counters were last
     * reset.
     */
    fun getAdTypeDayData(adType: Int): AdInfo? {
        return adTypeDayData.dayDataMap[adType]
    }

    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        return adUnitDayData.dayDataMap[adUnitName]
    }

    /**
     * Returns -1.0 when there is no row, when the average is null, or when the query throws.
     * Callers must treat a negative value as no data.
     */
    suspend fun getAverageRevenueNImps(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        count: Long
    ): Double {
        try {
            return withContext(Dispatchers.IO) {
                val averageRevenue = database.impressionLevelDataQueries.getNImpressionRevenueAverage(
                    adType,
                    gamePlacement,
                    mediationSource,
                    count
                )
                    .executeAsOneOrNull()

                averageRevenue?.average_revenue ?: -1.0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAverageRevenueNImps", e)
        }

        return -1.0
    }

    /**
     * Sums revenue, impressions and clicks over the day rows in the range and returns them as
     * strings under revenue_sum, imps and clicks. Example: rows (0.5, 2, 0) and (0.25, 1, 1) give
     * revenue_sum "0.75", imps "3" and clicks "1". On failure the map is returned as filled so
     * far, which is normally empty.
     */
    suspend fun getAggregatedDataLastNDays(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        startTimeStamp: Long,
        endTimeStamp: Long
    ): Map<String, String> {
        val outputData: MutableMap<String, String> = mutableMapOf()
        try {
            return withContext(Dispatchers.IO) {
            var revenue: Double = 0.0
            var impressions: Int = 0
            var clicks: Int = 0
            val list = database.aggregatedImpressionDataQueries.getLatestNDaysData(
                adType,
                gamePlacement,
                mediationSource,
                startTimeStamp,
                endTimeStamp
            )
                .executeAsList()
                list.forEach {
                    revenue += it.revenueSum;
                    impressions += it.countOfImpressions.toInt()
                    clicks += it.clicks.toInt()
                }
                outputData["revenue_sum"] = revenue.toString()
                outputData["clicks"] = clicks.toString()
                outputData["imps"] = impressions.toString()
                outputData
                }

        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAdRevenueSumLastNDays", e)
        }
        return outputData
    }

    /**
     * Counts the "main" game rows in the range; upsertUserWalletBalance is the method that writes
     * rows with that type. This runs on the caller's thread with no try, so query exceptions reach
     * the caller.
     */
    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        val aggregatedRows = database.aggregatedGameDataQueries
            .getLatestNDaysData(startTimeStamp, endTimeStamp, "main")
            .executeAsList()

        return aggregatedRows.size
    }

    /**
     * maxImps is passed before minImps, in the order the query's parameters expect. Failures go to
     * admonConfig.logException rather than Logger. The result stays -1.0 on a null row or an
     * exception.
     */
    suspend fun getAvgRevenue(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        minImps: Long,
        maxImps: Long,
        useMultiplier: Long,
    ): Double {
        var avgRevenue: Double = -1.0
        try {
            withContext(Dispatchers.IO) {
                avgRevenue = database.impressionLevelDataQueries
                    .getParameterizedAverageRevenue(
                        adType,
                        gamePlacement,
                        mediationSource,
                        maxImps, minImps, useMultiplier
                    ).executeAsOneOrNull() ?: -1.0
            }
        }catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
        return avgRevenue
    }

    // Mean of the positive wallet balances recorded for the days in range; 0 when there are none.
    suspend fun getAvgWalletBalanceLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        try {
            return withContext(Dispatchers.IO) {
                var positiveDays = 0
                var balanceSum = 0L
                for (row in database.aggregatedGameDataQueries
                    .getLatestNDaysData(startTimeStamp, endTimeStamp, "main").executeAsList()) {
                    // Days with a zero or negative balance are neither summed nor counted.
                    if (row.walletBalance > 0L) {
                        balanceSum += row.walletBalance
                        positiveDays++
                    }
                }
                // Example: balances 100, 0 and 50 give 150 / 2 = 75.0.
                if (positiveDays > 0) balanceSum.toDouble() / positiveDays else 0.0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAvgWalletBalanceLastNDays", e)
        }
        return 0.0
    }

    /**
     * Returns 0 both for an empty range and for a failed query.
     */
    suspend fun getDistinctSessionDayCount(fromTimestamp: Long, toTimestamp: Long): Int {
        try {
            return withContext(Dispatchers.IO) {
                database.sessionLevelDataQueries
                    .getDistinctDayCountInRange(fromTimestamp, toTimestamp)
                    .executeAsOneOrNull()?.toInt() ?: 0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getDistinctSessionDayCount", e)
        }
        return 0
    }

    /**
     * Reads today's counter for a placement, which incGameRequestCountForPlacement increments.
     * Returns null until the first request that day.
     */
    fun getGameRequestCountForPlacement(placement: Int): AdInfo? {
        return gameRequestDayData.dayDataMap[placement]
    }

    /**
     * Adds each day sum whose key lies in the inclusive range. Keys are the local midnights
     * written by updateUserPurchase, so the bounds should be midnights too. Example: {D1: 2.0, D2:
     * 3.0} with the range D1..D1 gives 2.0. The lookup uses a key taken from the map itself.
     */
    fun getIapSumLastNDays(startDay: Long, endDay: Long): Double {
        try {
            var iapSum = 0.0
            for (day in userData.dayLevelIapSum.keys) {
                if (day in startDay..endDay) {
                    iapSum += userData.dayLevelIapSum[day]!!
                }
            }
            return iapSum
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getIapSumLastNDays", e)
            return 0.0
        }
    }

    /**
     * Returns -1 rather than 0 on a null result or a failure, so an empty table can be told apart
     * from an error.
     */
    suspend fun getImpressionCount(adType: Long, gamePlacement: Long, mediationSource: Long): Int {
        try {
            return withContext(Dispatchers.IO) {
                val recordCount = database.impressionLevelDataQueries
                    .getRecordCount(adType, gamePlacement, mediationSource)
                    .executeAsOneOrNull()
                if (recordCount != null) recordCount.toInt() else -1
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getImpressionCount", e)
        }
        return -1
    }

    /**
     * Follows the same -1 convention as getImpressionCount for a null count or an exception.
     */
    suspend fun getImpsSinceTimeStamp(adType: Long, gamePlacement: Long, mediationSource: Long, timeStamp: Long): Int {
        return try {
            withContext(Dispatchers.IO) {
                database.impressionLevelDataQueries.getImpsCountSinceTimeStamp(
                    adType,
                    gamePlacement,
                    mediationSource,
                    timeStamp
                ).executeAsOneOrNull()?.toInt() ?: -1
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            -1
        }
    }

    /**
     * Gets the latest DAU day timestamp recorded relative to the local midnight,
     * or 0 when there is none or the query fails.
     */
    suspend fun getLastDauMidNightTimeStamp(): Long {
        return try {
            return withContext(Dispatchers.IO) {
                val d =
                    database.aggregatedGameDataQueries.getLastDauDayTimeStamp(MediationUtil.localMidnightTimestamp)
                        .executeAsOneOrNull()?.MAX
                d ?: 0L
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getLastDauMidNightTimeStamp", e)
            0
        }
    }

    /**
     * The first value is the number of rows actually returned, which can be below count. Example:
     * count 5 with 3 stored rows gives (3, sum of their revenue). The counters are captured and
     * mutated inside the IO block, and a failure yields (0, 0.0).
     */
    suspend fun getLastNImpsRevenueSum(adType: Long, gamePlacement: Long, mediationSource: Long, count: Int): Pair<Int, Double> {
        var impsCount = 0
        var totalRevenue = 0.0
        return try {
            withContext(Dispatchers.IO) {
                val imprs = database.impressionLevelDataQueries.getNImpressionsOfType(
                    adType,
                    gamePlacement,
                    mediationSource,
                    count.toLong()
                ).executeAsList()
                imprs.forEach {
                    impsCount++
                    totalRevenue += it.revenue
                }
                Pair(impsCount, totalRevenue)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            Pair(0, 0.0)
        }
    }

    /**
     * Returns null when no lifetime row exists. Null columns become "0". After an exception the
     * caller gets the all-"0" default map.
     */
    suspend fun getLifetimeData(adType: Long, gamePlacement: Long, mediationSource: Long): Map<String, String>? {
        val dataMap = mutableMapOf("revenue_sum" to "0", "clicks" to "0", "imps" to "0")
        try {
            return withContext(Dispatchers.IO) {
                val res = database.aggregatedImpressionDataQueries.getLifetime(adType, gamePlacement, mediationSource)
                    .executeAsOneOrNull() ?: return@withContext null
                dataMap["revenue_sum"] = res.revenueSum?.toString() ?: "0"
                dataMap["clicks"] = res.clicks?.toString() ?: "0"
                dataMap["imps"] = res.countOfImpressions?.toString() ?: "0"
                dataMap
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getLifetimeData", e)
        }
        return dataMap
    }

    /**
     * For revert_logic and phase_logic the window starts at index 1, skipping the newest entry;
     * otherwise it starts at 0. endIndex is clamped to the list size. Example: 4 entries,
     * numOfDays 5, phase_logic gives start 1 and end min(6, 4) = 4, so indices 1 to 3. A negative
     * numOfDays leaves the loop empty.
     */
    fun getTotalCrashesForDauDays(numOfDays: Int , logicToRun : String): Int{
        var totalCrashes =0
        val startIndex = if (logicToRun == "revert_logic" || logicToRun == "phase_logic") {
            1 // Start from the second element
        } else {
            0 // Start from the first element
        }
        val endIndex = minOf(numOfDays + startIndex, crashesData.size)
        for (i in startIndex until endIndex) {
            totalCrashes += crashesData[i].crashesCount.toInt()
        }
        return totalCrashes    }

    fun getTotalCrashesEntries(): Int{
        return crashesData.size
    }

    /**
     * The crash entries in the same window as getTotalCrashesForDauDays, newest first.
     */
    fun getCrashesForDauDays(numOfDays: Int, logicToRun: String): List<CrashesData> {
        // drop and take tolerate a list shorter than the window. A negative numOfDays makes take
        // throw IllegalArgumentException.
        val startIndex = if (logicToRun == "revert_logic" || logicToRun == "phase_logic") 1 else 0
        return crashesData.drop(startIndex).take(numOfDays)
    }

    // Puzzle
     fun getPuzzleNumber(): Int{
        return userData.puzzleNumber
    }

    // User
    fun getUserPayerStatus(): Boolean {
        // This is also true for subscribers and no-ads buyers, because setUserData ORs those flags
        // into it.
        return userData.isUserPayer
    }

    fun getUserSubscriptionStatus(): Boolean {
        return userData.isUserSubscriber
    }

    fun getUserNoAdsStatus(): Boolean {
        return userData.isNoAdsPackageBuyer
    }

    /**
     * updateUserPurchase adds to this value, and setUserData only ever raises it.
     */
    fun getTotalIapRev() : Double{
        return userData.lifetimeIapRevenueSum
    }
    fun getWalletBalance() : Long{
        return userData.walletBalance
    }

    // Returns (total puzzle count, total puzzle clear time) for the given range and puzzle type
    suspend fun getPuzzleClearDetailsLastNDays(
        startTimeStamp: Long,
        endTimeStamp: Long,
        puzzleType: String
    ): Pair<Long, Long> {
        try {
            return withContext(Dispatchers.IO) {
                var puzzleClearTime = 0L
                var puzzleCount = 0L
                val aggregatedGameData =
                    database.aggregatedGameDataQueries.getLatestNDaysData(
                        startTimeStamp,
                        endTimeStamp,
                        puzzleType
                    ).executeAsList()
                // Every row of the given type in the range is summed. Example: rows (count 2, time
                // 100) and (count 1, time 40) give Pair(3, 140).
                for (data in aggregatedGameData) {
                    puzzleClearTime += data.puzzleClearTime
                    puzzleCount += data.puzzleCount
                }
                Pair(puzzleCount, puzzleClearTime)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getPuzzleClearDetailsLastNDays", e)
        }
        return Pair(0L,0L)
    }


    /**
     * Walks from the newest clear, counting clears of the listed types until the first listed
     * clear that has an interstitial, and returns that count. Example: [A no, B no, A no, A shown]
     * with types [A] gives 2. With no such marked clear, including an empty list, it returns -1.
     * It returns 0 only after an exception.
     */
    fun getNumPuzzlesClearedTillLastIT(puzzleType: List<String>) : Int{
        try {
            var numPuzzlesClearedTillLastIT = 0

            for (puzzleClearData in puzzleClearDetails) {
                if (puzzleType.contains(puzzleClearData.puzzleClearType) ) {
                    if (!puzzleClearData.isInterstitialShown) {
                        numPuzzlesClearedTillLastIT++
                    } else {
                        return numPuzzlesClearedTillLastIT
                    }
                }
            }
            return -1
        }catch (e : Exception){
            Logger.e("Feature:", "HistoricalClient: getNumPuzzlesClearedTillLastIT", e)
        }
        return 0
    }

    /**
     * Returns the revenues in the order getNImpressionsOfType returns the rows, or an empty list
     * on failure.
     */
    suspend fun getRevenueLatestNImps(adType: Long, gamePlacement: Long , mediationSource : Long, count: Long): MutableList<Double> {
        try {
            return withContext(Dispatchers.IO)
            {
                 database.impressionLevelDataQueries.getNImpressionsOfType(adType,gamePlacement,mediationSource,count).executeAsList().map { it.revenue }.toMutableList()
         }}
        catch (e : Exception){
            Logger.e("Feature:", "HistoricalClient: getRevenueLatestNImps", e)
        }
        return mutableListOf()
    }

    /**
     * Days whose maxDuration is null are dropped, so the list can be shorter than the number of
     * days.
     */
    suspend fun getMaxSessionDurationPerDay(dayCount :Long, fromTimestamp:Long, toTimestamp:Long) : List<Long>{
        try{
            return withContext(Dispatchers.IO){
                database.sessionLevelDataQueries.getMaxSessionDurationPerDay( fromTimestamp,toTimestamp, dayCount).executeAsList().mapNotNull { it.maxDuration }
                        }
                    }catch (e:Exception){
            Logger.e("Feature:", "HistoricalClient: getMaxSessionDurationPerDay", e)
        }
        return emptyList()
    }


    /**
     * A new key starts at AdInfo(1); an existing key is incremented. There is no lock here, and
     * the counts are persisted only by saveData.
     */
    fun incRequestCount(adUnitName: String, adType: Int){
        //For ad unit name
        if(adUnitDayData.dayDataMap.containsKey(adUnitName)){
            adUnitDayData.dayDataMap[adUnitName]!!.requestCount++
        }else{
            adUnitDayData.dayDataMap.put(adUnitName, AdInfo(1))
        }

        //For ad type
        if(adTypeDayData.dayDataMap.containsKey(adType)){
            adTypeDayData.dayDataMap[adType]!!.requestCount++
        }else{
            adTypeDayData.dayDataMap.put(adType, AdInfo(1))
        }
    }

    /**
     * Uses the same start-at-one or increment rule for placement counters.
     */
    fun incGameRequestCountForPlacement(placement: Int){
          if(gameRequestDayData.dayDataMap.containsKey(placement)){
              gameRequestDayData.dayDataMap[placement]!!.requestCount++
          }
        else{
            gameRequestDayData.dayDataMap.put(placement, AdInfo(1))
          }
    }

    /**
     * softLaunch is stored as 1 or 0 because the column takes a Long.
     */
    suspend fun insertSessionData(sessionData: SessionData) {
        try {
            withContext(Dispatchers.IO) {
                database.sessionLevelDataQueries.insert(
                    sessionData.appStartTime,
                    sessionData.appPauseTime,
                    sessionData.timeSpentOnAds,
                    if (sessionData.softLaunch) 1L else 0L
                )
                Logger.d("Feature:", "HistoricalClient: insertSessionData: $sessionData")
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: insertSessionData: $sessionData", e)
        }
    }

    /**
     * Each map entry is a timestamp mapped to a (revenue, count) pair.
     * migrateAggregatedImpressionDataBlock converts and writes them.
     */
    suspend fun migrateAggregatedImpressionData(lastOneHourImpsData: MutableMap<Long, Pair<Double, Int>>, adType: Long) {
        try {
            withContext(Dispatchers.IO) {
                migrateAggregatedImpressionDataBlock(lastOneHourImpsData, adType)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateAggregatedImpressionData", e)
        }
    }

    suspend fun migrateAggregatedPuzzleData(migration: HistoricClientMigration) {
        try {
            withContext(Dispatchers.IO) {
                migrateAggregatedPuzzleDataBlock(migration)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateAggregatedPuzzleData", e)
        }
    }

    /**
     * Entries are appended at the oldest end of the newest-first list, with timestamps converted
     * to milliseconds. Once the list reaches 100, the last entry, which is the one just appended,
     * is removed and the whole migration stops. The list therefore ends at 99.
     */
    fun migrateCrashesData(historicCrashesData: List<Pair<Number, Number>>) {
        // (session time in seconds -> crash number)
        try {
            historicCrashesData.forEach {
                val crash = CrashesData(
                    MediationUtil.convertToMilliSeconds(it.first.toLong()),
                    it.second.toInt()
                )
                crashesData.add(crash)
                if (crashesData.size >= 100) {
                    crashesData.removeLastOrNull()
                    return
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateCrashesData", e)
        }
    }

    suspend fun migrateImpsData(last100ImpressionCpm: List<Double>, adType: Long) {
        try {
            withContext(Dispatchers.IO) {
                migrateImpsDataBlock(last100ImpressionCpm, adType)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateImpsData", e)
        }
    }

    fun migratePuzzleData(migrationData: HistoricClientMigration) {
        try {
            // The three lists are combined by index. Indices beyond either of the other two lists
            // are skipped. A relation value of 1 marks an interstitial as shown.
            migrationData.last100PuzzleType.forEachIndexed { currentIndex, _ ->
                if (currentIndex < migrationData.last100PuzzleType.size &&
                    currentIndex < migrationData.last100PuzzleClearTime.size &&
                    currentIndex < migrationData.last100PuzzleClearInterstitialRelation.size
                ) {
                    val clearTimeData = PuzzleClearData(
                        migrationData.last100PuzzleType[currentIndex],
                        migrationData.last100PuzzleClearTime[currentIndex].toLong(),
                        migrationData.last100PuzzleClearInterstitialRelation[currentIndex].toInt() == 1
                    )
                    puzzleClearDetails.add(clearTimeData)

                    // As with crashes, reaching 100 removes the entry just appended and ends the
                    // migration.
                    if (puzzleClearDetails.size >= 100) {
                        puzzleClearDetails.removeLastOrNull()
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migratePuzzleData", e)
        }
    }

    /**
     * Updates memory only; upsertUserWalletBalance also writes the day row.
     */
    fun onWalletBalanceUpdate(totalBalance: Long) {
        userData.walletBalance = totalBalance
    }

    fun resetCrashesDataForUser() {
        crashesData.clear()
    }

    /**
     * userData and the day counters are left untouched and are written back unchanged by saveData.
     */
    suspend fun resetHistoricData() {
        DataBaseHelper.truncateDatabase()
        puzzleClearDetails.clear()
        crashesData.clear()
        saveData()
    }

    /**
     * Encodes all six in-memory structures to their Settings keys while holding saveDataLock. The
     * writes do not switch dispatcher. If an encode throws, the keys already written keep their
     * new values.
     */
    suspend fun saveData() {
        try {
            saveDataLock.withLock {
                settings.putString(
                    "PUZZLE_CLEARS_DATA_STORE",
                    Json.encodeToString(ListSerializer(PuzzleClearData.serializer()), puzzleClearDetails)
                )
                settings.putString("USER_DATA_STORE", Json.encodeToString(UserData.serializer(), userData))
                settings.putString(
                    "CRASHES_DATA_STORE",
                    Json.encodeToString(ListSerializer(CrashesData.serializer()), crashesData)
                )
                settings.putString("AD_UNIT_DAY_DATA", Json.encodeToString(AdUnitDayData.serializer(), adUnitDayData))
                settings.putString("AD_TYPE_DAY_DATA", Json.encodeToString(AdTypeDayRequest.serializer(), adTypeDayData))
                settings.putString(
                    "GAME_REQUEST_DAY_DATA",
                    Json.encodeToString(GameRequestDayData.serializer(), gameRequestDayData)
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: saveData getting null in crashes: $crashesData", e)
        }
    }

    /**
     * Sets the number unconditionally, unlike setUserData, which ignores non-positive values.
     */
    fun setPuzzleNumber(puzzleNumber: Int) {
        userData.puzzleNumber = puzzleNumber
    }

      fun setUserData(
        userPayer: Boolean, lifeTimeRevSum: Double, purchaseTime: Long, isSubscriber: Boolean,
        noAdPurchase: Boolean, authorizedPuzzleNumber: Int
    ) {
        // A subscriber or no-ads buyer always counts as a payer.
        userData.isUserPayer = userPayer || isSubscriber || noAdPurchase
        userData.isUserSubscriber = isSubscriber
        userData.isNoAdsPackageBuyer = noAdPurchase

        // The purchase time and lifetime revenue only move upward. Example: stored revenue 10.0
        // and a passed 7.5 leave 10.0.
        if (purchaseTime > userData.lastPurchaseTimeStamp) {
            userData.lastPurchaseTimeStamp = purchaseTime
        }

        if (lifeTimeRevSum > userData.lifetimeIapRevenueSum) {
            userData.lifetimeIapRevenueSum = lifeTimeRevSum
        }

        // Update puzzle number only if it's a positive value (valid)
        if (authorizedPuzzleNumber > 0) {
            userData.puzzleNumber = authorizedPuzzleNumber
        }

    }

    /**
     * Logs up to 100 rows from each table along with the in-memory user and puzzle data.
     */
    suspend fun showAllImpressionData() {
        try {
            withContext(Dispatchers.IO) {
                val impressionData = database.impressionLevelDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: impression Historical data: $impressionData")

                val aggregateData = database.aggregatedImpressionDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: aggregate Historical data: $aggregateData")

                val puzzleData = database.aggregatedGameDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: aggregate puzzle data: $puzzleData")

                val adUnitData = database.aggregatedAdUnitDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: aggregate adUnit data: $adUnitData")

                val sessionData = database.sessionLevelDataQueries.get(100).executeAsList()
                Logger.d("Feature:", "HistoricalClient: session level data: $sessionData")

                Logger.d("Feature:", "HistoricalClient: user data: $userData")

                Logger.d("Feature:", "HistoricalClient: aggregate puzzleClearData: $puzzleClearDetails")
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: showAllImpressionData", e)
        }
    }

    suspend fun updateAggregatedValuesForImpression(
        data: ImpressionData,
        revenue: Double,
        impressionCount: Long,
        clicks: Long
    ) {
        try {
            withContext(Dispatchers.IO) {
                updateAggregatedValuesForImpressionBlock(data, revenue, impressionCount, clicks)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateAggregatedValuesForImpression: Data: $data", e)
        }
    }

    /**
     * Renders a crash entry as its count alone, for the label below.
     */
    private fun formatCrashes(crashesData: CrashesData): String = "${crashesData.crashesCount}"

    /**
     * An entry whose midnight equals gamePuzzleSession has its count replaced, not added to, and
     * the method returns. Otherwise an event is tracked. Example: counts [0, 2], crashesCount 3
     * and session 5 give note "3@5" and label "0@2". The phase string is the current phase plus
     * "@@", followed by the previous phase when phaseLogicToRun is 2. An empty list does nothing.
     */
    fun updateCrashesData(gamePuzzleSession: Int, crashesCount: Int) {
        if (crashesData.isEmpty()) return

        for (crashData in crashesData) {
            if (crashData.midNightTimeStamp == gamePuzzleSession.toLong()) {
                crashData.crashesCount = crashesCount
                return
            }
        }
        val note = "${crashesCount}@${gamePuzzleSession}"
        val label = crashesData.joinToString("@") { formatCrashes(it) }

        val phaseNumberData = buildString {
            append(AdmonMediation.instance.applicationData.currentPhase)
            append("@@")
            if (AdmonMediation.instance.applicationData.phaseLogicToRun == 2) {
                append(AdmonMediation.instance.applicationData.previousPhase.toString())
            }
        }
        AdmonMediation.instance.mediation.track(
            "ad_crashes_bounce",
            "firebase_validation",
            "selective_de_init", note, label, "", phaseNumberData
        )
    }

     /**
      * The impression row, the day aggregate and the lifetime row are written in that order. Each
      * step catches its own errors, so one failure does not skip the next. In automation mode, a
      * read-and-log of the resulting rows is launched without waiting for it.
      */
     suspend fun updateForAdImpression(data: ImpressionData) {
        updateImpressionLevelData(data)
        upsertDayLevelData(data)
        upsertLifetimeData(data)
        if (AdmonMediation.instance.isAutomationRunning) {
            ExecutorUtil.launchDefault({
                updateForAdImpressionBlock(data)
            })
        }
    }

    suspend fun updateImpressionLevelData(data: ImpressionData) {
        try {
            withContext(Dispatchers.IO) {
                val impressionLimit = getImpressionLimitForAdType(data.adType.toInt())

                val impressionDataList = database.impressionLevelDataQueries.getRecordCount(
                    data.adType,
                    data.gamePlacement,
                    data.mediationSource
                ).executeAsOneOrNull()
                // checkImpressionLimit runs only when the stored count is strictly above the
                // type's limit. The insert then follows regardless.
                if (impressionDataList != null && impressionDataList > impressionLimit) {
                    database.impressionLevelDataQueries.checkImpressionLimit(
                        data.adType, data.gamePlacement, data.mediationSource
                    )
                }
                database.impressionLevelDataQueries.insert(
                    data.adType,
                    data.gamePlacement,
                    data.mediationSource,
                    data.revenue,
                    data.timeStamp,
                    data.multiplier
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateImpressionLevelData: Data: $data", e)
        }
    }

    /**
     * Each purchase adds to today's IAP sum and to the lifetime sum. Example: 1.99 and 0.99 on the
     * same day leave 2.98 for that midnight. The no-ads flag is overwritten and can go back to
     * false, while the subscriber flag is only ever set true here.
     */
    fun updateUserPurchase(amount: Double, purchaseSubscription: Boolean, noAdsPackageBuyer: Boolean) {
        userData.lastPurchaseTimeStamp = MediationUtil.getCurrentTimestamp()
        userData.isUserPayer = true
        userData.lifetimeIapRevenueSum += amount
        userData.isNoAdsPackageBuyer = noAdsPackageBuyer
        val midNightTimeStamp = MediationUtil.localMidnightTimestamp
        userData.dayLevelIapSum[midNightTimeStamp] = (userData.dayLevelIapSum[midNightTimeStamp] ?:0.0) + amount
        if(purchaseSubscription)  userData.isUserSubscriber = true
    }

    /**
     * Prepends the clear under saveDataLock and caps the list at 99, then updates the daily game
     * row outside the lock.
     */
    suspend fun upsertPuzzleClearData(clearData: PuzzleClearData) {
        saveDataLock.withLock {
            puzzleClearDetails.add(0, clearData)

            //maintain max 100 records only
            if (puzzleClearDetails.size >= 100) {
                puzzleClearDetails.removeLastOrNull()
            }
        }

        val midNightTimeStamp = MediationUtil.localMidnightTimestamp

        try {
            withContext(Dispatchers.IO) {
                // This resolves to the internal two-argument overload that writes the database
                // row, so it is not recursion.
                upsertPuzzleClearData(midNightTimeStamp, clearData)
            }
        } catch (err: Exception) {
            Logger.e(
                "Feature:", "HistoricalClient: upsertPuzzleClearData: $clearData", err
            )
        }
    }

    /**
     * Marks the newest clear, which is where getNumPuzzlesClearedTillLastIT stops counting. On an
     * empty list it does nothing.
     */
    suspend fun updateInterstitialSeenOnPuzzleClear() {
        saveDataLock.withLock {
            //update the in memory object
            if (puzzleClearDetails.size >= 1) {
                puzzleClearDetails[0].isInterstitialShown = true
            }
        }
    }

    /**
     * The lock keeps the get-then-insert-or-increment for an ad unit and day from interleaving
     * with another call.
     */
    suspend fun upsertAdUnitData(
        adUnitName: String, requestCount: Long,
        loadCount: Long, loadFailCount: Long
    ) {
        adUnitDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertAdUnitDataBlock(
                        adUnitName,
                        requestCount,
                        loadCount,
                        loadFailCount
                    )
                }
            } catch (e: Exception) {
                Logger.e(
                    "Feature:", "HistoricalClient: upsertAdUnitData: " +
                            "$adUnitName:$requestCount:$loadCount:$loadFailCount", e
                )
            }
        }
    }

    /**
     * A new day row is created as "main" with zero counts and the balance. For an existing row,
     * the difference from the stored balance is passed: stored 120 and new 150 pass 30.
     */
    suspend fun upsertUserWalletBalance(walletBalance: Long, midNightTimeStamp: Long) {
        try {
            withContext(Dispatchers.IO) {

                val result = database.aggregatedGameDataQueries.getData(
                    midNightTimeStamp, "main").executeAsOneOrNull()

                if(result == null) {

                    database.aggregatedGameDataQueries.insert(midNightTimeStamp,
                        "main",0,0, walletBalance)

                } else {

                    database.aggregatedGameDataQueries.incrementData(0 ,0,
                        walletBalance - result.walletBalance, midNightTimeStamp, "main" )
                }

                // This is reached only when the database calls did not throw, so a failure leaves
                // the in-memory balance as it was.
                userData.walletBalance = walletBalance
            }
        } catch (e: Exception) {
            Logger.e(
                "Feature:", "HistoricalClient: upsertUserWalletBalance: " +
                        "$walletBalance", e
            )
        }
    }

    /**
     * Each entry becomes a day row keyed by the key converted to milliseconds, with revenue
     * divided by 1000 (2500.0 becomes 2.5), zero clicks, placement -1, source 1 and an empty ad
     * unit name. The same amounts are then added to, or create, the lifetime row for (adType, -1,
     * 1).
     */
    internal suspend fun migrateAggregatedImpressionDataBlock(adMigrationData: MutableMap<Long, Pair<Double, Int>>, adType: Long) {
        for(key in adMigrationData.keys) {
            val timeStamp: Long = key.toLong()
            val revenue: Double? = adMigrationData[timeStamp]?.first
            val count: Long? = adMigrationData[timeStamp]?.second?.toLong()

            if(revenue == null || count == null) {
                continue
            }

            database.aggregatedImpressionDataQueries.insert(
                revenue / 1_000,
                count,
                0,
                MediationUtil.convertToMilliSeconds(timeStamp),
                adType,
                -1,
                1,
                ""
            )


            val lifeTimeDataRow = database.aggregatedImpressionDataQueries.getLifetime(adType, -1, 1).executeAsOneOrNull()
            val imps: Long? = lifeTimeDataRow?.countOfImpressions

            // Add to the lifetime row if it exists, otherwise create it
            if(imps != null) {
                database.aggregatedImpressionDataQueries.updateLifetime(
                    revenue / 1_000,
                    count,
                    0,
                    adType,
                    -1,
                    1
                )
            } else{
                database.aggregatedImpressionDataQueries.insertLifetime(
                    revenue / 1_000,
                    count,
                    0,
                    adType,
                    -1,
                    1
                )
            }
        }
    }

    /**
     * Each timestamp becomes a game row with an empty type and wallet 0. The pair's second value
     * is passed before its first.
     */
    internal suspend fun migrateAggregatedPuzzleDataBlock(migrationData: HistoricClientMigration) {
        for(key in migrationData.timeToPuzzleClearNCount.keys) {
            val timeStamp: Long = key.toLong()
            val nthPlay: Long? = migrationData.timeToPuzzleClearNCount[timeStamp]?.first?.toLong()
            val nthClear: Long? = migrationData.timeToPuzzleClearNCount[timeStamp]?.second?.toLong()
            if (nthPlay == null || nthClear == null) {
                continue
            }

            database.aggregatedGameDataQueries.insert(
                MediationUtil.convertToMilliSeconds(timeStamp),
                "",
                nthClear,
                nthPlay,
                0
            )
        }
    }

    internal suspend fun migrateImpsDataBlock(impsData: List<Double>, adType: Long) {
        val now = MediationUtil.getCurrentTimestamp()
        for(i in impsData.indices){

            val revenue: Double = impsData[i]

            // Timestamps go now, now-1, now-2 and so on, so index 0 is the newest row and every
            // row has a distinct timestamp.
            database.impressionLevelDataQueries.insert(
                adType,
                -1,
                1,
                revenue / 1_000,
                now - i,
                1.0
            )

        }
    }

    /**
     * Writes only when a day row already exists for the impression's local midnight. It then adds
     * the given amounts to both that row and the lifetime row. With no day row, nothing is
     * written.
     */
    internal suspend fun updateAggregatedValuesForImpressionBlock(impressionData: ImpressionData, revenue: Double, impressionCount: Long, clicks: Long) {
        val midnight = MediationUtil.getLocalMidnightTimestamp(impressionData.timeStamp)

        val data = database.aggregatedImpressionDataQueries.getData(
            midnight,
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource,
            impressionData.adUnitName
        ).executeAsOneOrNull()

        if (data != null) {
            database.aggregatedImpressionDataQueries.incrementData(
                revenue,
                impressionCount,
                clicks,
                data.midNightTimeStamp,
                data.adType,
                data.gamePlacement,
                data.mediationSource,
                data.adUnitName
            )

            database.aggregatedImpressionDataQueries.updateLifetime(
                revenue,
                impressionCount,
                clicks,
                impressionData.adType,
                impressionData.gamePlacement,
                impressionData.mediationSource
            )
        }
    }

    /**
     * Reads the impression row, its day aggregate and its lifetime row, then logs them without
     * writing anything.
     */
    internal suspend fun updateForAdImpressionBlock(impressionData: ImpressionData) {
        val iData = database.impressionLevelDataQueries.getImpression(
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource,
            impressionData.timeStamp
        ).executeAsOneOrNull()
        Logger.d("Feature:", "HistoricalClient: update impression historical data: $iData")

        val midnight = MediationUtil.getMidnightTimestamp(impressionData.timeStamp)

        val aData = database.aggregatedImpressionDataQueries.getData(
            midnight,
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource,
            impressionData.adUnitName
        ).executeAsOneOrNull()

        val lData = database.aggregatedImpressionDataQueries.getLifetime(
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource
        ).executeAsOneOrNull()

        Logger.d(
            "Feature:",
            "HistoricalClient: update aggregate Historical data: $aData, $lData"
        )
    }

    internal suspend fun upsertAdUnitDataBlock(
        adUnitName: String,
        requestCount: Long,
        loadCount: Long,
        loadFailCount: Long
    ) {
        // The day is today's midnight at call time, not one derived from a passed timestamp.
        val midnight = MediationUtil.localMidnightTimestamp

        val data = database.aggregatedAdUnitDataQueries.getData(
            adUnitName,
            midnight
        ).executeAsOneOrNull()

        if (data != null) {
            database.aggregatedAdUnitDataQueries.incrementData(
                requestCount,
                loadCount,
                loadFailCount,
                adUnitName,
                midnight
            )
        } else {
            database.aggregatedAdUnitDataQueries.insert(
                adUnitName,
                midnight,
                requestCount,
                loadCount,
                loadFailCount
            )
        }

        // Under automation, the row is re-read after the write and logged.
        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d(
                "Feature:",
                "HistoricalClient: update AdUnitData: " + database.aggregatedAdUnitDataQueries.getData(
                    adUnitName,
                    midnight
                ).executeAsOneOrNull()
            )
        }
    }

    internal suspend fun upsertDayLevelDataBlock(impressionData: ImpressionData) {
        // The row is keyed by the local midnight of the impression's own timestamp, so an
        // impression reported after midnight still counts toward its own day.
        val midnight = MediationUtil.getLocalMidnightTimestamp(impressionData.timeStamp)

        val result = database.aggregatedImpressionDataQueries.getData(
            midnight,
            impressionData.adType,
            impressionData.gamePlacement,
            impressionData.mediationSource,
            impressionData.adUnitName
        ).executeAsOneOrNull()

        if (result != null) {
            database.aggregatedImpressionDataQueries.incrementData(
                impressionData.revenue,
                1,
                impressionData.clicks,
                midnight,
                impressionData.adType,
                impressionData.gamePlacement,
                impressionData.mediationSource,
                impressionData.adUnitName
            )
        } else {
            database.aggregatedImpressionDataQueries.insert(
                impressionData.revenue,
                1,
                impressionData.clicks,
                midnight,
                impressionData.adType,
                impressionData.gamePlacement,
                impressionData.mediationSource,
                impressionData.adUnitName
            )
        }
    }

    //if not exists puzzle clear data
    //else append to the puzzle clear data

    internal suspend fun upsertPuzzleClearData(
        midNightEpoch: Long,
        clearData: PuzzleClearData,
    ) {

        val puzzleClearDataRaw =
            database.aggregatedGameDataQueries.getData(
                midNightEpoch,
                clearData.puzzleClearType
            )
                .executeAsOneOrNull()
        if (puzzleClearDataRaw == null) {
            // The first clear of the day for this type starts the row with count 1 and this clear
            // time.
            database.aggregatedGameDataQueries.insert(
                midNightEpoch,
                clearData.puzzleClearType,
                1,
                clearData.puzzleClearTime,
                0
            )
        } else {
            // Later clears pass 1 and their clear time. Example: clears of 40 and 60 pass 40 then
            // 60, which getPuzzleClearDetailsLastNDays sums per row.
            database.aggregatedGameDataQueries.incrementData(
                1,
                clearData.puzzleClearTime,
                0,
                midNightEpoch,
                clearData.puzzleClearType
            )
        }


        if(AdmonMediation.instance.isAutomationRunning){
            val foo =
                database.aggregatedGameDataQueries.get(1).executeAsList()
            Logger.d("Feature:","HistoricalClient: update puzzle data: ${foo}")
        }
    }
}
