/*
 * Stores and reads daily impression aggregates (revenue, impression count and clicks) in the
 * AggregatedImpressionData table, keyed by midnight timestamp, ad type, placement, mediation
 * source and ad unit name, plus per-key lifetime totals kept in rows with the fixed
 * midNightTimeStamp 253402300800000. Each public read builds a private Query subclass that holds
 * the bound arguments and runs its SQL through the shared SqlDriver only when executed. Each write
 * runs one statement and then calls notifyQueries with the table name. Listeners that queries
 * register on that same table name are then told to re-run. Daily counters are built by calling
 * insert once for a key and incrementData afterwards, and lifetime rows likewise by insertLifetime
 * then updateLifetime.
 */
package ads.impressions

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * All statements go through the driver handed to TransacterImpl, so calls made inside a
 * transaction from that base class share it, and notifications raised there are delivered
 * according to that transaction.
 */
public class AggregatedImpressionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 to 7, so this relies on SELECT * returning the table's columns in
   * exactly this order. The !! calls throw if any of those columns holds NULL.
   */
  public fun <T : Any> get(value: Long, mapper: (
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
  ) -> T): Query<T> = GetQuery(value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Returns at most value rows (it is bound to LIMIT) in no defined order, and lifetime rows are
   * included because there is no WHERE clause.
   */
  public fun get(value: Long): Query<AggregatedImpressionData> = get(value) {
      midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName, revenueSum,
      countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp,
      adType,
      gamePlacement,
      mediationSource,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * The mapper takes nullable values because SQL SUM over zero matching rows yields NULL, so a key
   * with no lifetime row gives (null, null, null) rather than zeros.
   */
  public fun <T : Any> getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    mapper: (
      revenueSum: Double?,
      countOfImpressions: Long?,
      clicks: Long?,
    ) -> T,
  ): Query<T> = GetLifetimeQuery(adType, gamePlacement, mediationSource) { cursor ->
    mapper(
      cursor.getDouble(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  /**
   * Pass -1 for any of the three keys to total across all its values, e.g. adType=-1,
   * gamePlacement=2, mediationSource=-1 sums every lifetime row for placement 2.
   */
  public fun getLifetime(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<LifetimeDataRow> = getLifetime(adType, gamePlacement, mediationSource) {
      revenueSum, countOfImpressions, clicks ->
    LifetimeDataRow(
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Matches one exact key, so it returns an empty result when the day's row has not been inserted
   * yet; callers can use that to choose between insert and incrementData.
   */
  public fun <T : Any> getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(midNightTimeStamp, adType, gamePlacement, mediationSource,
      adUnitName) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun getData(
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ): Query<AggregatedImpressionData> = getData(midNightTimeStamp, adType, gamePlacement,
      mediationSource, adUnitName) {
      // The trailing underscores keep the lambda parameters apart from the enclosing function's
      // parameters of the same names.
      midNightTimeStamp_, adType_, gamePlacement_, mediationSource_, adUnitName_, revenueSum,
      countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp_,
      adType_,
      gamePlacement_,
      mediationSource_,
      adUnitName_,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Both timestamp bounds are inclusive, and -1 in any key means any value. An end bound at or
   * above 253402300800000 would also return lifetime rows.
   */
  public fun <T : Any> getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    endMidNightTimeStamp: Long,
    mapper: (
      midNightTimeStamp: Long,
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      adUnitName: String,
      revenueSum: Double,
      countOfImpressions: Long,
      clicks: Long,
    ) -> T,
  ): Query<T> = GetLatestNDaysDataQuery(adType, gamePlacement, mediationSource, midNightTimeStamp,
      endMidNightTimeStamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun getLatestNDaysData(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    midNightTimeStamp: Long,
    endMidNightTimeStamp: Long,
  ): Query<AggregatedImpressionData> = getLatestNDaysData(adType, gamePlacement, mediationSource,
      midNightTimeStamp, endMidNightTimeStamp) {
      midNightTimeStamp_, adType_, gamePlacement_, mediationSource_, adUnitName, revenueSum,
      countOfImpressions, clicks ->
    AggregatedImpressionData(
      midNightTimeStamp_,
      adType_,
      gamePlacement_,
      mediationSource_,
      adUnitName,
      revenueSum,
      countOfImpressions,
      clicks
    )
  }

  /**
   * Removes rows strictly older than the given midnight, so a row stamped exactly
   * midNightTimeStamp survives, and lifetime rows survive unless the argument exceeds their fixed
   * timestamp.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-822880482, """
        |DELETE FROM AggregatedImpressionData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    // Uses the same identifier as the statement above and emits the table name that every query
    // here listens on, so all live queries against this table re-run.
    notifyQueries(-822880482) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Adds the deltas to the existing counters; if no row matches the full key nothing changes and
   * no row is created, so insert must run first for a new day and ad unit.
   */
  public fun incrementData(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    // Bind indexes follow placeholder order in the SQL, with the three deltas first and the five
    // key parts after, not the column order of the table.
    driver.execute(1660645863, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?
        """.trimMargin(), 8) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    notifyQueries(1660645863) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Creates the row that incrementData later adds to. Calling it twice for the same key either
   * fails or adds a duplicate row, depending on the table's constraints.
   */
  public fun insert(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    midNightTimeStamp: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    adUnitName: String,
  ) {
    driver.execute(-901584821, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, midNightTimeStamp)
          bindLong(4, adType)
          bindLong(5, gamePlacement)
          bindLong(6, mediationSource)
          bindString(7, adUnitName)
        }
    notifyQueries(-901584821) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Writes the lifetime row for a key with the fixed timestamp and the fixed adUnitName literal
   * that getLifetime filters on. Only six values are bound because the other two are written into
   * the SQL.
   */
  public fun insertLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    driver.execute(436401460, """
        |INSERT INTO AggregatedImpressionData (
        |    revenueSum, countOfImpressions, clicks, adType, gamePlacement, mediationSource, adUnitName, midNightTimeStamp
        |) VALUES (?, ?, ?, ?, ?, ?, "", 253402300800000)
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(436401460) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * Matches rows by the fixed timestamp and the three keys but not by adUnitName, so every
   * lifetime row for that key combination receives the deltas.
   */
  public fun updateLifetime(
    revenueSum: Double,
    countOfImpressions: Long,
    clicks: Long,
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    // No -1 wildcard applies here, so -1 only updates rows whose stored key is literally -1.
    driver.execute(-16557244, """
        |UPDATE AggregatedImpressionData
        |SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
        |WHERE midNightTimeStamp = 253402300800000 AND adType = ? AND gamePlacement = ? AND mediationSource = ?
        """.trimMargin(), 6) {
          bindDouble(0, revenueSum)
          bindLong(1, countOfImpressions)
          bindLong(2, clicks)
          bindLong(3, adType)
          bindLong(4, gamePlacement)
          bindLong(5, mediationSource)
        }
    notifyQueries(-16557244) { emit ->
      emit("AggregatedImpressionData")
    }
  }

  /**
   * The listener methods tie this query to the table name that the write methods emit, which is
   * how a re-run is triggered after deletePreviousData, incrementData, insert, insertLifetime or
   * updateLifetime.
   */
  private inner class GetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * The driver calls mapper with the cursor, and the outer mapper passed to the constructor
     * turns each row into T.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(69313284, """
    |SELECT * FROM AggregatedImpressionData
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:get"
  }

  private inner class GetLifetimeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * Each key placeholder is bound twice so that one value both filters by equality and switches
     * the filter off when it equals -1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1945888493, """
    |SELECT SUM(revenueSum) AS revenueSum,
    |       SUM(countOfImpressions) AS countOfImpressions,
    |       SUM(clicks) AS clicks
    |FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = 253402300800000
    |      AND adUnitName = ""
    |      AND (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    """.trimMargin(), mapper, 6) {
      // With adType=5, indexes 0 and 1 give adType = 5 OR 5 = -1, which keeps only type 5; with
      // adType=-1, the second test is true for every row.
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getLifetime"
  }

  /**
   * Holds the five key parts so that execute can bind them on every re-run that a table
   * notification triggers.
   */
  private inner class GetDataQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(82896078, """
    |SELECT * FROM AggregatedImpressionData
    |WHERE midNightTimeStamp = ? AND adType = ? AND gamePlacement = ? AND mediationSource = ? AND adUnitName = ?
    """.trimMargin(), mapper, 5) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, mediationSource)
      bindString(4, adUnitName)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getData"
  }

  /**
   * The constructor parameter midNightTimeStamp_ receives endMidNightTimeStamp from
   * getLatestNDaysData, and it is the inclusive upper bound.
   */
  private inner class GetLatestNDaysDataQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AggregatedImpressionData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AggregatedImpressionData", listener = listener)
    }

    /**
     * The wildcard pairs take indexes 0 to 5 and the date range takes 6 and 7. Reordering the
     * bindings would silently swap the filters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(331787204, """
    |SELECT * FROM AggregatedImpressionData
    |WHERE (adType = ? OR ? = -1)
    |      AND (gamePlacement = ? OR ? = -1)
    |      AND (mediationSource = ? OR ? = -1)
    |      AND midNightTimeStamp >= ?
    |      AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 8) {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, midNightTimeStamp)
      bindLong(7, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedImpressionData.sq:getLatestNDaysData"
  }
}
