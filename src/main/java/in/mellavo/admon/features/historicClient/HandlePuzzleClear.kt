/*
 * Records a puzzle clear in the model and sets the current puzzle number.
 */
package `in`.mellavo.admon.features.historicClient

import `in`.mellavo.admon.AdmonMediation

internal suspend fun HistoricClient.handlePuzzleClear(
    puzzleClearTimeStampUTC: String,
    puzzleName: String,
    puzzleNumber: Int
) {
    try {
        // A non-numeric timestamp string throws here, so nothing is stored and the error is only
        // logged.
        val puzzleClearData = PuzzleClearData(
            puzzleName,
            puzzleClearTimeStampUTC.toLong(),
            false
        )
        historicClientModel!!.upsertPuzzleClearData(puzzleClearData)
        historicClientModel!!.setPuzzleNumber(puzzleNumber)
    } catch (e: Exception) {
        AdmonMediation.getInstance().admonConfig.logException(e)
    }
}
