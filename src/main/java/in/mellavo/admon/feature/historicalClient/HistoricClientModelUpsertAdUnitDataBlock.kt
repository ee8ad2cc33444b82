package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

internal suspend fun HistoricClientModel.upsertAdUnitDataBlock(
    adUnitName: String,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long
) {
    // Counts go to the local day when this runs, not to the day of the events that produced them.
    val midnight = MediationUtil.localMidnightTimestamp

    // Read-then-write keeps a single row per ad unit and day.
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

    // The row is read again only to log the stored totals, and only while automation runs.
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
