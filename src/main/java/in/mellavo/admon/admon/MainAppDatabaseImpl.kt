/*
 * Builds a SqlDelight database on one SqlDriver. The implementation class hands that driver to
 * five query objects. The nested Schema either creates the version-4 tables from scratch or
 * upgrades an older file step by step. Two extension members on KClass<MainAppDatabase> expose the
 * schema and a factory, so callers reach both through the interface's class. Migration interleaves
 * the caller's AfterVersion callbacks with the internal upgrade blocks, so each callback sees the
 * database at the version it named.
 */
package `in`.mellavo.admon.admon

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import ads.impressions.AggregatedAdUnitDataQueries
import ads.impressions.AggregatedGameDataQueries
import ads.impressions.AggregatedImpressionQueries
import ads.impressions.ImpressionQueries
import ads.impressions.SessionLevelDataQueries
import `in`.mellavo.admon.MainAppDatabase
import kotlin.reflect.KClass

/**
 * Exposes the singleton Schema as the entry point for creating or upgrading the database before an
 * instance is built with newInstance.
 */
internal val KClass<MainAppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MainAppDatabaseImpl.Schema

internal fun KClass<MainAppDatabase>.newInstance(driver: SqlDriver): MainAppDatabase =
    MainAppDatabaseImpl(driver)

/**
 * Inherits transaction support from TransacterImpl over the same driver that every query object
 * below receives.
 */
internal class MainAppDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MainAppDatabase {
  override val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries =
      AggregatedAdUnitDataQueries(driver)

  override val aggregatedGameDataQueries: AggregatedGameDataQueries =
      AggregatedGameDataQueries(driver)

  override val aggregatedImpressionDataQueries: AggregatedImpressionQueries =
      AggregatedImpressionQueries(driver)

  override val impressionLevelDataQueries: ImpressionQueries = ImpressionQueries(driver)

  override val sessionLevelDataQueries: SessionLevelDataQueries = SessionLevelDataQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create builds this version directly, and migrate walks older files up to it. A schema change
    // needs this number raised and a matching block in migrateInternal.
    override val version: Long
      get() = 4

