/*
 * Reads and writes the SessionLevelData table through a SQLDelight driver. The two writes run a
 * prepared statement and then notify listeners on that table, so open Query objects fetch fresh
 * results. Reads return Query objects built from private inner classes that keep their bound
 * values, listen on the same table and run SQL only when executed. Day-level reads group rows into
 * integer buckets of appStartTime / 86400 and skip rows whose appPauseTime is not above zero.
 */
package ads.impressions

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SessionLevelDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns 0 to 3 of SELECT * by position in the mapper's parameter order; the !! makes a
   * NULL in any of them throw while mapping.
   */
  public fun <T : Any> get(LIMIT: Long, mapper: (
    appStartTime: Long,
    appPauseTime: Long,
    timeSpentOnAds: Long,
    softLaunch: Long,
  ) -> T): Query<T> = LatestSessionQuery(LIMIT) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Has no !! because maxDuration is declared nullable.
   */
  public fun <T : Any> getMaxSessionDurationPerDay(
    fromTimestamp: Long,
    toTimestamp: Long,
    LIMIT: Long,
    mapper: (maxDuration: Long?) -> T,
  ): Query<T> = MaxSessionDurationQuery(fromTimestamp, toTimestamp, LIMIT) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun get(LIMIT: Long): Query<SessionLevelData> = get(LIMIT) { appStartTime, appPauseTime,
      timeSpentOnAds, softLaunch ->
    SessionLevelData(appStartTime, appPauseTime, timeSpentOnAds, softLaunch)
  }

  /**
   * Forwards by position: startOfDay is the inclusive lower bound, endOfDay the exclusive upper
   * bound, and maxDayCount the LIMIT on day buckets.
   */
  public fun getMaxSessionDurationPerDay(
    startOfDay: Long,
    endOfDay: Long,
    maxDayCount: Long,
  ): Query<MaxSessionDuration> = getMaxSessionDurationPerDay(startOfDay, endOfDay, maxDayCount) {
      maxDuration ->
    MaxSessionDuration(maxDuration)
  }

  /**
   * Deletes only rows whose appStartTime is strictly below the cutoff, so a row exactly at the
   * cutoff is kept.
   */
  public fun deletePreviousData(appStartTime: Long) {
    driver.execute(-942036162, """
        |DELETE FROM SessionLevelData
        |WHERE appStartTime < ?
        """.trimMargin(), 1) {
          bindLong(0, appStartTime)
        }
    // Without this notification, queries that are already open would keep showing the deleted
    // rows.
    notifyQueries(-942036162) { emit ->
      emit("SessionLevelData")
    }
  }

  /**
   * Counts distinct buckets in [startOfDay, endOfDay) that hold a finished row. COUNT(*) always
   * returns one row, which is 0 when nothing matches, so the value is never NULL.
   */
  public fun getDistinctDayCountInRange(startOfDay: Long, endOfDay: Long): Query<Long> =
      DistinctDayCountQuery(startOfDay, endOfDay) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Binds by position: the i-th argument fills the i-th placeholder. The parameter timeSpendOnAds
   * fills the timeSpentOnAds column.
   */
  public fun insert(
    appStartTime: Long,
    appPauseTime: Long,
    timeSpendOnAds: Long,
    softLaunch: Long,
  ) {
    driver.execute(-282203029, """
        |INSERT INTO SessionLevelData (appStartTime, appPauseTime, timeSpentOnAds, softLaunch)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, appStartTime)
          bindLong(1, appPauseTime)
          bindLong(2, timeSpendOnAds)
          bindLong(3, softLaunch)
        }
    notifyQueries(-282203029) { emit ->
      emit("SessionLevelData")
    }
  }

  /**
   * Keeps the bound values so that a re-run after a table notification uses the same range and
   * limit.
   */
  private inner class MaxSessionDurationQuery<out T : Any>(
    public val fromTimestamp: Long,
    public val toTimestamp: Long,
    public val dayCount: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SessionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SessionLevelData", listener = listener)
    }

    /**
     * Example: finished rows (start 90000, pause 93600) and (start 100000, pause 101000) both fall
     * in bucket 1 and yield one row, 3600. Newest buckets come first, up to dayCount rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1511444439, """
    |SELECT MAX(appPauseTime - appStartTime) AS maxDuration
    |FROM SessionLevelData
    |WHERE appPauseTime > 0 AND appStartTime >= ? AND appStartTime < ?
    |GROUP BY (appStartTime / 86400)
    |ORDER BY (appStartTime / 86400) DESC
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindLong(0, fromTimestamp)
      bindLong(1, toTimestamp)
      bindLong(2, dayCount)
    }

    override fun toString(): String = "SessionLevelData.sq:getMaxSessionDurationPerDay"
  }

  private inner class DistinctDayCountQuery<out T : Any>(
    public val fromTimestamp: Long,
    public val toTimestamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SessionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SessionLevelData", listener = listener)
    }

    /**
     * Example: rows starting at 90000 and 100000 share bucket 1, and a row at 180000 is in bucket
     * 2, so the count is 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(192853669, """
    |SELECT COUNT(*) AS dayCount FROM (
    |    SELECT DISTINCT (appStartTime / 86400) AS dayKey
    |    FROM SessionLevelData
    |    WHERE appPauseTime > 0 AND appStartTime >= ? AND appStartTime < ?
    |)
    """.trimMargin(), mapper, 2) {
      bindLong(0, fromTimestamp)
      bindLong(1, toTimestamp)
    }

    override fun toString(): String = "SessionLevelData.sq:getDistinctDayCountInRange"
  }

  /**
   * value is the row limit bound to LIMIT.
   */
  private inner class LatestSessionQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SessionLevelData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SessionLevelData", listener = listener)
    }

    /**
     * Newest sessions come first, so a limit of 1 returns only the session with the latest
     * appStartTime.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-871230748, """
    |SELECT * FROM SessionLevelData
    |ORDER BY appStartTime DESC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "SessionLevelData.sq:get"
  }
}
