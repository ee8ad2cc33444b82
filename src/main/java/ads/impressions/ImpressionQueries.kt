/*
 * Wraps SQL over the ImpressionLevelData table as typed Kotlin calls on a SqlDriver. Read methods
 * return lazy Query objects built from private inner classes. Each of those classes keeps its bind
 * values, runs its SQL only when executed, and registers listeners under the table name. The two
 * write methods run their statement at once and then call notifyQueries with that same table name,
 * so listening queries learn the data changed. Most filters treat -1 as a wildcard for a key, and
 * row reads come in two forms: one takes a caller mapper over the six columns, and one builds
 * ImpressionRevenueRow.
 */
package ads.impressions

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class ImpressionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Matches all four key values exactly, with no -1 wildcard, and the SQL's LIMIT 1 yields at most
   * one row. The cursor is read by position, so columns 0 to 5 must stay in the order adType,
   * gamePlacement, mediationSource, revenue, timeStamp, multiplier. Each `!!` throws
   * NullPointerException if that column holds SQL NULL.
   */
  fun <T : Any> getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
      multiplier: Double,
    ) -> T,
  ): Query<T> =
    ImpressionByKeyQuery(
      adType = adType,
      gamePlacement = gamePlacement,
      mediationSource = mediationSource,
      timeStamp = timeStamp,
    ) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getDouble(3)!!,
        cursor.getLong(4)!!,
        cursor.getDouble(5)!!,
      )
    }

  /**
   * Delegates to the mapper overload. The trailing underscores on the lambda parameters keep them
   * distinct from this method's own parameters of the same names.
   */
  fun getImpression(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
  ): Query<ImpressionRevenueRow> =
    getImpression(adType, gamePlacement, mediationSource, timeStamp) { adType_, gamePlacement_, mediationSource_, revenue, timeStamp_, multiplier ->
      ImpressionRevenueRow(
        adType_,
        gamePlacement_,
        mediationSource_,
        revenue,
        timeStamp_,
        multiplier,
      )
    }

  /**
   * Deletes without first counting rows, and matches the key exactly with no -1 wildcard. Ties on
   * the minimum are all removed: for timestamps 100, 100 and 200 under one key, both rows at 100
   * go.
   */
  fun checkImpressionLimit(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ) {
    // The inner SELECT finds the oldest timeStamp among rows with this key, and the DELETE removes
    // rows with this key carrying that timestamp. If no row has this key, MIN is NULL, `timeStamp = NULL`
    // matches nothing, and nothing is deleted.
    driver.execute(1098713169,
        """
    |DELETE FROM ImpressionLevelData
    |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?
    |AND timeStamp = (
    |    SELECT MIN(timeStamp) FROM ImpressionLevelData
    |    WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?
    |    LIMIT 1
    |)
    """.trimMargin(), 6) {
      // The key is bound twice, because the statement has six placeholders: indexes 0 to 2 fill
      // the DELETE's WHERE and indexes 3 to 5 fill the inner SELECT.
      bindLong(0, adType)
      bindLong(1, gamePlacement)
      bindLong(2, mediationSource)
      bindLong(3, adType)
      bindLong(4, gamePlacement)
      bindLong(5, mediationSource)
    }
    // Emitting the table name reaches every listener registered through
    // addListener("ImpressionLevelData"); without this call, listening queries get no change
    // signal after the delete.
    notifyQueries(1098713169) { emit ->
      emit("ImpressionLevelData")
    }
  }

  /**
   * Counts rows whose timeStamp is at or after the given value, where any key passed as -1 is not
   * filtered. For example, adType = -1 with gamePlacement = 3 counts every ad type at placement 3.
   */
  fun getImpsCountSinceTimeStamp(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    timeStamp: Long,
  ): Query<Long> = ImpressionCountQuery(
      adType = adType,
      gamePlacement = gamePlacement,
      mediationSource = mediationSource,
      timeStamp = timeStamp,
    ) { cursor ->
      cursor.getLong(0)!!
    }

  /**
   * Yields one Double that is never null, because the SQL wraps its result in COALESCE; see the
   * query class below for how limit, minImps and useMultiplier are applied.
   */
  fun getParameterizedAverageRevenue(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    limit: Long,
    minImps: Long,
    useMultiplier: Long,
  ): Query<Double> = ParameterizedAverageRevenueQuery(
      adType = adType,
      gamePlacement = gamePlacement,
      mediationSource = mediationSource,
      limit = limit,
      minImps = minImps,
      useMultiplier = useMultiplier,
    ) { cursor ->
      cursor.getDouble(0)!!
    }

  /**
   * Counts all matching rows with no time bound; -1 in any key drops that key from the filter.
   */
  fun getRecordCount(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
  ): Query<Long> = RecordCountQuery(
      adType = adType,
      gamePlacement = gamePlacement,
      mediationSource = mediationSource,
    ) { cursor ->
      cursor.getLong(0)!!
    }

  /**
   * Takes the newest numberOfImpressions rows across the whole table, ordered by timeStamp
   * descending, with no key filter. The cursor columns are read in the same positional order as
   * getImpression.
   */
  fun <T : Any> get(numberOfImpressions: Long, mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
      multiplier: Double,
    ) -> T): Query<T> = LatestImpressionsQuery(numberOfImpressions) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getDouble(3)!!,
        cursor.getLong(4)!!,
        cursor.getDouble(5)!!,
      )
    }

  /**
   * Same query as the mapper overload, with each row turned into an ImpressionRevenueRow.
   */
  fun get(numberOfImpressions: Long): Query<ImpressionRevenueRow> = get(numberOfImpressions) { adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier ->
      ImpressionRevenueRow(
        adType,
        gamePlacement,
        mediationSource,
        revenue,
        timeStamp,
        multiplier,
      )
    }

  /**
   * Like get, but first filters by the three keys with -1 as a wildcard; limit is passed on as the
   * query class's value field and bounds the newest rows returned.
   */
  fun <T : Any> getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    limit: Long,
    mapper: (
      adType: Long,
      gamePlacement: Long,
      mediationSource: Long,
      revenue: Double,
      timeStamp: Long,
      multiplier: Double,
    ) -> T,
  ): Query<T> = ImpressionsOfTypeQuery(
      adType = adType,
      gamePlacement = gamePlacement,
      mediationSource = mediationSource,
      value = limit,
    ) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getDouble(3)!!,
        cursor.getLong(4)!!,
        cursor.getDouble(5)!!,
      )
    }

  /**
   * Delegates with a mapper that builds ImpressionRevenueRow from the six positional columns.
   */
  fun getNImpressionsOfType(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    limit: Long,
  ): Query<ImpressionRevenueRow> = getNImpressionsOfType(adType, gamePlacement, mediationSource, limit) { adType_, gamePlacement_, mediationSource_, revenue, timeStamp, multiplier ->
      ImpressionRevenueRow(
        adType_,
        gamePlacement_,
        mediationSource_,
        revenue,
        timeStamp,
        multiplier,
      )
    }

  /**
   * The mapper takes Double? and the cursor value is not forced with `!!`, because AVG over zero
   * matching rows is SQL NULL. Revenue is averaged as stored, with no multiplier applied.
   */
  fun <T : Any> getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    limit: Long,
    mapper: (average_revenue: Double?) -> T,
  ): Query<T> = AverageRevenueQuery(
      adType = adType,
      gamePlacement = gamePlacement,
      mediationSource = mediationSource,
      value = limit,
    ) { cursor ->
      mapper(
        cursor.getDouble(0)
      )
    }

  /**
   * Keeps a null average as null inside GetNImpressionRevenueAverage, unlike
   * getParameterizedAverageRevenue, which turns it into 0.0.
   */
  fun getNImpressionRevenueAverage(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    limit: Long,
  ): Query<GetNImpressionRevenueAverage> = getNImpressionRevenueAverage(adType, gamePlacement, mediationSource, limit) { average_revenue ->
      GetNImpressionRevenueAverage(
        average_revenue
      )
    }

  /**
   * Adds one row. Its bind indexes 0 to 5 follow the column list in the INSERT, so reordering
   * either one without the other puts values in the wrong columns.
   */
  fun insert(
    adType: Long,
    gamePlacement: Long,
    mediationSource: Long,
    revenue: Double,
    timeStamp: Long,
    multiplier: Double,
  ) {
    driver.execute(363280960,
        """
    |INSERT INTO ImpressionLevelData (adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
      bindLong(0, adType)
      bindLong(1, gamePlacement)
      bindLong(2, mediationSource)
      bindDouble(3, revenue)
      bindLong(4, timeStamp)
      bindDouble(5, multiplier)
    }
    // Same notification as after the delete, so listening queries are told about the new row.
    notifyQueries(363280960) { emit ->
      emit("ImpressionLevelData")
    }
  }

  /**
   * Holds the four exact key values and reruns the SELECT each time execute is called; the mapper
   * given to the constructor is passed to Query and applied to each cursor row.
   */
  private inner class ImpressionByKeyQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val timeStamp: Long,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are registered by table name only, so a write to any key in ImpressionLevelData
     * notifies this query, even when its own row is unaffected.
     */
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData",
        listener = listener
      )
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData",
        listener = listener
      )
    }

    /**
     * Bind indexes 0 to 3 follow the placeholder order in the WHERE clause: adType, gamePlacement,
     * mediationSource, timeStamp.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(identifier = 68525208,
      sql = """
          |SELECT * FROM ImpressionLevelData
          |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp = ? LIMIT 1
          """.trimMargin(),
      mapper = mapper,
      parameters = 4,
      binders = {
      bindLong(0, adType)
      bindLong(1, gamePlacement)
      bindLong(2, mediationSource)
      bindLong(3, timeStamp)
    })

    public override fun toString(): String = "ImpressionLevelData.sq:getImpression"
  }

  /**
   * Carries the three keys and the lower timeStamp bound for the count.
   */
  private inner class ImpressionCountQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val timeStamp: Long,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData",
        listener = listener
      )
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData",
        listener = listener
      )
    }

    /**
     * Each key fills two placeholders, once for the equality test and once for the `? = -1` test,
     * which makes seven parameters with timeStamp last. With gamePlacement = -1, `gamePlacement =
     * -1` is usually false but `-1 = -1` is true, so that clause passes for every row.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(identifier = 1440260597,
      sql = """
          |SELECT COUNT(*) FROM ImpressionLevelData
          |WHERE (adType = ? OR ? = -1)
          |      AND (gamePlacement = ? OR ? = -1)
          |      AND (mediationSource = ? OR ? = -1)
          |      AND timeStamp >= ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 7,
      binders = {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, timeStamp)
    })

    public override fun toString(): String = "ImpressionLevelData.sq:getImpsCountSinceTimeStamp"
  }

  /**
   * useMultiplier is a Long, not a Boolean, because the SQL compares it with `? = 1`; any other
   * value averages raw revenue.
   */
  private inner class ParameterizedAverageRevenueQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val limit: Long,
    public val minImps: Long,
    public val useMultiplier: Long,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData",
        listener = listener
      )
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData",
        listener = listener
      )
    }

    /**
     * filtered_data keeps the newest `limit` matching rows. If that set has fewer than minImps
     * rows, the result is 0.0. Otherwise it averages either revenue times multiplier or revenue
     * alone. For example, with limit 3, minImps 2, useMultiplier 1 and two rows (revenue 1.0,
     * multiplier 2.0) and (revenue 2.0, multiplier 1.0), the result is (2.0 + 2.0) / 2 = 2.0. When
     * filtered_data is empty and minImps is 0, the count test passes, AVG returns NULL, and
     * COALESCE turns it into 0.0. Binds 0 to 5 are the paired keys, then limit, minImps and
     * useMultiplier in that order.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(identifier = 1686681001,
      sql = """
          |WITH filtered_data AS (
          |    SELECT revenue, multiplier
          |    FROM ImpressionLevelData
          |    WHERE (adType = ? OR ? = -1)
          |      AND (gamePlacement = ? OR ? = -1)
          |      AND (mediationSource = ? OR ? = -1)
          |    ORDER BY timeStamp DESC
          |    LIMIT ?
          |)
          |SELECT
          |    COALESCE(
          |        (
          |            CASE
          |                WHEN (SELECT COUNT(*) FROM filtered_data) < ? THEN 0.0 * 1.0
          |                ELSE (
          |                    SELECT AVG(
          |                        CASE WHEN ? = 1
          |                             THEN revenue * multiplier
          |                             ELSE revenue
          |                        END
          |                    ) * 1.0
          |                    FROM filtered_data
          |                )
          |            END
          |        ), 0.0 * 1.0
          |    ) AS average_revenue
          """.trimMargin(),
      mapper = mapper,
      parameters = 9,
      binders = {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, limit)
      bindLong(7, minImps)
      bindLong(8, useMultiplier)
    })

    public override fun toString(): String = "ImpressionLevelData.sq:getParameterizedAverageRevenue"
  }

  /**
   * Carries only the three keys, since the count has no time or size bound.
   */
  private inner class RecordCountQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData",
        listener = listener
      )
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData",
        listener = listener
      )
    }

    /**
     * Six parameters: each key is bound twice, once for equality and once for the -1 wildcard
     * test, and COUNT(*) always returns exactly one row.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(identifier = -323598705,
      sql = """
          |SELECT COUNT(*) AS record_count
          |FROM ImpressionLevelData
          |    WHERE (adType = ? OR ? = -1)
          |    AND (gamePlacement = ? OR ? = -1)
          |    AND (mediationSource = ? OR ? = -1)
          """.trimMargin(),
      mapper = mapper,
      parameters = 6,
      binders = {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
    })

    public override fun toString(): String = "ImpressionLevelData.sq:getRecordCount"
  }

  /**
   * The field named value holds the row limit for the newest-first read across the whole table.
   */
  private inner class LatestImpressionsQuery<out T : Any>(
    public val value: Long,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData",
        listener = listener
      )
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData",
        listener = listener
      )
    }

    /**
     * The single placeholder is the LIMIT, bound from value.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(identifier = 1777769775,
      sql = """
          |SELECT * FROM ImpressionLevelData
          |ORDER BY timeStamp DESC
          |LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = {
      bindLong(0, value)
    })

    public override fun toString(): String = "ImpressionLevelData.sq:get"
  }

  /**
   * value holds the LIMIT. The three keys use the same double-binding wildcard scheme as the count
   * queries.
   */
  private inner class ImpressionsOfTypeQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val value: Long,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData",
        listener = listener
      )
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData",
        listener = listener
      )
    }

    /**
     * Filtering happens before ORDER BY and LIMIT, so the limit counts only matching rows. Index 6
     * must stay last because LIMIT is the final placeholder.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(identifier = 221974172,
      sql = """
          |SELECT * FROM ImpressionLevelData
          |    WHERE (adType = ? OR ? = -1)
          |    AND (gamePlacement = ? OR ? = -1)
          |    AND (mediationSource = ? OR ? = -1)
          |ORDER BY timeStamp DESC
          |LIMIT ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 7,
      binders = {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, value)
    })

    public override fun toString(): String = "ImpressionLevelData.sq:getNImpressionsOfType"
  }

  /**
   * value again holds the LIMIT that bounds how many of the newest matching rows enter the
   * average.
   */
  private inner class AverageRevenueQuery<out T : Any>(
    public val adType: Long,
    public val gamePlacement: Long,
    public val mediationSource: Long,
    public val value: Long,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("ImpressionLevelData",
        listener = listener
      )
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ImpressionLevelData",
        listener = listener
      )
    }

    /**
     * The subquery picks the newest `value` matching rows and only then averages them, so older
     * rows beyond the limit never affect the result. If no row matches, AVG returns NULL, which
     * reaches the mapper as null.
     */
    public override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(identifier = -1412819735,
      sql = """
          |SELECT AVG(revenue) AS average_revenue
          |FROM (
          |    SELECT revenue
          |    FROM ImpressionLevelData
          |    WHERE (adType = ? OR ? = -1)
          |      AND (gamePlacement = ? OR ? = -1)
          |      AND (mediationSource = ? OR ? = -1)
          |    ORDER BY timeStamp DESC
          |    LIMIT ?
          |)
          """.trimMargin(),
      mapper = mapper,
      parameters = 7,
      binders = {
      bindLong(0, adType)
      bindLong(1, adType)
      bindLong(2, gamePlacement)
      bindLong(3, gamePlacement)
      bindLong(4, mediationSource)
      bindLong(5, mediationSource)
      bindLong(6, value)
    })

    public override fun toString(): String = "ImpressionLevelData.sq:getNImpressionRevenueAverage"
  }
}
