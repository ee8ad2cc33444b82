package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads historical impression, revenue and lifetime data from the database on the IO dispatcher.
class HistoricClientModel(private val database: MainAppDatabase) {

    /**
     * Both a missing row and a failure give -1, which keeps them apart from a real count of 0.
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
                    database.aggregatedGameDataQueries.getLastDauDayTimeStamp(MediationUtil.getLocalMidnightTimestamp())
                        .executeAsOneOrNull()?.MAX
                d ?: 0L
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getLastDauMidNightTimeStamp", e)
            0
        }
    }

    /**
     * Returns how many rows the query gave back and their summed revenue, so the first value may
     * be below count. A failure gives (0, 0.0), the same result as having no impressions.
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
                    count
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

    suspend fun getLifetimeData(adType: Long, gamePlacement: Long, mediationSource: Long): Map<String, String>? {
        val dataMap = mutableMapOf("revenue_sum" to "0", "clicks" to "0", "imps" to "0")
        try {
            return withContext(Dispatchers.IO) {
                val res = database.aggregatedImpressionDataQueries.getLifetime(adType, gamePlacement, mediationSource)
                    .executeAsOneOrNull() ?: return@withContext null
                // Null aggregate columns become "0" rather than being dropped, so the returned map
                // holds all three keys.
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

}
