package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

//if not exists puzzle clear data
//else append to the puzzle clear data

internal suspend fun HistoricClientModel.upsertPuzzleClearData(
    midNightEpoch: Long,
    clearData: PuzzleClearData,
) {

    // The row is keyed by midnight epoch and clear type, so each clear type gets one row per day.
    val puzzleClearDataRaw =
        database.aggregatedGameDataQueries.getData(
            midNightEpoch,
            clearData.puzzleClearType
        )
            .executeAsOneOrNull()
    // The first clear of this type on this day creates the row with count 1 and this clear time.
    if (puzzleClearDataRaw == null) {
        database.aggregatedGameDataQueries.insert(
            midNightEpoch,
            clearData.puzzleClearType,
            1,
            clearData.puzzleClearTime,
            0
        )
    } else {
        // The values match the insert's (1, clear time, 0); here the key columns come last.
        database.aggregatedGameDataQueries.incrementData(
            1,
            clearData.puzzleClearTime,
            0,
            midNightEpoch,
            clearData.puzzleClearType
        )
    }


    // Rows are only read back and logged during automation runs.
    if(AdmonMediation.instance.isAutomationRunning){
        val foo =
            database.aggregatedGameDataQueries.get(1).executeAsList()
        Logger.d("Feature:","HistoricalClient: update puzzle data: ${foo}")
    }
}
