package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal suspend fun HistoricClientModel.upsertDayLevelDataBlock(impressionData: ImpressionData) {
    // One call records exactly one impression, so the count is always 1.
    val midnight = MediationUtil.getLocalMidnightTimestamp(impressionData.timeStamp)

    // A day row is keyed by midnight, ad type, placement, source and ad unit. Any difference
    // creates a new row.
    val result = database.aggregatedImpressionDataQueries.getData(
        midnight,
        impressionData.adType,
        impressionData.gamePlacement,
        impressionData.mediationSource,
        impressionData.adUnitName
    ).executeAsOneOrNull()

    // Lifetime totals are not touched here.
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
