package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

internal suspend fun HistoricClientModel.migrateAggregatedPuzzleDataBlock(migrationData: HistoricClientMigration) {
    for(key in migrationData.timeToPuzzleClearNCount.keys) {
        val timeStamp: Long = key.toLong()
        // The pair holds the play value first and the clear value second.
        val nthPlay: Long? = migrationData.timeToPuzzleClearNCount[timeStamp]?.first?.toLong()
        val nthClear: Long? = migrationData.timeToPuzzleClearNCount[timeStamp]?.second?.toLong()
        if (nthPlay == null || nthClear == null) {
            continue
        }

        // insert takes nthClear before nthPlay, the reverse of the pair order. Keep the two
        // swapped.
        database.aggregatedGameDataQueries.insert(
            MediationUtil.convertToMilliSeconds(timeStamp),
            "",
            nthClear,
            nthPlay,
            0
        )
    }
}
