package `in`.mellavo.admon.feature.historicalClient

import android.app.Application
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HistoricClientModel(val applicationContext: Application) {
    val database: MainAppDatabase
    private var adUnitDayData = AdUnitDayData()
    private var adTypeDayData = AdTypeDayRequest()
    private var crashesData: MutableList<CrashesData> = ArrayList()

    /**
     * Errors are logged and swallowed, so a failed write leaves this impression uncounted.
     */
    private suspend fun upsertLifetimeData(data: ImpressionData) {
        try {
            withContext(Dispatchers.IO) {
                val lifeTimeData = database.aggregatedImpressionDataQueries.getLifetime(data.adType, data.gamePlacement, data.mediationSource).executeAsOneOrNull()
                // A row without a revenue sum is treated as absent and a new one is inserted.
                // Either way, each call adds exactly one impression.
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
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: upsertLifetimeData: Data: $data", e)
        }
    }

    fun createNewDauData() {
        // A new day is added only when the list is empty or its head is not today's midnight, so
        // repeated calls on the same day add nothing.
        if (crashesData.size == 0 || crashesData[0].midNightTimeStamp !=
            MediationUtil.getMidnightTimestamp()) {
            val todayDAUData = CrashesData(MediationUtil.getMidnightTimestamp(),0);
            crashesData.add(0, todayDAUData)
            // Newest day sits at index 0. After the insert, reaching 100 drops the oldest, so the
            // list holds at most 99 days.
            if (crashesData.size >= 100) {
                crashesData.removeLastOrNull()
            }
        }
    }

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

    suspend fun clearPreviousData() {
        withContext(Dispatchers.IO) {
            // keep only last 28 days of data and delete all other historical data
            val last28DaysOfDataTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp(28)
            database.aggregatedImpressionDataQueries.deletePreviousData(last28DaysOfDataTimeStamp)
            database.aggregatedGameDataQueries.deletePreviousData(last28DaysOfDataTimeStamp)
            database.aggregatedAdUnitDataQueries.deletePreviousData(last28DaysOfDataTimeStamp)
            // Session-level rows get a shorter window than the aggregated tables: anything before
            // the midnight eight days back is deleted, while the three tables above keep 28 days.
            val last7DayOfDataTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp(8);
            database.sessionLevelDataQueries.deletePreviousData(last7DayOfDataTimeStamp)
        }
    }

    fun getAdTypeDayData(adType: Int): AdInfo? {
        return adTypeDayData.dayDataMap[adType]
    }

    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        return adUnitDayData.dayDataMap[adUnitName]
    }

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

                // -1.0 means no result, both here and on failure below, so callers must not treat
                // it as revenue.
                averageRevenue?.average_revenue ?: -1.0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAverageRevenueNImps", e)
        }

        return -1.0
    }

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
                // Day rows are summed. For example, rows (1.5 revenue, 10 imps, 2 clicks) and
                // (0.5, 4, 0) give revenue_sum "2.0", imps "14", clicks "2".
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
}
