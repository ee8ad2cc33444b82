package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal suspend fun HistoricClientModel.updateAggregatedValuesForImpressionBlock(impressionData: ImpressionData, revenue: Double, impressionCount: Long, clicks: Long) {
    val midnight = MediationUtil.getLocalMidnightTimestamp(impressionData.timeStamp)

    // This uses the local midnight of the impression's own timestamp, not of the current time.
    val data = database.aggregatedImpressionDataQueries.getData(
        midnight,
        impressionData.adType,
        impressionData.gamePlacement,
        impressionData.mediationSource,
        impressionData.adUnitName
    ).executeAsOneOrNull()

    // Without an existing day row, nothing is written, not even the lifetime totals.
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

        // The lifetime row is keyed only by ad type, placement and source, so it sums over all ad
        // units.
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
