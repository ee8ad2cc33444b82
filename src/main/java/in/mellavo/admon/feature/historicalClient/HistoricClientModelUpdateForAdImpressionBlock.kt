package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * This reads the impression, day and lifetime rows for one impression and logs them. Nothing is
 * written.
 */
internal suspend fun HistoricClientModel.updateForAdImpressionBlock(impressionData: ImpressionData) {
    val iData = database.impressionLevelDataQueries.getImpression(
        impressionData.adType,
        impressionData.gamePlacement,
        impressionData.mediationSource,
        impressionData.timeStamp
    ).executeAsOneOrNull()
    Logger.d("Feature:", "HistoricalClient: update impression historical data: $iData")

    // Unlike the upsert blocks, this uses getMidnightTimestamp rather than
    // getLocalMidnightTimestamp.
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
