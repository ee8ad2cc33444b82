/*
 * Declares the database handle as a Transacter that exposes five query groups for ads data:
 * ad-unit and game aggregates, aggregated impressions, impression-level rows and session-level
 * rows. The companion gets the schema and builds instances through the schema and newInstance
 * extensions on the interface's class. Callers get an instance with MainAppDatabase(driver) and
 * can run these queries inside transaction or transactionWithResult.
 */
package `in`.mellavo.admon

import ads.impressions.AggregatedAdUnitDataQueries
import ads.impressions.AggregatedGameDataQueries
import ads.impressions.AggregatedImpressionQueries
import ads.impressions.ImpressionQueries
import ads.impressions.SessionLevelDataQueries
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransactionWithReturn
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import `in`.mellavo.admon.admon.schema
import `in`.mellavo.admon.admon.newInstance

interface MainAppDatabase : Transacter {
    override fun transaction(
        noEnclosing: Boolean,
        body: TransactionWithoutReturn.() -> Unit)

    override fun <R> transactionWithResult(
        noEnclosing: Boolean,
        body: TransactionWithReturn<R>.() -> R
    ): R

    companion object {
        /**
         * The schema is resolved again from the class on every read, not cached in a field.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MainAppDatabase::class.schema

        operator fun invoke(driver: SqlDriver): MainAppDatabase = MainAppDatabase::class.newInstance(driver)
    }

    val aggregatedAdUnitDataQueries : AggregatedAdUnitDataQueries
    val aggregatedGameDataQueries : AggregatedGameDataQueries
    val aggregatedImpressionDataQueries : AggregatedImpressionQueries

    val impressionLevelDataQueries : ImpressionQueries
    val sessionLevelDataQueries : SessionLevelDataQueries
}
