/*
 * Reads and writes rows of the AggregatedGameData table, each holding a midNightTimeStamp, a
 * puzzleType and running puzzleCount, puzzleClearTime and walletBalance totals. Each read comes as
 * a pair of methods. The first builds AggregatedGameData, or a one-field holder, by passing a
 * default mapper to a generic overload. That overload wraps a private Query subclass, which binds
 * its parameters only when the query is executed. Every read listens on the table name
 * "AggregatedGameData", and the three writes emit that same name through notifyQueries after their
 * SQL runs, so any write makes observed reads run again.
 */
package ads.impressions

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver passed here is the one held by TransacterImpl, and every statement and query below
 * runs through it.
 */
class AggregatedGameDataQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  public fun get(limit: Long): Query<AggregatedGameData> = get(limit) { midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance
      ->
    AggregatedGameData(
      midNightTimeStamp,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * Columns are read by position 0 to 4, which assumes the table's columns are in the same order
   * as insert's column list. The !! assertions throw if any column is NULL. The SQL has no ORDER
   * BY, so with a limit of 2 you get at most two rows, in whatever order the database returns
   * them.
   */
  public fun <T : Any> get(limit: Long, mapper: (
    midNightTimeStamp: Long,
    puzzleType: String,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long
  ) -> T): Query<T> = LimitedQuery(limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getData(midNightTimeStamp: Long, puzzleType: String): Query<AggregatedGameData> = getData(midNightTimeStamp, puzzleType) { midNightTimeStamp_, puzzleType_, puzzleCount, puzzleClearTime, walletBalance
      ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleType_,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * Matches one exact midNightTimeStamp and puzzleType pair. It can return no rows, and it returns
   * every matching row if more than one exists.
   */
  public fun <T : Any> getData(
    midNightTimeStamp: Long,
    puzzleType: String,
    mapper: (
      midNightTimeStamp: Long,
      puzzleType: String,
      puzzleCount: Long,
      puzzleClearTime: Long,
      walletBalance: Long
    ) -> T
  ): Query<T> = DataQuery(midNightTimeStamp, puzzleType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getLastDauDayTimeStamp(midNightTimeStamp: Long): Query<GetLastDauDayTimeStamp> =
      getLastDauDayTimeStamp(midNightTimeStamp) { maxTimeStamp ->
    GetLastDauDayTimeStamp(
      maxTimeStamp
    )
  }

  /**
   * maxTimeStamp is nullable because MAX over no rows gives NULL, which happens when the only
   * stored day equals the argument. With days 100 and 200 stored and 200 passed, the result is
   * 100.
   */
  public fun <T : Any> getLastDauDayTimeStamp(midNightTimeStamp: Long, mapper: (maxTimeStamp: Long?) -> T): Query<T> =
      LastDauDayTimeStampQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getLatestNDaysData(
    midNightTimeStamp: Long,
    endMidNightTimeStamp: Long,
    puzzleType: String
  ): Query<AggregatedGameData> = getLatestNDaysData(midNightTimeStamp, endMidNightTimeStamp,
      puzzleType) { midNightTimeStamp_, puzzleType_, puzzleCount, puzzleClearTime, walletBalance
      ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleType_,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * Both bounds are inclusive. puzzleType matches as a substring through LIKE, so "a" selects
   * every type containing "a". Passing "-1" turns the type filter off entirely. Because % and _ in
   * the argument act as LIKE wildcards, they widen the match.
   */
  public fun <T : Any> getLatestNDaysData(
    midNightTimeStamp: Long,
    endMidNightTimeStamp: Long,
    puzzleType: String,
    mapper: (
      midNightTimeStamp: Long,
      puzzleType: String,
      puzzleCount: Long,
      puzzleClearTime: Long,
      walletBalance: Long
    ) -> T
  ): Query<T> = LatestNDaysDataQuery(midNightTimeStamp, endMidNightTimeStamp, puzzleType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getMaxTimeStamp(): Query<GetMaxTimeStamp> = getMaxTimeStamp { MAX ->
    GetMaxTimeStamp(
      MAX
    )
  }

  /**
   * Unlike the other reads, this one uses the library's Query constructor with a table-name list,
   * which wires up listeners itself. On an empty table the mapper receives null.
   */
  public fun <T : Any> getMaxTimeStamp(mapper: (MAX: Long?) -> T): Query<T> = Query(767667277,
      arrayOf("AggregatedGameData"), driver, "AggregatedGameData.sq", "getMaxTimeStamp",
      "SELECT MAX(midNightTimeStamp) FROM AggregatedGameData") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getRecentData(midNightTimeStamp: Long): Query<AggregatedGameData> =
      getRecentData(midNightTimeStamp) { midNightTimeStamp_, puzzleType, puzzleCount, puzzleClearTime, walletBalance
      ->
    AggregatedGameData(
      midNightTimeStamp_,
      puzzleType,
      puzzleCount,
      puzzleClearTime,
      walletBalance
    )
  }

  /**
   * Returns rows on or after midNightTimeStamp, newest day first. Rows that share a day have no
   * defined order between them.
   */
  public fun <T : Any> getRecentData(midNightTimeStamp: Long, mapper: (
    midNightTimeStamp: Long,
    puzzleType: String,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long
  ) -> T): Query<T> = RecentDataQuery(midNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Removes rows strictly older than midNightTimeStamp, so the row at that exact timestamp is
   * kept.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(968679559, """
    |DELETE FROM AggregatedGameData
    |WHERE midNightTimeStamp < ?
    """.trimMargin(), 1) {
      bindLong(0, midNightTimeStamp)
    }
    // Emitting the table name makes every query listening on AggregatedGameData run again. Without
    // this, observers would keep stale results.
    notifyQueries(968679559) { emit ->
      emit("AggregatedGameData")
    }
  }

  public fun incrementData(
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long,
    midNightTimeStamp: Long,
    puzzleType: String
  ) {
    // Adds to the stored values instead of overwriting them: a puzzleCount of 3 incremented by 2
    // becomes 5. If no row matches the key, nothing changes and no error is raised, so a new day
    // needs insert first. The parameter order differs from insert: the three amounts come first
    // and the key comes last.
    driver.execute(-263558434, """
    |UPDATE AggregatedGameData
    |SET puzzleCount = puzzleCount + ?, puzzleClearTime = puzzleClearTime + ?, walletBalance = walletBalance + ?
    |WHERE midNightTimeStamp = ? AND puzzleType = ?
    """.trimMargin(), 5) {
      bindLong(0, puzzleCount)
      bindLong(1, puzzleClearTime)
      bindLong(2, walletBalance)
      bindLong(3, midNightTimeStamp)
      bindString(4, puzzleType)
    }
    notifyQueries(-263558434) { emit ->
      emit("AggregatedGameData")
    }
  }

  public fun insert(
    midNightTimeStamp: Long,
    puzzleType: String,
    puzzleCount: Long,
    puzzleClearTime: Long,
    walletBalance: Long
  ) {
    // Binding indices 0 to 4 follow the column list in order: key fields first, then the three
    // totals.
    driver.execute(76023604, """
    |INSERT INTO AggregatedGameData (midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
      bindLong(0, midNightTimeStamp)
      bindString(1, puzzleType)
      bindLong(2, puzzleCount)
      bindLong(3, puzzleClearTime)
      bindLong(4, walletBalance)
    }
    notifyQueries(76023604) { emit ->
      emit("AggregatedGameData")
    }
  }

  /**
   * value is the row limit. It is kept as a field so that every re-execution triggered by a table
   * change binds the same limit.
   */
  private inner class LimitedQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by the table name, the same string the write methods emit, which is how
     * writes reach this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1509026629, """
    |SELECT * FROM AggregatedGameData
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedGameData.sq:get"
  }

  /**
   * Holds both key values so they can be bound again on each execution.
   */
  private inner class DataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val puzzleType: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(323986181, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp = ? AND puzzleType = ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, midNightTimeStamp)
      bindString(1, puzzleType)
    }

    override fun toString(): String = "AggregatedGameData.sq:getData"
  }

  /**
   * The != filter leaves out only the exact timestamp passed, so the result is the latest other
   * day, which may be later than the argument.
   */
  private inner class LastDauDayTimeStampQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(36047425, """
    |SELECT MAX(midNightTimeStamp) FROM AggregatedGameData
    |WHERE midNightTimeStamp != ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedGameData.sq:getLastDauDayTimeStamp"
  }

  /**
   * midNightTimeStamp is the inclusive lower bound and midNightTimeStamp_ the inclusive upper
   * bound; if the lower exceeds the upper, no rows match.
   */
  private inner class LatestNDaysDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    public val puzzleType: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(2123347245, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    |      AND (puzzleType LIKE '%' || ? || '%' OR ? = '-1')
    """.trimMargin(), mapper, 4) {
      // puzzleType is bound twice, once for the LIKE and once for the "-1" check, because each ?
      // is a separate positional slot. That gives 4 bindings in total.
      bindLong(0, midNightTimeStamp)
      bindLong(1, midNightTimeStamp_)
      bindString(2, puzzleType)
      bindString(3, puzzleType)
    }

    override fun toString(): String = "AggregatedGameData.sq:getLatestNDaysData"
  }

  /**
   * Holds the lower bound so it can be bound again on each execution.
   */
  private inner class RecentDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AggregatedGameData", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AggregatedGameData", listener = listener)
    }

    /**
     * The DESC order is what lets callers treat the first row as the newest day.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(423331776, """
    |SELECT * FROM AggregatedGameData
    |WHERE midNightTimeStamp >= ?
    |ORDER BY midNightTimeStamp DESC
    """.trimMargin(), mapper, 1) {
      bindLong(0, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedGameData.sq:getRecentData"
  }
}