    // Runs only on an empty database. Each table here must match what migrateInternal leaves
    // behind. For example, AggregatedGameData and SessionLevelData use the same DDL as their
    // migration blocks.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE AdUnitData (
          |    adUnitName TEXT NOT NULL,
          |    midNightTimeStamp INTEGER NOT NULL,
          |    requestCount INTEGER NOT NULL,
          |    loadCount INTEGER NOT NULL,
          |    loadFailCount INTEGER NOT NULL,
          |    PRIMARY KEY (adUnitName, midNightTimeStamp)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AggregatedGameData (
          |    midNightTimeStamp INTEGER NOT NULL,
          |    puzzleType TEXT NOT NULL DEFAULT '',
          |    puzzleCount INTEGER NOT NULL,
          |    puzzleClearTime INTEGER NOT NULL,
          |    walletBalance INTEGER NOT NULL,
          |    PRIMARY KEY (midNightTimeStamp, puzzleType)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AggregatedImpressionData (
          |    midNightTimeStamp INTEGER NOT NULL,
          |    adType INTEGER NOT NULL,
          |    gamePlacement INTEGER NOT NULL,
          |    mediationSource INTEGER NOT NULL,
          |    adUnitName TEXT NOT NULL,
          |    revenueSum REAL NOT NULL,
          |    countOfImpressions INTEGER NOT NULL,
          |    clicks INTEGER NOT NULL,
          |    PRIMARY KEY (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName)
          |)
          """.trimMargin(), 0)
      // With WITHOUT ROWID the table is keyed only by (timeStamp, adType). timeStamp defaults to
      // the current Unix time in seconds, so two rows of one adType inserted in the same second
      // share a key.
      driver.execute(null, """
          |CREATE TABLE ImpressionLevelData (
          |    adType INTEGER NOT NULL,
          |    gamePlacement INTEGER NOT NULL,
          |    mediationSource INTEGER NOT NULL,
          |    revenue REAL NOT NULL,
          |    timeStamp INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    multiplier REAL NOT NULL DEFAULT 1.0,
          |    PRIMARY KEY(timeStamp, adType)
          |) WITHOUT ROWID
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SessionLevelData (
          |    appStartTime INTEGER NOT NULL,
          |    appPauseTime INTEGER NOT NULL DEFAULT 0,
          |    timeSpentOnAds INTEGER NOT NULL DEFAULT 0,
          |    softLaunch INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (appStartTime, appPauseTime)
          |)
          """.trimMargin(), 0)
      // The descending indexes order rows newest-first by day stamp and by impression time.
      driver.execute(null,
          "CREATE INDEX AggregatedImpressionData_midNightTimeStamp_idx ON AggregatedImpressionData (midNightTimeStamp DESC)",
          0)
      driver.execute(null,
          "CREATE INDEX ImpressionLevelData_timeStamp_idx ON ImpressionLevelData (timeStamp DESC)",
          0)
      return QueryResult.Unit
    }

    // For example, take oldVersion 1, newVersion 4 and one callback with afterVersion 2.
    // migrateInternal(1, 3) rebuilds AggregatedGameData, then the callback runs. Next,
    // migrateInternal(3, 4) creates SessionLevelData.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Holds the version the file has reached so far, so no step runs twice.
      var lastVersion = oldVersion
      // Callbacks are selected against the original version range, then run in order
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }.forEach { callback ->
        driver.migrateInternal(lastVersion, callback.afterVersion + 1)
        // Runs once the database stands at exactly afterVersion + 1.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Applies any blocks left after the last callback, or all of them when no callback was
      // selected.
      if (lastVersion < newVersion) {
        driver.migrateInternal(lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    // A block fires when the range from oldVersion up to newVersion crosses its threshold. The
    // blocks are checked in ascending order, so earlier changes land first. Moving to version 3
    // has no block of its own.
    private fun SqlDriver.migrateInternal(oldVersion: Long, newVersion: Long): QueryResult.Value<Unit> {
      if (oldVersion <= 1L && newVersion > 1L) {
        // A primary key can't be changed with ALTER TABLE in SQLite. So the table is rebuilt:
        // create a copy, fill it, drop the old one, then rename the copy.
        execute(null, """
            |CREATE TABLE AggregatedGameData_new (
            |    midNightTimeStamp INTEGER NOT NULL,
            |    puzzleType TEXT NOT NULL DEFAULT '',
            |    puzzleCount INTEGER NOT NULL,
            |    puzzleClearTime INTEGER NOT NULL,
            |    walletBalance INTEGER NOT NULL,
            |    PRIMARY KEY (midNightTimeStamp, puzzleType)
            |)
            """.trimMargin(), 0)
        // Existing rows get an empty puzzleType, which keeps their (midNightTimeStamp, '') keys
        // unique.
        execute(null, """
            |INSERT INTO AggregatedGameData_new (midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)
            |SELECT midNightTimeStamp, '', puzzleCount, puzzleClearTime, walletBalance FROM AggregatedGameData
            """.trimMargin(), 0)
        execute(null, "DROP TABLE AggregatedGameData", 0)
        // The rename has to wait until the drop, because the target name is still in use before
        // then.
        execute(null, "ALTER TABLE AggregatedGameData_new RENAME TO AggregatedGameData", 0)
        // Impressions recorded before this step read back with multiplier 1.0.
        execute(null, "ALTER TABLE ImpressionLevelData ADD COLUMN multiplier REAL NOT NULL DEFAULT 1.0", 0)
      }
      if (oldVersion <= 3L && newVersion > 3L) {
        // There is no IF NOT EXISTS here, so this assumes a version-3 or older file has no
        // SessionLevelData table.
        execute(null, """
            |CREATE TABLE SessionLevelData (
            |    appStartTime INTEGER NOT NULL,
            |    appPauseTime INTEGER NOT NULL DEFAULT 0,
            |    timeSpentOnAds INTEGER NOT NULL DEFAULT 0,
            |    softLaunch INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY (appStartTime, appPauseTime)
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }
  }
}
