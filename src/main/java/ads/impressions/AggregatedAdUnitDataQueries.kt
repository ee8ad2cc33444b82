/*
 * Stores and reads counter rows in the AdUnitData table, each row identified by an ad unit name
 * and a midnight timestamp. The write methods (insert, incrementData, deletePreviousData) run one
 * statement through the driver, then call notifyQueries under the table key "AdUnitData". The read
 * methods return lazy Query objects built from private inner classes. These bind their parameters
 * each time they execute and register listeners on that same key, so a subscribed query is told to
 * re-run after any write here. Because incrementData only updates existing rows, a row for a name
 * and timestamp must be inserted before it can be incremented.
 */
package ads.impressions

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl. The driver passed in runs every statement and
 * holds the listener registry that the queries share.
 */
public class AggregatedAdUnitDataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun insert(
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) {
    // VALUES has no column list, so the five values go into the table's columns in declared order,
    // and that order must match the bind order below. The number passed first is the statement
    // identifier that SQLDelight uses for caching and that notifyQueries also receives.
    driver.execute(2015474313, """
        |INSERT INTO AdUnitData
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, adUnitName)
          bindLong(1, midNightTimeStamp)
          bindLong(2, requestCount)
          bindLong(3, loadCount)
          bindLong(4, loadFailCount)
        }
    // Tells every Query listening on "AdUnitData" that the table changed. Without this, observers
    // would keep showing stale counts.
    notifyQueries(2015474313) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Adds the given amounts to the existing counters rather than replacing them. For example, a row
   * with requestCount 3 updated with requestCount 2 ends at 5. If no row matches the name and
   * timestamp, zero rows change and no row is created.
   */
  public fun incrementData(
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
    adUnitName: String,
    midNightTimeStamp: Long,
  ) {
    // The SET deltas are bound first and the WHERE keys last, which is why the parameter order
    // differs from insert.
    driver.execute(-716290583, """
        |UPDATE AdUnitData
        |SET 
        |    requestCount = requestCount + ?,
        |    loadCount = loadCount + ?,
        |    loadFailCount = loadFailCount + ?
        |WHERE adUnitName = ?
        |AND midNightTimeStamp = ?
        """.trimMargin(), 5) {
          bindLong(0, requestCount)
          bindLong(1, loadCount)
          bindLong(2, loadFailCount)
          bindString(3, adUnitName)
          bindLong(4, midNightTimeStamp)
        }
    notifyQueries(-716290583) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * The comparison is strict, so rows at exactly the given timestamp are kept. Passing today's
   * midnight deletes every earlier day and keeps today's rows.
   */
  public fun deletePreviousData(midNightTimeStamp: Long) {
    driver.execute(-961596324, """
        |DELETE FROM AdUnitData
        |WHERE midNightTimeStamp < ?
        """.trimMargin(), 1) {
          bindLong(0, midNightTimeStamp)
        }
    notifyQueries(-961596324) { emit ->
      emit("AdUnitData")
    }
  }

  /**
   * Convenience overload that maps each row straight into AggregatedAdUnitData.
   */
  public fun get(limit: Long): Query<AggregatedAdUnitData> = get(limit) { adUnitName,
      midNightTimeStamp, requestCount, loadCount, loadFailCount ->
    AggregatedAdUnitData(
      adUnitName,
      midNightTimeStamp,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * Reads columns by position 0 to 4 from SELECT *, so the table's column order must match the
   * mapper's parameters. Each !! throws if the cursor returns null for that column.
   */
  public fun <T : Any> get(limit: Long, mapper: (
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) -> T): Query<T> = GetQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * value holds the row limit bound into LIMIT. There is no ORDER BY, so the SQL does not fix
   * which rows come back.
   */
  private inner class GetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners attach to the driver under the table key, which is the same key the write methods
     * notify.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * The SQL is run again on every execute, binding the stored limit each time. The Query holds
     * no cached rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2039795322, """SELECT * FROM AdUnitData
    |LIMIT ?""".trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:get"
  }

  /**
   * Runs the same SQL as selectByAdUnitAndDay, so both return the rows for one name on one
   * timestamp.
   */
  public fun getData(adUnitName: String, midNightTimeStamp: Long): Query<AggregatedAdUnitData> =
      getData(adUnitName, midNightTimeStamp) { adUnitName_, midNightTimeStamp_, requestCount,
      loadCount, loadFailCount ->
    AggregatedAdUnitData(
      adUnitName_,
      midNightTimeStamp_,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  /**
   * An empty result means no row exists yet for this pair. That is the case where insert is
   * needed, because incrementData would change nothing.
   */
  public fun <T : Any> getData(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T,
  ): Query<T> = GetDataQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Stores both keys so that each re-execution after a change notification binds the same name and
   * timestamp.
   */
  private inner class GetDataQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(317416016, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:getData"
  }

  /**
   * Returns every stored timestamp for one ad unit. deletePreviousData controls how many rows
   * remain to be returned.
   */
  public fun selectByAdUnit(adUnitName: String): Query<AggregatedAdUnitData> =
      selectByAdUnit(adUnitName) { adUnitName_, midNightTimeStamp, requestCount, loadCount,
      loadFailCount ->
    AggregatedAdUnitData(
      adUnitName_,
      midNightTimeStamp,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  public fun <T : Any> selectByAdUnit(adUnitName: String, mapper: (
    adUnitName: String,
    midNightTimeStamp: Long,
    requestCount: Long,
    loadCount: Long,
    loadFailCount: Long,
  ) -> T): Query<T> = SelectByAdUnitQuery(adUnitName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * The single bound parameter is the ad unit name. The SQL does not fix the order of the returned
   * rows.
   */
  private inner class SelectByAdUnitQuery<out T : Any>(
    public val adUnitName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-599218070, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, adUnitName)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnit"
  }

  /**
   * Builds AggregatedAdUnitData objects from the rows with the same name and timestamp keys that
   * getData uses.
   */
  public fun selectByAdUnitAndDay(adUnitName: String, midNightTimeStamp: Long):
      Query<AggregatedAdUnitData> = selectByAdUnitAndDay(adUnitName, midNightTimeStamp) {
      adUnitName_, midNightTimeStamp_, requestCount, loadCount, loadFailCount ->
    AggregatedAdUnitData(
      adUnitName_,
      midNightTimeStamp_,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  public fun <T : Any> selectByAdUnitAndDay(
    adUnitName: String,
    midNightTimeStamp: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T,
  ): Query<T> = SelectByAdUnitAndDayQuery(adUnitName, midNightTimeStamp) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Holds the name and timestamp that its execute binds on each run.
   */
  private inner class SelectByAdUnitAndDayQuery<out T : Any>(
    public val adUnitName: String,
    public val midNightTimeStamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-106509489, """
    |SELECT *
    |FROM AdUnitData
    |WHERE adUnitName = ?
    |AND midNightTimeStamp = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, adUnitName)
      bindLong(1, midNightTimeStamp)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByAdUnitAndDay"
  }

  /**
   * Both bounds are inclusive. For example, the range 100 to 200 returns rows at 100, 150 and 200,
   * and a start greater than the end returns nothing.
   */
  public fun selectByDateRange(midNightTimeStamp: Long, midNightTimeStampEnd: Long):
      Query<AggregatedAdUnitData> = selectByDateRange(midNightTimeStamp, midNightTimeStampEnd) {
      adUnitName, midNightTimeStamp_, requestCount, loadCount, loadFailCount ->
    AggregatedAdUnitData(
      adUnitName,
      midNightTimeStamp_,
      requestCount,
      loadCount,
      loadFailCount
    )
  }

  public fun <T : Any> selectByDateRange(
    midNightTimeStamp: Long,
    midNightTimeStampEnd: Long,
    mapper: (
      adUnitName: String,
      midNightTimeStamp: Long,
      requestCount: Long,
      loadCount: Long,
      loadFailCount: Long,
    ) -> T,
  ): Query<T> = SelectByDateRangeQuery(midNightTimeStamp, midNightTimeStampEnd) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * midNightTimeStamp is the start bound and midNightTimeStamp_ is the end bound, bound in that
   * order below.
   */
  private inner class SelectByDateRangeQuery<out T : Any>(
    public val midNightTimeStamp: Long,
    public val midNightTimeStamp_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AdUnitData", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AdUnitData", listener = listener)
    }

    /**
     * Filters only on the timestamp, so rows for all ad units inside the range are returned
     * together.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2018851028, """
    |SELECT *
    |FROM AdUnitData
    |WHERE midNightTimeStamp >= ?
    |AND midNightTimeStamp <= ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, midNightTimeStamp)
      bindLong(1, midNightTimeStamp_)
    }

    override fun toString(): String = "AggregatedAdUnitData.sq:selectByDateRange"
  }
}
