/*
 * Reads historical game, session and impression data from MainAppDatabase for feature lookups, and
 * reads in-memory IAP and game request state. Most database lookups run their query on the IO
 * dispatcher and unwrap a single row or a list. Failures are caught and turned into fallbacks: -1
 * or -1.0 for impression and availability results, and 0 or 0.0 for session-day, wallet and IAP
 * results. Callers must read those values as "no data", not as real measurements. No method
 * depends on another having been called first.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Answers feature queries from the local MainAppDatabase (game data, sessions, impressions)
 * and from the in-memory user and game request data.
 */
class HistoricClientModel(val database: MainAppDatabase) {

    private var userData = UserData()
    private var gameRequestDayData = GameRequestDayData()
    private val logTag = "LocalDataManager"

    fun getCountOfMinsOfRequestsAboveThresholds(dayNumberInstall: Long, requestsInLastNMinThreshold: HashMap<Long, Long>): Int {
        return 0
    }

    /**
     * The boolean is passed to the query as a 1L/0L flag. A missing row and a thrown exception
     * both produce -1.0.
     */
    suspend fun getAverageAvailabilityPercent(minImpressions: Long, maxImpressions: Long, maxCriteria: Boolean): Double {
        try {
            return withContext(Dispatchers.IO) {
                database.getImpressionLevelDataQueries().getAvgAvailabilityPercent(
                    minImpressions,
                    maxImpressions,
                    if (maxCriteria) 1L else 0L
                )
                    .executeAsOneOrNull() ?: -1.0
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
        return -1.0
    }

    /**
     * This runs on the caller's thread and catches nothing, so a query error reaches the caller.
     * The result is the number of "main" rows in the range.
     */
    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        val aggregatedRows = database.getAggregatedGameDataQueries()
            .getLatestNDaysData(startTimeStamp, endTimeStamp, "main")
            .executeAsList()

        return aggregatedRows.size
    }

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
            // avgRevenue is written from inside the IO block. If the query throws, it keeps its
            // initial -1.0, and that value is returned after logging.
            withContext(Dispatchers.IO) {
                avgRevenue = database.getImpressionLevelDataQueries()
                    .getParameterizedAverageRevenue(
                        adType,
                        gamePlacement,
                        mediationSource,
                        maxImps, minImps, useMultiplier
                    ).executeAsOneOrNull() ?: -1.0
            }
        }catch (ex: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(ex)
        }
        return avgRevenue
    }

    // Mean of the positive wallet balances recorded for the days in range; 0 when there are none.
    suspend fun getAvgWalletBalanceLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        try {
            return withContext(Dispatchers.IO) {
                var positiveDays = 0
                var balanceSum = 0L
                for (row in database.getAggregatedGameDataQueries()
                    .getLatestNDaysData(startTimeStamp, endTimeStamp, "main").executeAsList()) {
                    // Zero and negative balances are skipped in both the sum and the count. For
                    // balances 100, 0 and 50, the sum is 150 over 2 days, giving 75.0.
                    if (row.walletBalance > 0L) {
                        balanceSum += row.walletBalance
                        positiveDays++
                    }
                }
                if (positiveDays > 0) balanceSum.toDouble() / positiveDays else 0.0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAvgWalletBalanceLastNDays", e)
        }
        return 0.0
    }

    /**
     * The Long count from the query is narrowed with toInt. A missing row or a failure gives 0.
     */
    suspend fun getDistinctSessionDayCount(fromTimestamp: Long, toTimestamp: Long): Int {
        try {
            return withContext(Dispatchers.IO) {
                database.getSessionLevelDataQueries()
                    .getDistinctDayCountInRange(fromTimestamp, toTimestamp)
                    .executeAsOneOrNull()?.toInt() ?: 0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getDistinctSessionDayCount", e)
        }
        return 0
    }

    /**
     * This gives null when the placement has no entry in the day map.
     */
    fun getGameRequestCountForPlacement(placement: Int): AdInfo? {
        return gameRequestDayData.dayDataMap[placement]
    }

    fun getIapSumLastNDays(startDay: Long, endDay: Long): Double {
        try {
            var iapSum = 0.0
            for (day in userData.dayLevelIapSum.keys) {
                // The range is inclusive at both ends. startDay 3 and endDay 5 add the sums for
                // days 3, 4 and 5.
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

    suspend fun getImpressionCount(adType: Long, gamePlacement: Long, mediationSource: Long): Int {
        try {
            return withContext(Dispatchers.IO) {
                val recordCount = database.getImpressionLevelDataQueries()
                    .getRecordCount(adType, gamePlacement, mediationSource)
                    .executeAsOneOrNull()
                // -1 separates "no row returned" from a real count of zero. The catch below also
                // returns -1.
                if (recordCount != null) recordCount.toInt() else -1
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getImpressionCount", e)
        }
        return -1
    }
}
